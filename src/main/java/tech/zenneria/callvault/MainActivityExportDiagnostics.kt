package tech.zenneria.callvault

/**
 * The returned lambda stays bound to this activity instance and calls its exportDiagnostics each
 * time.
 */
internal fun exportDiagnosticsAction(activity: MainActivity): () -> Unit = activity::exportDiagnostics
