/*
 * Lists the failure codes a backup can report, each tied to a lowercase wire token.
 */
package tech.zenneria.callvault.data.model

enum class BackupFailureCode(override val wire: String) : WireEnum {
    NO_NETWORK("no_network"),
    AUTH_EXPIRED("auth_expired"),
    QUOTA_EXCEEDED("quota_exceeded"),
    SERVER_ERROR("server_error");

    companion object {
        /**
         * Returns null for any token that is not an exact match.
         */
        fun fromWire(value: String): BackupFailureCode? = entries.firstOrNull { it.wire == value }
    }
}
