/*
 * Defines a fixed scale of Compose text styles in one object, each setting size and line height,
 * with weight and letter spacing only where given; unset fields stay unspecified and take the
 * value of any style they are merged with.
 */
package de.lorlevan.parla.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * iOS-style type scale.
 */
object IosType {
    val LargeTitle = TextStyle(
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.2.sp,
        lineHeight = 41.sp,
    )

    val Title1 = TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 34.sp,
    )

    val Title2 = TextStyle(
        fontSize = 23.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 29.sp,
    )

    val Title3 = TextStyle(
        fontSize = 21.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 26.sp,
    )

    val Headline = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 23.sp,
    )

    /**
     * Same size as Headline but regular weight, so the two differ only in weight and line height.
     */
    val Body = TextStyle(
        fontSize = 18.sp,
        lineHeight = 24.sp,
    )

    val Callout = TextStyle(
        fontSize = 17.sp,
        lineHeight = 22.sp,
    )

    val Subhead = TextStyle(
        fontSize = 16.sp,
        lineHeight = 21.sp,
    )

    val Footnote = TextStyle(
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )

    /**
     * Same size as Footnote; the medium weight and extra letter spacing set section headers apart.
     */
    val SectionHeader = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.3.sp,
        lineHeight = 18.sp,
    )

    val Prompt = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 32.sp,
    )
}
