package tech.zenneria.callvault

import androidx.compose.runtime.MutableState

private class ExistingCallsLoadTask(
    private val activity: MainActivity,
    private val numberState: MutableState<String?>,
    private val existingCallsState: MutableState<Int>,
) {

    suspend fun run() {
        val directoryController = activity.directoryController
        // The number is read once when run starts, so later edits need another run; null is passed
        // on.
        val number = numberState.value
        existingCallsState.value = directoryController.existingCallsFor(number)
    }
}
