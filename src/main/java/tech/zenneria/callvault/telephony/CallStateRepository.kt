package tech.zenneria.callvault.telephony

import android.content.Context
import android.media.AudioManager
import android.telephony.TelephonyManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The process-wide call state. It is seeded from the platform at start and then fed by whoever
 * watches call-state changes ([update]).
 */
object CallStateRepository {

    private val _state = MutableStateFlow(CallState.IDLE)
    val state: StateFlow<CallState> = _state.asStateFlow()

    /** True while a call rings or is off-hook. */
    val isCallActive: Boolean get() = _state.value != CallState.IDLE

    /**
     * Reads the current state from the platform. Without READ_PHONE_STATE the telephony call
     * state is refused, so the audio mode is read instead.
     */
    fun seedFrom(context: Context) {
        val telephony = runCatching {
            context.getSystemService(TelephonyManager::class.java)?.callState
        }.getOrNull()
        _state.value = when (telephony) {
            TelephonyManager.CALL_STATE_RINGING -> CallState.RINGING
            TelephonyManager.CALL_STATE_OFFHOOK -> CallState.OFFHOOK
            TelephonyManager.CALL_STATE_IDLE -> CallState.IDLE
            else -> when (audioMode(context)) {
                AudioManager.MODE_RINGTONE -> CallState.RINGING
                AudioManager.MODE_IN_CALL -> CallState.OFFHOOK
                else -> CallState.IDLE
            }
        }
    }

    /**
     * Records a call-state change seen by the watcher. A call that starts is noted for
     * [BroadcastWatchdog], which compares it with the call log.
     */
    fun update(context: Context, newState: CallState) {
        if (newState != CallState.IDLE && _state.value == CallState.IDLE) {
            BroadcastWatchdog.noteCallSeen(context, System.currentTimeMillis())
        }
        _state.value = newState
    }

    /**
     * True when the audio system is taken by a call of any kind (cellular, an app call or a
     * ringtone), which a cellular call state alone does not show.
     */
    fun isAudioBusy(context: Context): Boolean =
        when (audioMode(context)) {
            AudioManager.MODE_NORMAL, null -> false
            else -> true
        }

    private fun audioMode(context: Context): Int? =
        runCatching { context.getSystemService(AudioManager::class.java)?.mode }.getOrNull()
}
