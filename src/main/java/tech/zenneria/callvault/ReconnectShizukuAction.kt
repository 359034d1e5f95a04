package tech.zenneria.callvault

/**
 * Wraps reconnectShizuku as a () -> Unit for UI callbacks.
 */
private class ReconnectShizukuAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.reconnectShizuku()
    }
}
