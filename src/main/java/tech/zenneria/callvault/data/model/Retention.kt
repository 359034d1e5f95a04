/*
 * Retention choices with wire tokens; fromWire matches the token such as 90_days, not the entry
 * name DAYS_90.
 */
package tech.zenneria.callvault.data.model

enum class Retention(override val wire: String) : WireEnum {
    FOREVER("forever"),
    DAYS_90("90_days"),
    DAYS_30("30_days");

    companion object {
        fun fromWire(value: String): Retention? = entries.firstOrNull { it.wire == value }
    }
}
