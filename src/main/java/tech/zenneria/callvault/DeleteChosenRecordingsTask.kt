package tech.zenneria.callvault

private class DeleteChosenRecordingsTask(private val activity: MainActivity, private val chosen: Set<Long>) {

    suspend fun run() {
        val recordingDeleter = activity.recordingDeleter
        // All chosen ids go to one deleteAll call, even when the set is empty.
        recordingDeleter.deleteAll(chosen)
    }
}
