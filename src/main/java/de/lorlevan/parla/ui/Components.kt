/*
 * Shared building blocks for the screens. These are the composition local that carries the key
 * dispatcher, titled card sections, indented dividers, list rows and buttons whose colours come
 * from a style. Sections are filled with `ListRow`s separated by `RowDivider`s, and `IosButton`
 * turns each `ButtonStyle` into a background and content colour pair.
 */
package de.lorlevan.parla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The window's key dispatcher; screens register their key handlers through it. */
val LocalKeys = staticCompositionLocalOf { KeyDispatcher() }

/** A titled white card on the grouped background. */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // An empty title leaves out the header, as the unit sheet's `Section("")` relies on.
        if (title.isNotEmpty()) {
            Text(title.uppercase(), style = IosType.SectionHeader, color = Ios.SecondaryLabel,
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp))
        }
        // The caller's content runs in the card's `ColumnScope`, so its rows stack vertically on
        // the white background.
        Column(Modifier.fillMaxWidth().background(Ios.Card, RoundedCornerShape(12.dp)), content = content)
    }
}

/** A hairline between the rows of a section, indented from the left. */
@Composable
fun RowDivider(indent: Dp = 16.dp) {
    // The padding comes before the width and background, so the indent stays the card's colour and
    // only the remaining 1 dp strip is drawn as the line.
    Box(Modifier.padding(start = indent).fillMaxWidth().height(1.dp).background(Ios.Separator))
}

/** One row of a section: a title, an optional bold value and optional trailing content. */
@Composable
fun ListRow(
    title: String,
    boldValue: String? = null,
    color: Color = Ios.Label,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // `clickable` is added only when there is a handler, so rows without one get no click
    // feedback. It sits before the padding, so the padded area is part of the click target.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title takes the leftover width, pushing the bold value and trailing content
        // to the end.
        Text(title, style = IosType.Callout, color = color, modifier = Modifier.weight(1f))
        boldValue?.let { Text(it, style = IosType.Callout, fontWeight = FontWeight.SemiBold) }
        trailing?.invoke()
    }
}

@Composable
fun IosSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Only the checked track colour is changed; everything else keeps the Material defaults.
    Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = Ios.Green))
}

/** A full-width button in one of the [ButtonStyle]s. */
@Composable
fun IosButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    style: ButtonStyle = ButtonStyle.Filled,
    enabled: Boolean = true,
) {
    // Used as a value, this `when` has to cover every `ButtonStyle`, so adding a style requires a
    // colour pair here.
    val (bg, fg) = when (style) {
        ButtonStyle.Filled -> Ios.Blue to Color.White
        ButtonStyle.Tinted -> Ios.BlueTint to Ios.Blue
        ButtonStyle.Plain -> Color.Transparent to Ios.Blue
        ButtonStyle.Destructive -> Ios.Red to Color.White
        ButtonStyle.DestructiveTinted -> Ios.RedTint to Ios.RedDark
        ButtonStyle.Success -> Ios.Green to Color.White
    }
    // The minimum height is added to whatever modifier the caller passes. A caller giving
    // `weight(1f)` loses the default full width but keeps the 48 dp height. The disabled colours
    // are the same for every style.
    Button(
        onClick, modifier.heightIn(min = 48.dp), enabled = enabled, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = fg,
            disabledContainerColor = Ios.Fill, disabledContentColor = Ios.SecondaryLabel),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) { Text(text, style = IosType.Headline) }
}
