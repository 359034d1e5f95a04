/*
 * Stand-in for the phone's audio inputs: the microphone and the call-audio taps that AudioRecord
 * opens (MIC, VOICE_CALL, VOICE_UPLINK/DOWNLINK, VOICE_PERFORMANCE). Robolectric's AudioRecord has
 * no device behind it; this feeds its ShadowAudioRecord source, in real time, with speech from a
 * WAV file (made here by Debian's espeak-ng) or with digital silence. Each AudioRecord plays the
 * speech once from its first read, resampled to its rate, then silence; a stereo record carries
 * the speech on the left (uplink) and at half level on the right (downlink).
 *
 * Use: FakeAudio.feedSpeech("some words"), FakeAudio.feedWav(file), FakeAudio.feedSilence();
 * FakeAudio.speechWav("some words") gives the WAV file itself.
 */
package tech.zenneria.callvault.stubs

import android.media.AudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap
import org.robolectric.shadows.ShadowAudioRecord

object FakeAudio {
    private class Pcm(val samples: ShortArray, val rate: Int)

    /** Speaks [text] with espeak-ng into a WAV file (made once per text). */
    fun speechWav(text: String): File {
        val wav = File(System.getProperty("java.io.tmpdir"), "cv-speech-${text.hashCode().toUInt()}.wav")
        if (!wav.exists()) {
            val process = ProcessBuilder("espeak-ng", "-w", wav.path, text).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0 && wav.exists()) { "espeak-ng failed: $output" }
        }
        return wav
    }

    fun feedSpeech(text: String) = feedWav(speechWav(text))

    fun feedWav(wav: File) {
        val pcm = readWav(wav)
        provide(pcm)
    }

    fun feedSilence() = provide(null)

    /** Robolectric asks the provider on every read, so each AudioRecord keeps its own source. */
    private fun provide(pcm: Pcm?) {
        val sources = WeakHashMap<AudioRecord, Source>()
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(sources) { sources.getOrPut(record) { Source(record, pcm) } }
        }
    }

    /** 16-bit PCM WAV, first channel. */
    private fun readWav(file: File): Pcm {
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.getInt(0) == 0x46464952 && bytes.getInt(8) == 0x45564157) { "$file is not a WAV file" }
        var position = 12
        var rate = 0
        var channels = 1
        while (position + 8 <= bytes.limit()) {
            val id = bytes.getInt(position)
            val size = bytes.getInt(position + 4)
            val body = position + 8
            if (id == 0x20746d66) { // "fmt "
                channels = bytes.getShort(body + 2).toInt()
                rate = bytes.getInt(body + 4)
            } else if (id == 0x61746164) { // "data"
                val end = if (size <= 0 || body + size > bytes.limit()) bytes.limit() else body + size
                val frames = (end - body) / (2 * channels)
                return Pcm(ShortArray(frames) { bytes.getShort(body + it * 2 * channels) }, rate)
            }
            position = body + size + (size and 1)
        }
        error("$file has no data chunk")
    }

    private class Source(record: AudioRecord, speech: Pcm?) : ShadowAudioRecord.AudioRecordSource {
        private val rate = record.sampleRate
        private val channels = record.channelCount
        private val samples = speech?.let { resample(it, rate) } ?: ShortArray(0)
        private var startNanos = 0L
        private var frame = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (startNanos == 0L) startNanos = System.nanoTime()
            val frames = sizeInBytes / (2 * channels)
            // The device hands audio over as it is captured: wait until these frames "exist".
            val due = startNanos + (frame + frames) * 1_000_000_000L / rate
            val wait = due - System.nanoTime()
            if (wait > 0) {
                if (!isBlocking) return 0
                Thread.sleep(wait / 1_000_000L, (wait % 1_000_000L).toInt())
            }
            var out = offsetInBytes
            repeat(frames) {
                val index = frame + it
                val sample = if (index < samples.size) samples[index.toInt()].toInt() else 0
                for (channel in 0 until channels) {
                    val value = if (channel == 0) sample else sample / 2
                    audioData[out++] = value.toByte()
                    audioData[out++] = (value shr 8).toByte()
                }
            }
            frame += frames
            return frames * 2 * channels
        }

        private fun resample(pcm: Pcm, rate: Int): ShortArray {
            if (pcm.rate == rate) return pcm.samples
            val count = (pcm.samples.size.toLong() * rate / pcm.rate).toInt()
            return ShortArray(count) { i ->
                val at = i.toDouble() * pcm.rate / rate
                val low = at.toInt().coerceAtMost(pcm.samples.size - 1)
                val high = (low + 1).coerceAtMost(pcm.samples.size - 1)
                val fraction = at - low
                (pcm.samples[low] * (1 - fraction) + pcm.samples[high] * fraction).toInt().toShort()
            }
        }
    }
}
