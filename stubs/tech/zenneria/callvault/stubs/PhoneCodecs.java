/*
 * Stand-in for the phone's Opus encoder and decoder (Android's c2.android.opus.* MediaCodecs),
 * handing on to io.github.jaredmdobson:concentus. Together with ShadowOggMediaMuxer and
 * ShadowOggMediaExtractor (the platform's Ogg muxer and extractor, on org.gagravarr:vorbis-java-core)
 * a recording under Robolectric is a real Ogg Opus file that reads and decodes back.
 *
 * How to install, in a Robolectric test (or the start example):
 *
 *   @Config(shadows = [ShadowOggMediaMuxer::class, ShadowOggMediaExtractor::class])
 *   class SomeTest {
 *       @Before fun codecs() = PhoneCodecs.install()   // Robolectric clears codecs after each test
 *   }
 *
 * Encoder: configure with KEY_SAMPLE_RATE (8/12/16/24/48 kHz), KEY_CHANNEL_COUNT (1 or 2) and
 * KEY_BIT_RATE; queue 16-bit little-endian interleaved PCM; every 20 ms gathered (up to 60 ms per
 * input) comes out as one Opus packet. The output format carries csd-0 (OpusHead), csd-1 (codec
 * delay) and csd-2 (seek pre-roll) as on the phone.
 * Decoder: configure with the extractor's track format; each queued packet comes out as 16-bit
 * PCM in native byte order at the track's sample rate (the pre-skip of csd-0 is dropped), and
 * the output format is audio/raw.
 * A codec is used from the thread that configured it, as every caller in the app does.
 */
package tech.zenneria.callvault.stubs;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class PhoneCodecs {
    private PhoneCodecs() {}

    static final String OPUS = MediaFormat.MIMETYPE_AUDIO_OPUS;
    /** Opus granule positions and pre-skip always count 48 kHz samples. */
    static final int GRANULE_RATE = 48_000;
    /** Seek pre-roll the phone's extractor reports in csd-2: 80 ms. */
    static final long SEEK_PREROLL_NS = 80_000_000L;
    private static final int MAX_PACKET_BYTES = 4_000;
    /** 120 ms at 48 kHz, the longest Opus packet. */
    private static final int MAX_PACKET_SAMPLES = 5_760;

    /** Registers the Opus encoder and decoder with Robolectric's MediaCodec and MediaCodecList. */
    public static void install() {
        ShadowMediaCodec.addEncoder(OPUS, new ShadowMediaCodec.CodecConfig(16_384, 8_192, new Encoder()));
        ShadowMediaCodec.addDecoder(OPUS, new ShadowMediaCodec.CodecConfig(8_192, 32_768, new Decoder()));
        ShadowMediaCodecList.addCodec(info("c2.android.opus.encoder", true));
        ShadowMediaCodecList.addCodec(info("c2.android.opus.decoder", false));
    }

    private static MediaCodecInfo info(String name, boolean encoder) {
        return MediaCodecInfoBuilder.newBuilder()
            .setName(name)
            .setIsEncoder(encoder)
            .setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(OPUS, GRANULE_RATE, 2))
                    .setIsEncoder(encoder)
                    .build())
            .build();
    }

    /** The 19-byte OpusHead of a mono or stereo stream (channel mapping family 0). */
    static byte[] opusHead(int channels, int preSkip48k, int inputRate) {
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        head.put("OpusHead".getBytes(StandardCharsets.US_ASCII));
        head.put((byte) 1).put((byte) channels).putShort((short) preSkip48k).putInt(inputRate);
        head.putShort((short) 0).put((byte) 0);
        return head.array();
    }

    static int preSkipOf(byte[] head) {
        return (head[10] & 0xff) | ((head[11] & 0xff) << 8);
    }

    static ByteBuffer nanos(long ns) {
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(ns);
        b.flip();
        return b;
    }

    private static int validRate(int rate) {
        switch (rate) {
            case 8_000: case 12_000: case 16_000: case 24_000: case 48_000: return rate;
            default: return GRANULE_RATE;
        }
    }

    private static final class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        private static final class State {
            final OpusEncoder opus;
            final int rate;
            final int channels;
            short[] pending = new short[0];
            int pendingCount;

            State(OpusEncoder opus, int rate, int channels) {
                this.opus = opus;
                this.rate = rate;
                this.channels = channels;
            }
        }

        private final ThreadLocal<State> state = new ThreadLocal<>();

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            try {
                OpusEncoder opus = new OpusEncoder(rate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
                if (format.containsKey(MediaFormat.KEY_BIT_RATE)) opus.setBitrate(format.getInteger(MediaFormat.KEY_BIT_RATE));
                int preSkip = opus.getLookahead() * (GRANULE_RATE / rate);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead(channels, preSkip, rate)));
                format.setByteBuffer("csd-1", nanos(preSkip * 1_000_000_000L / GRANULE_RATE));
                format.setByteBuffer("csd-2", nanos(SEEK_PREROLL_NS));
                state.set(new State(opus, rate, channels));
            } catch (OpusException e) {
                throw new IllegalArgumentException("Opus encoder refused " + rate + " Hz x" + channels + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            State s = state.get();
            if (s == null) throw new IllegalStateException("Opus encoder used off the thread that configured it");
            ByteBuffer pcm = in.slice().order(ByteOrder.LITTLE_ENDIAN);
            int incoming = pcm.remaining() / 2;
            if (s.pending.length < s.pendingCount + incoming) {
                short[] grown = new short[s.pendingCount + incoming];
                System.arraycopy(s.pending, 0, grown, 0, s.pendingCount);
                s.pending = grown;
            }
            for (int i = 0; i < incoming; i++) s.pending[s.pendingCount++] = pcm.getShort();
            int frame = s.rate / 50;
            // One packet per input: 20, 40 or 60 ms, whatever whole frames have gathered.
            int frames = Math.min(s.pendingCount / (frame * s.channels), 3);
            if (frames == 0) return;
            int used = frames * frame * s.channels;
            byte[] packet = new byte[MAX_PACKET_BYTES];
            try {
                int size = s.opus.encode(s.pending, 0, frames * frame, packet, 0, packet.length);
                out.put(packet, 0, size);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus encode failed: " + e.getMessage(), e);
            }
            System.arraycopy(s.pending, used, s.pending, 0, s.pendingCount - used);
            s.pendingCount -= used;
        }
    }

    private static final class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        private static final class State {
            final OpusDecoder opus;
            final int channels;
            int skip;

            State(OpusDecoder opus, int channels, int skip) {
                this.opus = opus;
                this.channels = channels;
                this.skip = skip;
            }
        }

        private final ThreadLocal<State> state = new ThreadLocal<>();

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int rate = validRate(format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : GRANULE_RATE);
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? Math.min(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), 2) : 2;
            int preSkip = 0;
            ByteBuffer csd0 = format.containsKey("csd-0") ? format.getByteBuffer("csd-0") : null;
            if (csd0 != null && csd0.remaining() >= 19) {
                byte[] head = new byte[19];
                csd0.duplicate().get(head);
                preSkip = preSkipOf(head);
            }
            try {
                State s = new State(new OpusDecoder(rate, channels), channels, preSkip * rate / GRANULE_RATE * channels);
                state.set(s);
            } catch (OpusException e) {
                throw new IllegalArgumentException("Opus decoder refused " + rate + " Hz x" + channels, e);
            }
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, rate);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            State s = state.get();
            if (s == null) throw new IllegalStateException("Opus decoder used off the thread that configured it");
            if (!in.hasRemaining()) return;
            byte[] packet = new byte[in.remaining()];
            in.get(packet);
            short[] pcm = new short[MAX_PACKET_SAMPLES * s.channels];
            int samples;
            try {
                samples = s.opus.decode(packet, 0, packet.length, pcm, 0, MAX_PACKET_SAMPLES, false);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus decode failed: " + e.getMessage(), e);
            }
            int total = samples * s.channels;
            int start = Math.min(s.skip, total);
            s.skip -= start;
            out.order(ByteOrder.nativeOrder());
            for (int i = start; i < total; i++) out.putShort(pcm[i]);
        }
    }
}
