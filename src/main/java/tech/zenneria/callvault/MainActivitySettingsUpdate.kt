package tech.zenneria.callvault

/**
 * Clears the stored auto-recording failure on the current settings row, if one exists.
 */
internal suspend fun MainActivity.updateSettings() {
    // Nothing is written when no settings row exists; copy keeps every other field unchanged.
    val settings = settingsDao.get()
    if (settings != null) {
        // Only the failure field is cleared; all other settings stay as stored.
        settingsDao.update(settings.copy(lastAutoRecordingFailure = null))
    }
}
