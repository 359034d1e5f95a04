package tech.zenneria.callvault.ui.health

/**
 * Status of a single health check row.
 */
private enum class CheckStatus {
    /** Subsystem is healthy. */
    PASS,
    /** Subsystem is misconfigured. */
    FAIL,
    /** Status is not known. */
    UNKNOWN,
}
