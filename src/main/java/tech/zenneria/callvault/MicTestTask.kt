package tech.zenneria.callvault

import tech.zenneria.callvault.service.RecordingNotifications

private class MicTestTask(private val activity: MainActivity) {

    suspend fun run() {
        // The probe runs with argument 5. A notification is posted even on silence, with
        // producedAudio passed as its flag.
        val probe = activity.micProbe.run(5)
        RecordingNotifications.postTestResult(
            activity,
            "Microphone test",
            if (probe.producedAudio) "Microphone works · peak ${probe.peak}" else "Microphone returned silence",
            "${probe.nonZero} of ${probe.samples} samples carried audio. ${probe.note}.",
            probe.producedAudio,
        )
    }
}
