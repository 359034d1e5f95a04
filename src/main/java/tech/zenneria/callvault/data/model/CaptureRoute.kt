/*
 * Names the four capture routes, each with its wire token.
 */
package tech.zenneria.callvault.data.model

enum class CaptureRoute(override val wire: String) : WireEnum {
    SHIZUKU_DUAL("shizuku_dual"),
    SHIZUKU_MIXED("shizuku_mixed"),
    MIC_FALLBACK("mic_fallback"),
    VOIP_MIXED("voip_mixed");

    companion object {
        /**
         * The lookup is case-sensitive, and a token that matches no route yields null.
         */
        fun fromWire(value: String): CaptureRoute? = entries.firstOrNull { it.wire == value }
    }
}
