/*
 * Wraps composable content in a Material 3 light theme built from Ios colors and IosType text
 * styles. When largeText is set, it first swaps in a density with a 20% higher font scale.
 */
package de.lorlevan.parla.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

@Composable
fun ParlaTheme(largeText: Boolean = false, content: @Composable () -> Unit) {
    val base = LocalDensity.current
    // Only fontScale changes: a system scale of 1.0 becomes 1.2, and 1.3 becomes 1.56. Pixel
    // density stays the same, so sp text grows but dp layout does not.
    val density = if (largeText) Density(base.density, base.fontScale * 1.2f) else base

    val scheme = lightColorScheme(
        primary = Ios.Blue,
        onPrimary = Color.White,
        secondary = Ios.Green,
        onSecondary = Color.White,
        background = Ios.GroupedBackground,
        onBackground = Ios.Label,
        surface = Color.White,
        onSurface = Ios.Label,
        surfaceVariant = Ios.FillLight,
        error = Ios.Red,
        outline = Ios.Separator,
        surfaceContainer = Color.White,
        surfaceContainerHigh = Color.White,
        surfaceContainerLow = Color.White,
    )

    // The density is provided outside MaterialTheme, so the theme's typography and all content
    // resolve sp sizes against the adjusted font scale.
    CompositionLocalProvider(LocalDensity provides density) {
        MaterialTheme(
            colorScheme = scheme,
            typography = Typography(
                titleLarge = IosType.Title2,
                bodyLarge = IosType.Body,
                bodyMedium = IosType.Callout,
            ),
            content = content,
        )
    }
}
