package tech.zenneria.callvault

/**
 * Wraps dismissSheet as a () -> Unit for UI callbacks.
 */
private class DismissSheetAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.dismissSheet()
    }
}
