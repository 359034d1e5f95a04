package tech.zenneria.callvault.finalise

/**
 * A contact name together with where it came from.
 */
data class ResolvedName(val name: String?, val source: Source) {
    /**
     * Where the name came from; [wire] is its string form.
     */
    enum class Source(val wire: String) {
        /**
         * The wire strings are lowercase and differ from the enum names, so compare by wire.
         */
        CALL_LOG_CACHED("call_log_cached"),
        CONTACTS_LOOKUP("contacts_lookup"),
        DIRECTORY("directory"),
        VOIP_NOTIFICATION("voip_notification"),
        NONE("none"),
    }
}
