/*
 * Declares the font families and the composition local for type tokens. Each family pins a
 * variable font file to fixed weights.
 */
package tech.zenneria.callvault.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import tech.zenneria.callvault.R

internal val Inter: FontFamily = FontFamily(interFont(400), interFont(500))

/**
 * Pins the variable font's weight axis to the requested FontWeight, so the 400 and 500 entries
 * render as different weights.
 */
@OptIn(ExperimentalTextApi::class)
private fun interFont(weight: Int) = Font(
    R.font.inter_variable,
    FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight))
)

internal val Mono: FontFamily = FontFamily(monoFont(400), monoFont(500))

@OptIn(ExperimentalTextApi::class)
private fun monoFont(weight: Int) = Font(
    R.font.jetbrains_mono_variable,
    FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight))
)

/**
 * Only one weight is declared, so every requested weight resolves to this file.
 */
internal val Bebas: FontFamily =
    FontFamily(Font(R.font.bebas_neue, FontWeight.Normal))

/**
 * Unlike LocalCvColors, this falls back to a default CvType(), so reads outside a provider get
 * defaults instead of throwing.
 */
val LocalCvType: ProvidableCompositionLocal<CvType> = staticCompositionLocalOf { CvType() }

/**
 * Returns the same value as Cv.type.
 */
@Composable
fun cvType(): CvType = LocalCvType.current
