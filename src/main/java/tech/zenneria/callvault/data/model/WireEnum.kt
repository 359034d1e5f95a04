package tech.zenneria.callvault.data.model

/**
 * An enum whose values each map to a string token.
 */
interface WireEnum {
    /**
     * Keep tokens unique within an enum, because fromWire returns the first entry that matches.
     */
    val wire: String
}
