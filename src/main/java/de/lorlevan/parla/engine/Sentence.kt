/*
 * Pairs a target-language and a German string list with its skill's id.
 */
package de.lorlevan.parla.engine

data class Sentence(val target: List<String>, val german: List<String>, val skillId: String)
