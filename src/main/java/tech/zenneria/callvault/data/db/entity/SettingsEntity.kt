/*
 * Holds every user preference as one immutable value with a default for each field, so a
 * no-argument SettingsEntity() yields the full default configuration. Since all properties are
 * val, an update means building a new instance, for example with copy, and the id keeps its
 * default unless it is passed explicitly.
 */
package tech.zenneria.callvault.data.db.entity

import tech.zenneria.callvault.data.model.AudioQuality
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.PostCallMode
import tech.zenneria.callvault.data.model.RecordCallsMode
import tech.zenneria.callvault.data.model.Retention
import tech.zenneria.callvault.data.model.StorageLocation
import tech.zenneria.callvault.data.model.UploadNetwork

/**
 * User preferences stored as a single row, identified by [SINGLETON_ID].
 */
data class SettingsEntity(
    val id: Int = SINGLETON_ID,
    val recordCallsMode: RecordCallsMode = RecordCallsMode.ALL,
    val minimumDurationSeconds: Int = 0,
    val audioQuality: AudioQuality = AudioQuality.OPUS_24,
    val channelMode: ChannelMode = ChannelMode.SEPARATE,
    val postCallMode: PostCallMode = PostCallMode.NOTIFY,
    val storageLocation: StorageLocation = StorageLocation.SD_IF_PRESENT,
    val retention: Retention = Retention.FOREVER,
    val encryptAtRest: Boolean = false,
    val googleAccount: String? = null,
    val uploadNetwork: UploadNetwork = UploadNetwork.ANY,
    val onlyWhenCharging: Boolean = false,
    val contactsAccess: Boolean = false,
) {
    companion object {
        /**
         * Default for id, so each instance built without an explicit id carries 1 and refers to
         * the one settings row.
         */
        const val SINGLETON_ID = 1
    }
}
