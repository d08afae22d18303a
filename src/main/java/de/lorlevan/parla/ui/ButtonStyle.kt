/*
 * Lists six button looks as plain enum constants carrying no data.
 */
package de.lorlevan.parla.ui

enum class ButtonStyle {
    Filled, Tinted, Plain, Destructive, DestructiveTinted, Success
}
