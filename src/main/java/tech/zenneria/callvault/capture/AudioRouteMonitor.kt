/*
 * Labels the current call-audio route. On Android 12 and later the label comes from the type of
 * the communication device. On earlier versions it comes from deprecated AudioManager flags
 * checked in a fixed order.
 */
package tech.zenneria.callvault.capture

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/** Where call audio is playing right now, as a short label for the capture result. */
object AudioRouteMonitor {
    /** "earpiece", "speaker", "wired", "bluetooth", …; null when the route cannot be told. */
    fun current(context: Context): String? {
        val audio = context.getSystemService(AudioManager::class.java) ?: return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // With no communication device set, the route is reported as unknown.
            val device = audio.communicationDevice ?: return null
            // Types not listed below keep their numeric type after "device-", so an unexpected
            // route is still recorded.
            return when (device.type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET -> "wired"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
                AudioDeviceInfo.TYPE_HEARING_AID -> "hearing-aid"
                else -> "device-${device.type}"
            }
        }
        @Suppress("DEPRECATION")
        return when {
            audio.isBluetoothScoOn -> "bluetooth"
            audio.isSpeakerphoneOn -> "speaker"
            audio.isWiredHeadsetOn -> "wired"
            audio.mode == AudioManager.MODE_IN_CALL -> "earpiece"
            else -> null
        }
    }
}
