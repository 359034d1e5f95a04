package tech.zenneria.callvault.capture

import android.media.AudioFormat
import android.media.AudioRecord
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileOutputStream
import java.io.IOException
import kotlin.concurrent.thread

/**
 * One [AudioRecord] pumped into the write end of a pipe as 16-bit little-endian PCM; [readEnd]
 * goes to whoever reads it ([PcmStreamReader]). Shared by the microphone fallback ([MicCapture])
 * and the privileged helper (`shizuku.CaptureUserService`).
 *
 * The pump ends on [close] or when the reader closes its end (the write fails).
 */
internal class AudioPipe private constructor(
    private val record: AudioRecord,
    private val writeEnd: ParcelFileDescriptor,
    val readEnd: ParcelFileDescriptor,
    chunkBytes: Int,
) {
    companion object {
        private const val TAG = "CV.AudioPipe"
        private const val CLOSE_JOIN_MS = 500L

        /** Opens [source]; throws with the reason when it will not open or start. */
        fun open(source: Int, sampleRate: Int, channelCount: Int): AudioPipe {
            val mask = if (channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
            val minBuffer = AudioRecord.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT)
            check(minBuffer > 0) { "source $source refuses ${sampleRate}Hz/${channelCount}ch (min buffer $minBuffer)" }
            // 20 ms chunks; the record's own buffer holds at least half a second.
            val chunkBytes = sampleRate / 50 * 2 * channelCount
            val record = AudioRecord(
                source, sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer, chunkBytes * 25),
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                error("source $source @ ${sampleRate}Hz/${channelCount}ch did not initialise (permission or route refused)")
            }
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                record.release()
                error("source $source @ ${sampleRate}Hz/${channelCount}ch would not start recording")
            }
            val (readEnd, writeEnd) = ParcelFileDescriptor.createPipe()
            return AudioPipe(record, writeEnd, readEnd, chunkBytes)
        }
    }

    @Volatile private var running = true

    private val pump = thread(name = "cv-pump", isDaemon = true) {
        val chunk = ByteArray(chunkBytes)
        try {
            val out = FileOutputStream(writeEnd.fileDescriptor)
            while (running) {
                val read = record.read(chunk, 0, chunk.size)
                if (read < 0) {
                    Log.w(TAG, "AudioRecord.read failed: $read")
                    break
                }
                if (read > 0) out.write(chunk, 0, read)
            }
        } catch (e: IOException) {
            // The reader closed its end.
            Log.i(TAG, "pipe closed by the reader: ${e.message}")
        } finally {
            runCatching { writeEnd.close() }
        }
    }

    /** Stops the pump, then the record; the reader then sees the end of the stream. */
    fun close() {
        running = false
        pump.join(CLOSE_JOIN_MS)
        runCatching { record.stop() }
        record.release()
        runCatching { writeEnd.close() }
    }
}
