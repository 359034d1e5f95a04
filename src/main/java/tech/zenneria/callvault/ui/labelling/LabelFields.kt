/*
 * Compose pieces for the labelling screen: two stacked text inputs, a toggle row and two button
 * styles. None of them hold state. Each one draws the values it is given and reports edits or taps
 * through its callbacks, so the caller must pass changed values back in before anything on screen
 * updates. Colours, type and radii come from the Cv theme.
 */
package tech.zenneria.callvault.ui.labelling

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.components.CvToggle
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth
import tech.zenneria.callvault.ui.theme.minTouchTarget

/**
 * The two input fields plus the button styles used by the labelling UI.
 */

/** The agent name and reference fields, stacked. */
@Composable
fun LabelFields(
    agentName: String,
    reference: String,
    onAgentNameChange: (String) -> Unit,
    onReferenceChange: (String) -> Unit,
    fieldFill: Color,
) {
    // Both fields get the same fieldFill, so they share one background colour.
    Column(Modifier) {
        LabelField(
            label = "Who did you speak to?",
            value = agentName,
            placeholder = "Agent name",
            onChange = onAgentNameChange,
            fill = fieldFill,
        )
        Spacer(Modifier.height(14.dp))
        // With mono = true, both the placeholder and the typed text use referenceValue instead of
        // rowTitle.
        LabelField(
            label = "Reference",
            value = reference,
            placeholder = "Optional",
            onChange = onReferenceChange,
            fill = fieldFill,
            mono = true,
        )
    }
}

/**
 * Draws a muted caption, a 7dp gap, then a fixed 50dp rounded box that holds a single-line text
 * field.
 */
@Composable
private fun LabelField(
    label: String,
    value: String,
    placeholder: String,
    onChange: (String) -> Unit,
    fill: Color,
    mono: Boolean = false,
) {
    Column(Modifier) {
        Text(label, style = Cv.type.secondary, color = Cv.colors.textMuted)
        Spacer(Modifier.height(7.dp))
        // Clip, background and border all use the same shape, so the fill and the hairline outline
        // follow the same corners. Clipping comes before background, so the fill is rounded too.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(CvRadius.input))
                .background(fill)
                .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.input))
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder shows only while value is empty. Box stacks its children, so the
            // text field draws over it at the same start position, and the placeholder is gone
            // once one character is in value.
            if (value.isEmpty()) {
                Text(
                    placeholder,
                    style = if (mono) Cv.type.referenceValue else Cv.type.rowTitle,
                    color = Cv.colors.textMuted,
                )
            }
            // The field is controlled: typing only calls onChange, and the visible text changes
            // only when the caller passes the new string back as value.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                cursorBrush = SolidColor(Cv.colors.textPrimary),
                textStyle = (if (mono) Cv.type.referenceValue else Cv.type.rowTitle)
                    .copy(color = Cv.colors.textPrimary),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** The "always label this number" row. */
@Composable
fun AlwaysLabelRow(
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Column(Modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = minTouchTarget),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) gives the label all the width left over, which pushes the toggle to the
            // row's end.
            Text(
                "Always label this number",
                style = Cv.type.rowTitle,
                color = if (enabled) Cv.colors.textPrimary else Cv.colors.textMuted,
                modifier = Modifier.weight(1f),
            )
            // While disabled, the toggle shows off even if checked is true, and changes are
            // dropped before they reach the caller. For example, checked = true with enabled =
            // false shows off and ignores taps.
            CvToggle(
                checked = checked && enabled,
                onChange = { if (enabled) onChange(it) },
            )
        }
        // This caption appears only when disabled; its text ties the disabled state to a withheld
        // number.
        if (!enabled) {
            Text(
                "The number was withheld, so there is nothing to remember",
                style = Cv.type.caption,
                color = Cv.colors.textMuted,
            )
        }
    }
}

/** The primary button: text-coloured fill with the label in the canvas colour. */
@Composable
fun PrimaryButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first in the chain. Clipping before clickable keeps the touch
    // ripple inside the rounded shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(CvRadius.input))
            .background(Cv.colors.textPrimary)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The colours are the reverse of normal text: a textPrimary fill with a canvas-coloured
        // label.
        Text(label, style = Cv.type.buttonLabel, color = Cv.colors.canvas)
    }
}

/** The quiet skip control. */
@Composable
fun SkipButton(
    label: String = "Skip",
    onClick: () -> Unit,
) {
    // There is no background or shape, only a muted label in a 48dp full-width tap area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = Cv.type.buttonLabel, color = Cv.colors.textMuted)
    }
}
