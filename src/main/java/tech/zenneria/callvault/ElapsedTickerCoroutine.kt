package tech.zenneria.callvault

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import tech.zenneria.callvault.capture.CaptureController

// Keep [elapsed] in step with the capture's connect time while connected,
// sampled once a second.
internal class ElapsedTickerCoroutine(private val live: State<CaptureController.LiveCapture?>, private val elapsed: MutableState<Long>) {
  /**
   * Elapsed is wall-clock milliseconds since connectedAt. The loop stops once live is null,
   * leaving elapsed at its last sample.
   */
  suspend fun run() { while (live.value != null) { elapsed.value = System.currentTimeMillis() - live.value!!.connectedAt
                      delay(1_000) } }
}
