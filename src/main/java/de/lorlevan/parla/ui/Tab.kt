/*
 * Names the three top-level tabs; declaration order sets each one's ordinal.
 */
package de.lorlevan.parla.ui

enum class Tab { LEARN, STATS, SETTINGS }
