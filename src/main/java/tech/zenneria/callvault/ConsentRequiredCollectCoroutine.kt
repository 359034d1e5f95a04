package tech.zenneria.callvault

import kotlinx.coroutines.CoroutineScope

class ConsentRequiredCollectCoroutine(private val scope: CoroutineScope, private val activity: MainActivity) {
  /**
   * Suspends while collecting, so this returns only when the flow completes.
   */
  suspend fun run() { activity.backupQueue.consentRequired.collect(ConsentRequiredCollector(scope, activity)) }
}
