/*
 * Renders a scrollable settings screen from one SettingsEntity and reports every edit as a full
 * new copy of it through onChange. The screen keeps no copy of the settings, so what it shows
 * changes only when the caller passes in the updated entity. Choice rows share one expanded key.
 * Tapping a row opens its option list below it, and tapping it again or picking an option closes
 * it. Opening another row closes the first. Toggle rows report their new value at once, the
 * account, back and export rows call the caller's callbacks, and private helpers at the end turn
 * enum values into labels and notes.
 */
package tech.zenneria.callvault.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.AudioQuality
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.PostCallMode
import tech.zenneria.callvault.data.model.RecordCallsMode
import tech.zenneria.callvault.data.model.Retention
import tech.zenneria.callvault.data.model.StorageLocation
import tech.zenneria.callvault.data.model.UploadNetwork
import tech.zenneria.callvault.ui.components.CvToggle
import tech.zenneria.callvault.ui.components.SettingsOptions
import tech.zenneria.callvault.ui.components.SettingsRow
import tech.zenneria.callvault.ui.components.SettingsSectionHeader
import tech.zenneria.callvault.ui.icons.ChevronLeft
import tech.zenneria.callvault.ui.icons.ChevronRight
import tech.zenneria.callvault.ui.icons.DownloadTrayIcon
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.minTouchTarget

/**
 * The three action callbacks default to doing nothing, so a caller that leaves them out gets rows
 * that take taps with no effect.
 */
@Composable
fun SettingsScreen(
    settings: SettingsEntity,
    onBack: () -> Unit,
    onChange: (SettingsEntity) -> Unit,
    onChooseAccount: () -> Unit = {},
    onSignOut: () -> Unit = {},
    onExportDiagnostics: () -> Unit = {},
) {
    // Key of the row whose options are currently shown, or null when all are collapsed.
    var expanded by remember { mutableStateOf<String?>(null) }
    // Passing the key of the open row yields null, so a second tap on the same row closes it. Any
    // other key replaces the open one, so at most one option list is shown at a time.
    fun toggleExpanded(key: String) {
        expanded = if (expanded == key) null else key
    }

    // The scroll applies to the whole column, so the title row scrolls away with the settings
    // instead of staying pinned.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Box is sized to minTouchTarget and holds the click, so the tappable area is
            // larger than the 22 dp chevron drawn in its centre.
            Box(
                Modifier.size(minTouchTarget).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                ChevronLeft(22.dp, Cv.colors.textPrimary)
            }
            Text("Settings", color = Cv.colors.textPrimary, style = Cv.type.screenTitle)
        }
        Column(Modifier.padding(horizontal = 20.dp)) {
            // Section headers only group rows on screen. The string keys passed to toggleExpanded,
            // not the sections, decide which list opens.
            SettingsSectionHeader("Recording")
            SettingsRow(
                "Record calls", display(settings.recordCallsMode),
                note = recordModeNote(settings.recordCallsMode),
                onClick = { toggleExpanded("record") },
            )
            if (expanded == "record") {
                // Labels and the highlighted index both come from RecordCallsMode.entries in the
                // same order, so the index SettingsOptions reports maps straight back through
                // entries[it].
                SettingsOptions(
                    RecordCallsMode.entries.map { display(it) },
                    RecordCallsMode.entries.indexOf(settings.recordCallsMode),
                ) {
                    // copy changes only this field and keeps every other value as passed in.
                    // Clearing expanded afterwards collapses the list once a choice is made.
                    onChange(settings.copy(recordCallsMode = RecordCallsMode.entries[it]))
                    expanded = null
                }
            }

            // Zero means the filter is off, and the row is marked active only when a nonzero
            // duration is set.
            SettingsRow(
                "Minimum duration",
                (if (settings.minimumDurationSeconds == 0) "Off" else "${settings.minimumDurationSeconds} seconds"),
                active = settings.minimumDurationSeconds != 0,
                note = "Shorter calls are captured, then discarded",
                onClick = { toggleExpanded("minimum") },
            )
            if (expanded == "minimum") {
                // If the stored duration is not in MINIMUM_DURATIONS, indexOf gives -1 and
                // coerceAtLeast turns it into 0. For example, a stored 15 shows "15 seconds" on
                // the row while "Off" is highlighted in the list.
                SettingsOptions(
                    MINIMUM_DURATIONS.map { if (it == 0) "Off" else "$it seconds" },
                    MINIMUM_DURATIONS.indexOf(settings.minimumDurationSeconds).coerceAtLeast(0),
                ) {
                    onChange(settings.copy(minimumDurationSeconds = MINIMUM_DURATIONS[it]))
                    expanded = null
                }
            }

            // The note is computed from both audio quality and channel mode, so changing either
            // row updates this size estimate.
            SettingsRow(
                "Audio quality", display(settings.audioQuality),
                note = hourlySizeNote(settings),
                onClick = { toggleExpanded("quality") },
            )
            if (expanded == "quality") {
                SettingsOptions(
                    AudioQuality.entries.map { display(it) },
                    AudioQuality.entries.indexOf(settings.audioQuality),
                ) {
                    onChange(settings.copy(audioQuality = AudioQuality.entries[it]))
                    expanded = null
                }
            }

            SettingsRow(
                "Channels",
                when (settings.channelMode) {
                    ChannelMode.SEPARATE -> "Separate (you / them)"
                    ChannelMode.MIXED -> "Mixed"
                },
                note = "What to request — the achieved mode is recorded per call",
                onClick = { toggleExpanded("channels") },
            )
            if (expanded == "channels") {
                // These labels are written out by hand. Index 0 means SEPARATE and 1 means MIXED,
                // both in the highlight here and in the mapping below, so both must stay in step
                // with the when above.
                SettingsOptions(
                    listOf("Separate (you / them)", "Mixed"),
                    if (settings.channelMode == ChannelMode.SEPARATE) 0 else 1,
                ) {
                    onChange(settings.copy(channelMode = if (it == 0) ChannelMode.SEPARATE else ChannelMode.MIXED))
                    expanded = null
                }
            }

            SettingsRow(
                "After a call", display(settings.postCallMode),
                note = "Never affects recording",
                onClick = { toggleExpanded("postcall") },
            )
            if (expanded == "postcall") {
                SettingsOptions(
                    PostCallMode.entries.map { display(it) },
                    PostCallMode.entries.indexOf(settings.postCallMode),
                ) {
                    onChange(settings.copy(postCallMode = PostCallMode.entries[it]))
                    expanded = null
                }
            }

            SettingsSectionHeader("Storage")
            // The location row has no note, and its options use the same entries-and-index pattern
            // as the recording rows.
            SettingsRow("Location", display(settings.storageLocation), onClick = { toggleExpanded("location") })
            if (expanded == "location") {
                SettingsOptions(
                    StorageLocation.entries.map { display(it) },
                    StorageLocation.entries.indexOf(settings.storageLocation),
                ) {
                    onChange(settings.copy(storageLocation = StorageLocation.entries[it]))
                    expanded = null
                }
            }

            // Retention choices map by index into Retention.entries in the same way.
            SettingsRow(
                "Keep recordings for", display(settings.retention),
                note = "Protected recordings are never deleted",
                onClick = { toggleExpanded("retention") },
            )
            if (expanded == "retention") {
                SettingsOptions(
                    Retention.entries.map { display(it) },
                    Retention.entries.indexOf(settings.retention),
                ) {
                    onChange(settings.copy(retention = Retention.entries[it]))
                    expanded = null
                }
            }

            // Toggle rows open no list and leave expanded unchanged. Each flip is reported right
            // away as a copy with only that flag changed.
            SettingsRow("Encrypt at rest", note = "Encrypted files can't be played by other apps") {
                CvToggle(
                    settings.encryptAtRest,
                    onChange = { onChange(settings.copy(encryptAtRest = it)) },
                )
            }

            SettingsSectionHeader("Backup")
            // This row has no option list. While googleAccount is null, a tap calls
            // onChooseAccount. Once an account is set, a tap calls onSignOut, so the same row
            // signs in or out depending on state.
            SettingsRow(
                "Google account",
                settings.googleAccount ?: "Not signed in",
                note = if (settings.googleAccount == null) {
                    "Recordings are only on this phone until you sign in"
                } else {
                    "Uploads to a CallVault folder in Drive"
                },
                onClick = if (settings.googleAccount == null) onChooseAccount else onSignOut,
                trailing = { ChevronRight(18.dp, Cv.colors.textMuted) },
            )
            SettingsRow(
                "Upload on",
                when (settings.uploadNetwork) {
                    UploadNetwork.UNMETERED -> "Wi-Fi only"
                    UploadNetwork.ANY -> "Any network"
                },
                note = if (settings.uploadNetwork == UploadNetwork.UNMETERED) {
                    "Nothing uploads while you are out of the house"
                } else {
                    "Uploads straight after each call"
                },
                onClick = { toggleExpanded("network") },
            )
            if (expanded == "network") {
                // This uses the same fixed pairing as the channels row: index 0 is UNMETERED,
                // shown as Wi-Fi only, and 1 is ANY.
                SettingsOptions(
                    listOf("Wi-Fi only", "Any network"),
                    if (settings.uploadNetwork == UploadNetwork.UNMETERED) 0 else 1,
                ) {
                    onChange(settings.copy(uploadNetwork = if (it == 0) UploadNetwork.UNMETERED else UploadNetwork.ANY))
                    expanded = null
                }
            }
            SettingsRow("Only when charging") {
                CvToggle(
                    settings.onlyWhenCharging,
                    onChange = { onChange(settings.copy(onlyWhenCharging = it)) },
                )
            }

            SettingsSectionHeader("Privacy")
            SettingsRow("Contacts access", note = "CallVault works without it") {
                CvToggle(
                    settings.contactsAccess,
                    onChange = { onChange(settings.copy(contactsAccess = it)) },
                )
            }
            Spacer(Modifier.height(16.dp))
            // The sentence and the domain are two Text calls in a Row, so the domain can use the
            // rowMetadata style while the rest uses caption.
            Row {
                Text("The app's only outbound destination is ", style = Cv.type.caption, color = Cv.colors.textMuted)
                Text("googleapis.com", style = Cv.type.rowMetadata, color = Cv.colors.textMuted)
            }

            SettingsSectionHeader("Diagnostics")
            // A tap only calls onExportDiagnostics, and building and sharing the file is left to
            // the caller.
            SettingsRow(
                "Export diagnostics",
                note = "A readable file about this phone and its recent recordings. Nothing is sent " +
                    "anywhere — you choose who to share it with.",
                onClick = onExportDiagnostics,
                trailing = {
                    DownloadTrayIcon(Cv.colors.textPrimary)
                },
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "It leaves out phone numbers, contact names and recording filenames. Read it before you send it.",
                style = Cv.type.caption,
                color = Cv.colors.textMuted,
            )
            Spacer(Modifier.height(4.dp))

            SettingsSectionHeader("About")
            // These About rows take no onClick, so they only display text.
            SettingsRow("CallVault", "0.2.9", active = true)
            SettingsRow("Published by", "Example Software Co")
            SettingsRow("Credits", "J.D.")
            Spacer(Modifier.height(12.dp))
            Text(
                "Recordings, transcripts and their hashes stay on this device unless you turn on backup " +
                    "to your own Google Drive. There is no analytics, no crash reporting and no third-party " +
                    "tracking of any kind. Transcription runs entirely on this phone — no audio is ever sent " +
                    "anywhere for it.",
                style = Cv.type.caption,
                color = Cv.colors.textMuted,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * These are the minimum durations offered, in seconds and in list order, with 0 shown as Off.
 * Values outside this list can't be picked here.
 */
private val MINIMUM_DURATIONS = listOf(0, 5, 10, 30)

/**
 * ALLOW_LIST and BLOCK_LIST each get their own explanation. The else covers ALL, CONTACTS_ONLY and
 * NON_CONTACTS_ONLY, which share one note.
 */
private fun recordModeNote(mode: RecordCallsMode): String = when (mode) {
    RecordCallsMode.ALLOW_LIST -> "Only numbers set to Always record, in the Directory"
    RecordCallsMode.BLOCK_LIST -> "Everything except numbers set to Never record"
    else -> "Applied after the call, once the caller is known"
}

/**
 * Rough storage cost per hour for the chosen quality and channel mode;
 * FLAC has no fixed rate.
 */
private fun hourlySizeNote(settings: SettingsEntity): String {
    // FLAC returns before its bitrate is read, so that value never enters the estimate.
    if (settings.audioQuality == AudioQuality.FLAC) return "Lossless — very large"
    // Bits per hour are doubled for SEPARATE, then divided by 8 for bytes and by 1,000,000 for
    // megabytes. Integer division truncates at each step, and 3600L makes the product a Long. For
    // a bitrate of 24000 with SEPARATE: 24000 × 3600 × 2 = 172,800,000 bits, which is 21,600,000
    // bytes, shown as 21 MB rather than 21.6. Any result under one megabyte shows as 0.
    val megabytes =
        settings.audioQuality.bitrate * 3600L * (if (settings.channelMode == ChannelMode.SEPARATE) 2 else 1) / 8 / 1_000_000
    return "About $megabytes MB per hour"
}

/**
 * Each display overload uses an exhaustive when with no else, so adding an enum entry stops
 * compilation until a label is added here.
 */
private fun display(mode: RecordCallsMode) = when (mode) {
    RecordCallsMode.ALL -> "All calls"
    RecordCallsMode.ALLOW_LIST -> "Allow list"
    RecordCallsMode.BLOCK_LIST -> "Block list"
    RecordCallsMode.CONTACTS_ONLY -> "Contacts only"
    RecordCallsMode.NON_CONTACTS_ONLY -> "Non-contacts only"
}

/**
 * The labels give the rate per channel, which matches hourlySizeNote doubling the rate for
 * separate channels.
 */
private fun display(quality: AudioQuality) = when (quality) {
    AudioQuality.OPUS_24 -> "Opus 24 kbps per channel"
    AudioQuality.OPUS_16 -> "Opus 16 kbps per channel"
    AudioQuality.AAC_64 -> "AAC 64 kbps per channel"
    AudioQuality.FLAC -> "FLAC (archive)"
}

private fun display(mode: PostCallMode) = when (mode) {
    PostCallMode.OFF -> "Off"
    PostCallMode.NOTIFY -> "Notify only"
    PostCallMode.ASK -> "Ask every time"
}

private fun display(location: StorageLocation) = when (location) {
    StorageLocation.SD_IF_PRESENT -> "SD card when present"
    StorageLocation.SD -> "SD card"
    StorageLocation.INTERNAL -> "Internal"
}

private fun display(retention: Retention) = when (retention) {
    Retention.DAYS_30 -> "30 days"
    Retention.DAYS_90 -> "90 days"
    Retention.FOREVER -> "Forever"
}
