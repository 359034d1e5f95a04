/*
 * An uplink, downlink or mixed transcript channel as a wire token; unmatched tokens read back as
 * null.
 */
package tech.zenneria.callvault.data.model

enum class TranscriptChannel(override val wire: String) : WireEnum {
    UPLINK("uplink"),
    DOWNLINK("downlink"),
    MIXED("mixed");

    companion object {
        fun fromWire(value: String): TranscriptChannel? = entries.firstOrNull { it.wire == value }
    }
}
