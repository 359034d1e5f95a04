package tech.zenneria.callvault.storage

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import tech.zenneria.callvault.data.model.StorageLocation

/**
 * Where recordings live: a `Recordings` folder in the app-specific external files directory of
 * the chosen volume (the first one is the phone's own storage, a later mounted one the SD card).
 */
class RecordingStorage @Inject constructor(@ApplicationContext private val context: Context) {

    /** The recordings folder for [location], created if missing. */
    fun recordingsDirectory(location: StorageLocation): File {
        val volumes = context.getExternalFilesDirs(null)
        val internal = volumes.firstOrNull() ?: context.filesDir
        val card = volumes.drop(1).firstOrNull { dir ->
            dir != null && runCatching { Environment.getExternalStorageState(dir) }.getOrNull() ==
                Environment.MEDIA_MOUNTED
        }
        val root = when (location) {
            StorageLocation.INTERNAL -> internal
            StorageLocation.SD_IF_PRESENT -> card ?: internal
            StorageLocation.SD -> card ?: internal.also {
                Log.w(TAG, "no SD card mounted; recording to internal storage")
            }
        }
        return File(root, DIRECTORY).apply { mkdirs() }
    }

    /** Bytes free on the volume holding [dir], or -1 when it cannot be read. */
    fun freeBytes(dir: File): Long =
        runCatching { StatFs(dir.absolutePath).availableBytes }.getOrDefault(-1L)

    companion object {
        private const val TAG = "CV.Storage"
        private const val DIRECTORY = "Recordings"
    }
}
