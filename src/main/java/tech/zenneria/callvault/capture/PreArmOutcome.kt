/*
 * Result of pre-arming capture: Armed holds the chosen route, channel mode and sample rate; Failed
 * holds a reason and attempts.
 */
package tech.zenneria.callvault.capture

import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode

sealed interface PreArmOutcome {
    data class Armed(
        val route: CaptureRoute,
        val channelMode: ChannelMode,
        val sampleRate: Int,
    ) : PreArmOutcome

    data class Failed(
        val reason: String,
        val attempts: List<String>,
    ) : PreArmOutcome
}
