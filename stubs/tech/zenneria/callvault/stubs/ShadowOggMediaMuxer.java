/*
 * Stand-in for the phone's Ogg muxer (MediaMuxer with MUXER_OUTPUT_OGG), which Robolectric's own
 * ShadowMediaMuxer replaces with raw sample bytes. This shadow writes a real Ogg Opus stream with
 * org.gagravarr:vorbis-java-core: the track format's csd-0 (OpusHead) on the first page, an
 * OpusTags page, then the packets with 48 kHz granule positions. Pages reach the file as they
 * fill, so a muxer that is never stopped still leaves a readable file. Install it as
 * PhoneCodecs.java says.
 */
package tech.zenneria.callvault.stubs;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import dalvik.system.CloseGuard;
import io.github.jaredmdobson.concentus.OpusPacketInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketWriter;
import org.gagravarr.opus.OpusTags;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMuxer.class)
public class ShadowOggMediaMuxer {
    private static final Map<Long, Writer> writers = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong(1);
    /** Pages are flushed once this much packet data waits. */
    private static final int PAGE_BYTES = 4_096;

    @RealObject private MediaMuxer realMuxer;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        if (path == null) throw new IllegalArgumentException("path must not be null");
        // The platform MediaMuxer also accepts MPEG-4, WebM, 3GPP and HEIF output; this stub
        // refuses every format but Ogg.
        if (format != MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG) {
            throw new IllegalArgumentException("only MUXER_OUTPUT_OGG is stood in for, not format " + format);
        }
        long handle = handles.getAndIncrement();
        writers.put(handle, new Writer(new File(path)));
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mCloseGuard", CloseGuard.get());
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mLastTrackIndex", -1);
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mNativeObject", handle);
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mState", 0); // MUXER_STATE_INITIALIZED
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        return writer(handle).addTrack(keys, values);
    }

    @Implementation
    protected static void nativeStart(long handle) {
        writer(handle).start();
    }

    @Implementation
    protected static void nativeWriteSampleData(
            long handle, int track, ByteBuffer data, int offset, int size, long presentationTimeUs, int flags) {
        // The presentation time and flags are ignored. Granule positions come only from each
        // packet's decoded sample count, added to the pre-skip. The platform muxer is handed each
        // sample's time to place it, so gaps or odd timestamps that would show on a device leave
        // no trace here.
        writer(handle).write(data, offset, size);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        writer(handle).close();
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        Writer w = writers.remove(handle);
        if (w != null) w.close();
    }

    private static Writer writer(long handle) {
        Writer w = writers.get(handle);
        if (w == null) throw new IllegalStateException("Muxer has been released!");
        return w;
    }

    private static final class Writer {
        private final File file;
        private byte[] head;
        private FileOutputStream out;
        private OggFile ogg;
        private OggPacketWriter packets;
        private long granule;
        private boolean closed;

        Writer(File file) throws IOException {
            this.file = file;
            // The platform muxer truncates its file on creation.
            new FileOutputStream(file).close();
        }

        int addTrack(String[] keys, Object[] values) {
            if (head != null) throw new IllegalStateException("an Ogg file holds one track here");
            String mime = null;
            ByteBuffer csd0 = null;
            for (int i = 0; i < keys.length; i++) {
                if (MediaFormat.KEY_MIME.equals(keys[i])) mime = (String) values[i];
                if ("csd-0".equals(keys[i])) csd0 = (ByteBuffer) values[i];
            }
            if (!PhoneCodecs.OPUS.equals(mime) || csd0 == null) {
                throw new IllegalArgumentException("Ogg track needs audio/opus with its OpusHead in csd-0, got " + mime);
            }
            head = new byte[csd0.remaining()];
            csd0.duplicate().get(head);
            return 0;
        }

        void start() {
            try {
                out = new FileOutputStream(file);
                ogg = new OggFile(out);
                packets = ogg.getPacketWriter();
                packets.bufferPacket(new OggPacket(head), true);
                packets.bufferPacket(new OpusTags().write(), true);
                granule = PhoneCodecs.preSkipOf(head);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void write(ByteBuffer data, int offset, int size) {
            byte[] packet = new byte[size];
            ByteBuffer view = data.duplicate();
            view.limit(offset + size).position(offset);
            view.get(packet);
            granule += OpusPacketInfo.getNumSamples(packet, 0, size, PhoneCodecs.GRANULE_RATE);
            try {
                packets.bufferPacket(new OggPacket(packet), granule);
                if (packets.getSizePendingFlush() > PAGE_BYTES) packets.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void close() {
            if (closed) return;
            closed = true;
            try {
                if (packets != null) packets.close();
                if (ogg != null) ogg.close();
                if (out != null) out.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
