/*
 * Pairs a tab's text label with the vector icon drawn beside it.
 */
package de.lorlevan.parla.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(val label: String, val icon: ImageVector)
