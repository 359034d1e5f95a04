package tech.zenneria.callvault

import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Drive needs to show a consent screen. If the consent screen can't be
// launched, the request is marked handled so the backup queue doesn't keep
// waiting on it.
internal class ConsentRequiredCollector(private val scope: CoroutineScope, private val activity: MainActivity) : FlowCollector<Intent?> {
  override suspend fun emit(intent: Intent?) {
    // Null emissions are ignored and leave the queue untouched.
    if (intent != null) {
      // Catching here stops a launch failure from ending the collection, so later consent requests
      // still arrive.
      runCatching { activity.consentLauncher.launch(intent) }
        .onFailure {
          Log.e("CV.Main", "could not show Drive consent: ${it.message}")
          activity.backupQueue.consentHandled()
        }
    }
  }
}
