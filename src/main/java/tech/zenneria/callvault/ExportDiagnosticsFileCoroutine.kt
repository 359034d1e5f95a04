package tech.zenneria.callvault

import java.io.File

/**
 * Returns the report's written file; any failure from writing propagates to the caller.
 */
class ExportDiagnosticsFileCoroutine(private val activity: MainActivity) {
  suspend fun run(): File = activity.diagnosticsReport.write()
}
