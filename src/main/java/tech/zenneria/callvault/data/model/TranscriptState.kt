/*
 * Five transcript states with wire tokens, and fromWire returns null when a string matches none of
 * them.
 */
package tech.zenneria.callvault.data.model

enum class TranscriptState(override val wire: String) : WireEnum {
    PENDING("pending"),
    RUNNING("running"),
    INTERRUPTED("interrupted"),
    DONE("done"),
    FAILED("failed");

    companion object {
        fun fromWire(value: String): TranscriptState? = entries.firstOrNull { it.wire == value }
    }
}
