/*
 * Ties each audio quality to a wire token, codec name, bitrate and sample rate, with every entry
 * at a 16000 sample rate.
 */
package tech.zenneria.callvault.data.model

enum class AudioQuality(
    override val wire: String,
    val codec: String,
    val bitrate: Int,
    val sampleRate: Int,
) : WireEnum {
    OPUS_24("opus_24", "opus", 24_000, 16_000),
    OPUS_16("opus_16", "opus", 16_000, 16_000),
    AAC_64("aac_64", "aac", 64_000, 16_000),
    FLAC("flac", "flac", 0, 16_000);

    companion object {
        /**
         * Matches the token exactly and case-sensitively, and gives null for any unknown token.
         */
        fun fromWire(value: String): AudioQuality? = entries.firstOrNull { it.wire == value }
    }
}
