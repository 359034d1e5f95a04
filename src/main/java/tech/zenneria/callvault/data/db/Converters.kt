/*
 * Gives Room a pair of functions for each enum-like model type. One function stores a value as its
 * wire string, and the other rebuilds the value from that string through the type's fromWire. Null
 * passes through both directions untouched, so nullable columns keep SQL NULL and fromWire is only
 * called on non-null text. The strings written here are the same text that the database migrations
 * compare and write as raw SQL literals.
 */
package tech.zenneria.callvault.data.db

import androidx.room.TypeConverter
import tech.zenneria.callvault.data.model.AudioQuality
import tech.zenneria.callvault.data.model.BackupFailureCode
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.ExtractionKind
import tech.zenneria.callvault.data.model.PostCallMode
import tech.zenneria.callvault.data.model.PostCallPromptState
import tech.zenneria.callvault.data.model.RecordCallsMode
import tech.zenneria.callvault.data.model.RecordRule
import tech.zenneria.callvault.data.model.Retention
import tech.zenneria.callvault.data.model.StorageLocation
import tech.zenneria.callvault.data.model.TranscriptChannel
import tech.zenneria.callvault.data.model.TranscriptState
import tech.zenneria.callvault.data.model.UploadNetwork

/**
 * The class has no state and no constructor arguments, so Room can create it on its own.
 */
class Converters {
    /**
     * Each pair stores the value's wire text as it is. If a wire string is renamed, existing rows
     * keep the old text, and wireToDirection then passes that old text to Direction.fromWire.
     */
    @TypeConverter fun directionToWire(value: Direction?): String? = value?.wire
    @TypeConverter fun wireToDirection(value: String?): Direction? = value?.let { Direction.fromWire(it) }

    @TypeConverter fun captureRouteToWire(value: CaptureRoute?): String? = value?.wire
    @TypeConverter fun wireToCaptureRoute(value: String?): CaptureRoute? = value?.let { CaptureRoute.fromWire(it) }

    @TypeConverter fun channelModeToWire(value: ChannelMode?): String? = value?.wire
    @TypeConverter fun wireToChannelMode(value: String?): ChannelMode? = value?.let { ChannelMode.fromWire(it) }

    @TypeConverter fun backupStateToWire(value: BackupState?): String? = value?.wire
    @TypeConverter fun wireToBackupState(value: String?): BackupState? = value?.let { BackupState.fromWire(it) }

    @TypeConverter fun backupFailureCodeToWire(value: BackupFailureCode?): String? = value?.wire
    @TypeConverter fun wireToBackupFailureCode(value: String?): BackupFailureCode? = value?.let { BackupFailureCode.fromWire(it) }

    @TypeConverter fun postCallPromptStateToWire(value: PostCallPromptState?): String? = value?.wire
    @TypeConverter fun wireToPostCallPromptState(value: String?): PostCallPromptState? = value?.let { PostCallPromptState.fromWire(it) }

    @TypeConverter fun recordCallsModeToWire(value: RecordCallsMode?): String? = value?.wire
    @TypeConverter fun wireToRecordCallsMode(value: String?): RecordCallsMode? = value?.let { RecordCallsMode.fromWire(it) }

    @TypeConverter fun audioQualityToWire(value: AudioQuality?): String? = value?.wire
    @TypeConverter fun wireToAudioQuality(value: String?): AudioQuality? = value?.let { AudioQuality.fromWire(it) }

    @TypeConverter fun postCallModeToWire(value: PostCallMode?): String? = value?.wire
    @TypeConverter fun wireToPostCallMode(value: String?): PostCallMode? = value?.let { PostCallMode.fromWire(it) }

    @TypeConverter fun storageLocationToWire(value: StorageLocation?): String? = value?.wire
    @TypeConverter fun wireToStorageLocation(value: String?): StorageLocation? = value?.let { StorageLocation.fromWire(it) }

    @TypeConverter fun retentionToWire(value: Retention?): String? = value?.wire
    @TypeConverter fun wireToRetention(value: String?): Retention? = value?.let { Retention.fromWire(it) }

    /**
     * record_rule arrived in v2 as a nullable column, so entries from before it read back as a
     * null RecordRule without ever reaching fromWire.
     */
    @TypeConverter fun recordRuleToWire(value: RecordRule?): String? = value?.wire
    @TypeConverter fun wireToRecordRule(value: String?): RecordRule? = value?.let { RecordRule.fromWire(it) }

    /**
     * Migration 2→3 matches 'unmetered' and writes 'any' as raw text, bypassing this pair, so
     * those literals must stay in step with UploadNetwork's wire strings.
     */
    @TypeConverter fun uploadNetworkToWire(value: UploadNetwork?): String? = value?.wire
    @TypeConverter fun wireToUploadNetwork(value: String?): UploadNetwork? = value?.let { UploadNetwork.fromWire(it) }

    /**
     * transcript_state is NULL for recordings from before v5, and this returns null for them.
     */
    @TypeConverter fun transcriptStateToWire(value: TranscriptState?): String? = value?.wire
    @TypeConverter fun wireToTranscriptState(value: String?): TranscriptState? = value?.let { TranscriptState.fromWire(it) }

    @TypeConverter fun transcriptChannelToWire(value: TranscriptChannel?): String? = value?.wire
    @TypeConverter fun wireToTranscriptChannel(value: String?): TranscriptChannel? = value?.let { TranscriptChannel.fromWire(it) }

    /**
     * The kind column is stored as this text and indexed, so any query filtering on kind must
     * compare against the wire string.
     */
    @TypeConverter fun extractionKindToWire(value: ExtractionKind?): String? = value?.wire
    @TypeConverter fun wireToExtractionKind(value: String?): ExtractionKind? = value?.let { ExtractionKind.fromWire(it) }
}
