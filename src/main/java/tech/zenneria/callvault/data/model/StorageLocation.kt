/*
 * Three storage locations with wire tokens, and fromWire returns null for any string that matches
 * none of them.
 */
package tech.zenneria.callvault.data.model

enum class StorageLocation(override val wire: String) : WireEnum {
    SD_IF_PRESENT("sd_if_present"),
    INTERNAL("internal"),
    SD("sd");

    companion object {
        fun fromWire(value: String): StorageLocation? = entries.firstOrNull { it.wire == value }
    }
}
