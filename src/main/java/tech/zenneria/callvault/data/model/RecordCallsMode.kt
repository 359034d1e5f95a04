/*
 * Five record-calls modes, each with a wire token.
 */
package tech.zenneria.callvault.data.model

enum class RecordCallsMode(override val wire: String) : WireEnum {
    ALL("all"),
    CONTACTS_ONLY("contacts_only"),
    NON_CONTACTS_ONLY("non_contacts_only"),
    ALLOW_LIST("allow_list"),
    BLOCK_LIST("block_list");

    companion object {
        /**
         * Matches the token exactly; any other string gives null rather than a default mode.
         */
        fun fromWire(value: String): RecordCallsMode? = entries.firstOrNull { it.wire == value }
    }
}
