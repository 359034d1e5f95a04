/*
 * An allow or block rule, each tied to a wire token that fromWire reads back.
 */
package tech.zenneria.callvault.data.model

enum class RecordRule(override val wire: String) : WireEnum {
    ALLOW("allow"),
    BLOCK("block");

    companion object {
        fun fromWire(value: String): RecordRule? = entries.firstOrNull { it.wire == value }
    }
}
