/*
 * Defines fixed, fully opaque colors as Compose Color values in one object, grouped by role, with
 * several hues paired with a pale tint.
 */
package de.lorlevan.parla.ui

import androidx.compose.ui.graphics.Color

/**
 * iOS-style system colors.
 */
object Ios {
    // System accent
    val Blue           = Color(0xFF007AFF)
    val BlueTint       = Color(0xFFE5F1FF)

    // Success / positive
    val Green          = Color(0xFF34C759)
    val GreenDark      = Color(0xFF248A3D)
    val GreenTint      = Color(0xFFE8F8EC)

    // Destructive
    val Red            = Color(0xFFFF3B30)
    val RedDark        = Color(0xFFD70015)
    val RedTint        = Color(0xFFFFECEB)

    // Secondary
    val Orange         = Color(0xFFFF9500)
    val OrangeTint     = Color(0xFFFFF4E5)
    val Yellow         = Color(0xFFFFCC00)
    val Purple         = Color(0xFFAF52DE)
    val Teal           = Color(0xFF30B0C7)

    // Grouped background (the gray behind cards)
    val GroupedBackground = Color(0xFFF2F2F7)
    /**
     * Uses the library's predefined opaque white instead of a hex literal.
     */
    val Card              = Color.White
    val Label             = Color(0xFF000000)
    val SecondaryLabel    = Color(0xFF6C6C70)
    val TertiaryLabel     = Color(0xFFAEAEB2)
    val Separator         = Color(0xFFD1D1D6)
    val Fill              = Color(0xFFE9E9EB)
    /**
     * Reuses GroupedBackground rather than its own value, so both always hold the same color and
     * change together.
     */
    val FillLight         = GroupedBackground
}
