package tech.zenneria.callvault

import tech.zenneria.callvault.ui.calls.CallsFilter
import tech.zenneria.callvault.ui.calls.CallsMonitor

/**
 * Forwards the chosen filter to the monitor; ClearCallsFilterAction handles removing it.
 */
private class CallsFilterAction(private val monitor: CallsMonitor) : (CallsFilter) -> Unit {

    override fun invoke(filter: CallsFilter) {
        monitor.setFilter(filter)
    }
}
