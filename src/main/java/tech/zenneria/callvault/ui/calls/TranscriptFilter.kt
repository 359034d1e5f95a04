/*
 * Splits call rows by whether their transcript state is DONE.
 */
package tech.zenneria.callvault.ui.calls

import tech.zenneria.callvault.data.model.TranscriptState

enum class TranscriptFilter(val label: String) {
    TRANSCRIBED("Transcribed"), NOT_TRANSCRIBED("No transcript");
    /**
     * Comparing two booleans puts every non-DONE state under NOT_TRANSCRIBED.
     */
    fun matches(row: CallRowState) = (row.transcriptState == TranscriptState.DONE) == (this == TRANSCRIBED)
}
