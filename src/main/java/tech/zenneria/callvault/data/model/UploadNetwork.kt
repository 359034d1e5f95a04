/*
 * The upload network choice, unmetered or any, stored as a wire token and read back by fromWire.
 */
package tech.zenneria.callvault.data.model

enum class UploadNetwork(override val wire: String) : WireEnum {
    UNMETERED("unmetered"),
    ANY("any");

    companion object {
        fun fromWire(value: String): UploadNetwork? = entries.firstOrNull { it.wire == value }
    }
}
