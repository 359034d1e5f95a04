/*
 * Three post-call modes with wire tokens; an unmatched token read by fromWire gives null.
 */
package tech.zenneria.callvault.data.model

enum class PostCallMode(override val wire: String) : WireEnum {
    ASK("ask"),
    NOTIFY("notify"),
    OFF("off");

    companion object {
        fun fromWire(value: String): PostCallMode? = entries.firstOrNull { it.wire == value }
    }
}
