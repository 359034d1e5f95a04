/*
 * Three post-call prompt states, each with a wire token, and fromWire yields null for unknown
 * tokens.
 */
package tech.zenneria.callvault.data.model

enum class PostCallPromptState(override val wire: String) : WireEnum {
    SHOWN("shown"),
    DISMISSED("dismissed"),
    SUPPRESSED_BY_MODE("suppressed_by_mode");

    companion object {
        fun fromWire(value: String): PostCallPromptState? = entries.firstOrNull { it.wire == value }
    }
}
