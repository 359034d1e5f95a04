/*
 * Two channel modes, separate or mixed, each with a wire token that fromWire reads back.
 */
package tech.zenneria.callvault.data.model

enum class ChannelMode(override val wire: String) : WireEnum {
    SEPARATE("separate"),
    MIXED("mixed");

    companion object {
        fun fromWire(value: String): ChannelMode? = entries.firstOrNull { it.wire == value }
    }
}
