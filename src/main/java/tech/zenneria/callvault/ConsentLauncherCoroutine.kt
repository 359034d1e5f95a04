package tech.zenneria.callvault

/**
 * This only reruns the backup queue; it never reads the consent result.
 */
class ConsentLauncherCoroutine(private val activity: MainActivity) {
  suspend fun run() { activity.backupQueue.run() }
}
