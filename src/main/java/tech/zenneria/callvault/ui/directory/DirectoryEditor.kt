package tech.zenneria.callvault.ui.directory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.data.model.RecordRule
import tech.zenneria.callvault.ui.components.CvPill
import tech.zenneria.callvault.ui.components.CvToggle
import tech.zenneria.callvault.ui.icons.ChevronLeft
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth
import tech.zenneria.callvault.ui.theme.minTouchTarget

/**
 * Adds or edits one directory number. The fields are the caller's state; every edit goes out
 * through its callback. A new entry's number is typed here; an existing entry keeps its stored
 * number, shown read-only. With no number but an organisation name, saving creates the
 * organisation only, and the button says so. The apply-to-existing toggle shows only while
 * [matchCount] saved calls come from the number.
 */
@Composable
fun DirectoryEditor(
    title: String,
    number: String,
    label: String,
    organisation: String,
    recordRule: RecordRule?,
    isNew: Boolean,
    onNumberChange: (String) -> Unit,
    onLabelChange: (String) -> Unit,
    onOrganisationChange: (String) -> Unit,
    onRecordRuleChange: (RecordRule?) -> Unit,
    matchCount: Int,
    applyToMatches: Boolean,
    onApplyToMatchesChange: (Boolean) -> Unit,
    onSave: () -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val organisationOnly = number.isBlank() && organisation.isNotBlank()
    Column(
        Modifier
            .fillMaxSize()
            .background(Cv.colors.canvas)
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(minTouchTarget).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
                ChevronLeft(22.dp, Cv.colors.textPrimary)
            }
            Text(title, style = Cv.type.screenTitle, color = Cv.colors.textPrimary)
        }
        Column(Modifier.padding(horizontal = 20.dp)) {
            if (isNew) {
                EditorField("Number", number, "+44 20 7946 0000", onNumberChange, mono = true, phone = true)
            } else {
                Text("Number", style = Cv.type.secondary, color = Cv.colors.textMuted)
                Spacer(Modifier.height(7.dp))
                Text(number, style = Cv.type.referenceValue, color = Cv.colors.textPrimary)
            }
            Spacer(Modifier.height(14.dp))
            EditorField("Label", label, "Optional", onLabelChange)
            Spacer(Modifier.height(14.dp))
            EditorField("Organisation", organisation, "Optional", onOrganisationChange)
            Spacer(Modifier.height(18.dp))
            Text("Recording", style = Cv.type.secondary, color = Cv.colors.textMuted)
            Spacer(Modifier.height(7.dp))
            RuleSegments(recordRule, onRecordRuleChange)
            if (matchCount > 0) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth().defaultMinSize(minHeight = minTouchTarget),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "Apply to $matchCount existing ${if (matchCount == 1) "call" else "calls"}",
                        style = Cv.type.rowTitle,
                        color = Cv.colors.textPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    CvToggle(applyToMatches, onApplyToMatchesChange)
                }
            }
            Spacer(Modifier.height(24.dp))
            if (organisationOnly) {
                Text(
                    "No number given: only the organisation is created",
                    style = Cv.type.caption,
                    color = Cv.colors.textMuted,
                )
                Spacer(Modifier.height(8.dp))
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(CvRadius.input))
                    .background(Cv.colors.textPrimary)
                    .clickable(onClick = onSave),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (organisationOnly) "Create organisation" else "Save",
                    style = Cv.type.buttonLabel,
                    color = Cv.colors.canvas,
                )
            }
            if (onDelete != null) {
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CvPill("Delete", onClick = onDelete, contentColor = Cv.colors.liveRed)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun EditorField(
    label: String,
    value: String,
    placeholder: String,
    onChange: (String) -> Unit,
    mono: Boolean = false,
    phone: Boolean = false,
) {
    val style = if (mono) Cv.type.referenceValue else Cv.type.rowTitle
    Text(label, style = Cv.type.secondary, color = Cv.colors.textMuted)
    Spacer(Modifier.height(7.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(CvRadius.input))
            .background(Cv.colors.surface)
            .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.input))
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (value.isEmpty()) Text(placeholder, style = style, color = Cv.colors.textMuted)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            keyboardOptions = if (phone) KeyboardOptions(keyboardType = KeyboardType.Phone) else KeyboardOptions.Default,
            cursorBrush = SolidColor(Cv.colors.textPrimary),
            textStyle = style.copy(color = Cv.colors.textPrimary),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Follow settings / Always record / Never record, as one segmented control. */
@Composable
private fun RuleSegments(selected: RecordRule?, onSelect: (RecordRule?) -> Unit) {
    val shape = RoundedCornerShape(CvRadius.input)
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(shape)
            .border(hairlineWidth, Cv.colors.border, shape)
            .padding(3.dp),
    ) {
        listOf(null, RecordRule.ALLOW, RecordRule.BLOCK).forEach { rule ->
            val active = rule == selected
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clip(RoundedCornerShape(CvRadius.segmentInner))
                    .background(if (active) Cv.colors.surfaceHigh else Color.Transparent)
                    .clickable { onSelect(rule) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    recordRuleLabel(rule),
                    style = if (active) Cv.type.segmentSelected else Cv.type.segmentUnselected,
                    color = if (active) Cv.colors.textPrimary else Cv.colors.textMuted,
                )
            }
        }
    }
}
