package tech.zenneria.callvault.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.AndroidEntryPoint
import tech.zenneria.callvault.service.RecordingService

/** After a reboot nothing watches for calls until the watcher is started again. */
@AndroidEntryPoint
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        RecordingService.startWatchingIfNeeded(context)
    }
}
