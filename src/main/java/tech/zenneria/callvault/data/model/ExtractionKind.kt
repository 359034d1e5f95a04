/*
 * Names four kinds of extraction by wire token, and fromWire returns null when no token matches
 * exactly.
 */
package tech.zenneria.callvault.data.model

enum class ExtractionKind(override val wire: String) : WireEnum {
    REFERENCE("reference"),
    AMOUNT("amount"),
    DATE("date"),
    COMMITMENT("commitment");

    companion object {
        fun fromWire(value: String): ExtractionKind? = entries.firstOrNull { it.wire == value }
    }
}
