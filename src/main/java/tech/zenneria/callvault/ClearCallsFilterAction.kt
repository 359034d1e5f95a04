package tech.zenneria.callvault

import tech.zenneria.callvault.ui.calls.CallsMonitor

/**
 * Wraps the monitor's clearFilter as a () -> Unit for UI callbacks.
 */
private class ClearCallsFilterAction(private val monitor: CallsMonitor) : () -> Unit {

    override fun invoke() {
        monitor.clearFilter()
    }
}
