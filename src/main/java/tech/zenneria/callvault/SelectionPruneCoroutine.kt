package tech.zenneria.callvault

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import tech.zenneria.callvault.ui.calls.CallsState

// Drop any selected ids that are no longer visible so the selection
// matches what's on screen. Gated on [CallsState.loaded] so a list that
// hasn't loaded yet can't wipe the selection.
internal class SelectionPruneCoroutine(private val calls: State<CallsState>, private val selection: MutableState<Set<Long>>) {
  /**
   * Example: a selection of {1,2,5} with visible ids {1,2,3} becomes {1,2}; a selection that is
   * fully visible is left as is.
   */
  fun run() { if (calls.value.loaded && selection.value.any { it !in calls.value.visibleIds })
                      selection.value = selection.value.intersect(calls.value.visibleIds) }
}
