/*
 * Names the three backup states by wire token, and fromWire returns null for an unmatched token.
 */
package tech.zenneria.callvault.data.model

enum class BackupState(override val wire: String) : WireEnum {
    UPLOADED("uploaded"),
    PENDING("pending"),
    FAILED("failed");

    companion object {
        fun fromWire(value: String): BackupState? = entries.firstOrNull { it.wire == value }
    }
}
