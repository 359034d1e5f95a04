package tech.zenneria.callvault

// Stores the picked account name in the settings, then runs the backup queue.
internal class AccountPickerSaveCoroutine(private val activity: MainActivity, private val name: String) {
  suspend fun run() {
    val entity = activity.settingsDao.get()
    // With no settings row yet, nothing is saved, but the backup queue still runs.
    if (entity != null) activity.settingsDao.update(entity.copy(accountName = name))
    activity.backupQueue.run()
  }
}
