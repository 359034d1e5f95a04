package tech.zenneria.callvault.ui.health

/**
 * Status of a single health check row.
 */
internal enum class CheckStatus {
    /** Subsystem is healthy. */
    PASS,
    /** Subsystem is misconfigured. */
    FAIL,
    /** Status is not known. */
    UNKNOWN,
}
