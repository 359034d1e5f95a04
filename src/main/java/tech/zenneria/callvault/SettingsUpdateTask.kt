package tech.zenneria.callvault

import tech.zenneria.callvault.data.db.entity.SettingsEntity

private class SettingsUpdateTask(private val activity: MainActivity, private val updated: SettingsEntity) {

    suspend fun run() {
        val settingsDao = activity.settingsDao
        // The whole entity passed in is handed to the DAO's update.
        settingsDao.update(updated)
    }
}
