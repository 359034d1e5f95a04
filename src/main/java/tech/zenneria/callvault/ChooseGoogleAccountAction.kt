package tech.zenneria.callvault

/**
 * Wraps chooseGoogleAccount as a () -> Unit for UI callbacks.
 */
private class ChooseGoogleAccountAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.chooseGoogleAccount()
    }
}
