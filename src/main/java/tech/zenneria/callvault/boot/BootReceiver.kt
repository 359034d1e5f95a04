package tech.zenneria.callvault.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.AndroidEntryPoint
import tech.zenneria.callvault.service.RecordingService

/** After a reboot nothing watches for calls until the watcher is started again. */
@AndroidEntryPoint(BroadcastReceiver::class)
class BootReceiver : Hilt_BootReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Hilt's base class injects the receiver here.
        super.onReceive(context, intent)
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        RecordingService.startWatchingIfNeeded(context)
    }
}
