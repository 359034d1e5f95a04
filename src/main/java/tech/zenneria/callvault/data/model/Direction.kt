/*
 * Call direction with wire tokens; for an unmatched token fromWire gives null, not UNKNOWN.
 */
package tech.zenneria.callvault.data.model

enum class Direction(override val wire: String) : WireEnum {
    INCOMING("incoming"),
    OUTGOING("outgoing"),
    UNKNOWN("unknown");

    companion object {
        fun fromWire(value: String): Direction? = entries.firstOrNull { it.wire == value }
    }
}
