/*
 * Stand-in for the phone's Ogg extractor (MediaExtractor on an .ogg file), which Robolectric's own
 * ShadowMediaExtractor only serves for tracks registered in advance. This shadow reads a real Ogg
 * Opus file with org.gagravarr:vorbis-java-core and reports one audio/opus track with its sample
 * rate (the OpusHead input rate), channel count, duration (from the last granule less pre-skip)
 * and csd-0/1/2, then hands out its packets with their times. A file cut off mid-page reads up to
 * its last whole page. Install it as PhoneCodecs.java says.
 */
package tech.zenneria.callvault.stubs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import io.github.jaredmdobson.concentus.OpusPacketInfo;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketReader;
import org.gagravarr.opus.OpusInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowOggMediaExtractor {
    private MediaFormat format;
    private final List<byte[]> packets = new ArrayList<>();
    private final List<Long> timesUs = new ArrayList<>();
    private boolean selected;
    private int position;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        // Unlike the platform MediaExtractor, whose path may also be an http or https URL, this
        // stub always opens the path as a local file.
        load(new File(path));
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        load(new File(path));
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        // Only a null-scheme or file: URI with a path is read here; the platform MediaExtractor
        // also opens content: and network URIs through the context and headers.
        if (uri.getPath() == null || (uri.getScheme() != null && !"file".equals(uri.getScheme()))) {
            throw new IOException("only file paths are stood in for: " + uri);
        }
        load(new File(uri.getPath()));
    }

    private void load(File file) throws IOException {
        packets.clear();
        timesUs.clear();
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            OggPacketReader reader = new OggFile(in).getPacketReader();
            OggPacket first = reader.getNextPacket();
            if (first == null || !startsWith(first.getData(), "OpusHead")) {
                throw new IOException("Failed to instantiate extractor: " + file.getName() + " is not Ogg Opus");
            }
            byte[] head = first.getData();
            OpusInfo info = new OpusInfo(first);
            int sid = first.getSid();
            int preSkip = PhoneCodecs.preSkipOf(head);
            long samples = 0;
            long lastGranule = -1;
            int maxSize = 0;
            boolean tagsSeen = false;
            while (true) {
                OggPacket packet;
                try {
                    packet = reader.getNextPacketWithSid(sid);
                } catch (IOException truncated) {
                    break;
                }
                if (packet == null) break;
                byte[] data = packet.getData();
                if (!tagsSeen) {
                    tagsSeen = true;
                    if (startsWith(data, "OpusTags")) continue;
                }
                if (data.length == 0) continue;
                int count = OpusPacketInfo.getNumSamples(data, 0, data.length, PhoneCodecs.GRANULE_RATE);
                if (count <= 0) continue;
                timesUs.add(Math.max(0, samples - preSkip) * 1_000_000L / PhoneCodecs.GRANULE_RATE);
                packets.add(data);
                samples += count;
                maxSize = Math.max(maxSize, data.length);
                if (packet.getGranulePosition() > 0) lastGranule = packet.getGranulePosition();
            }
            long end = lastGranule > 0 ? Math.min(lastGranule, samples) : samples;
            int rate = (int) info.getRate();
            format = MediaFormat.createAudioFormat(
                PhoneCodecs.OPUS, rate > 0 ? rate : PhoneCodecs.GRANULE_RATE, info.getNumChannels());
            format.setLong(MediaFormat.KEY_DURATION, Math.max(0, end - preSkip) * 1_000_000L / PhoneCodecs.GRANULE_RATE);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(head));
            format.setByteBuffer("csd-1", PhoneCodecs.nanos(preSkip * 1_000_000_000L / PhoneCodecs.GRANULE_RATE));
            format.setByteBuffer("csd-2", PhoneCodecs.nanos(PhoneCodecs.SEEK_PREROLL_NS));
        }
        selected = false;
        position = 0;
    }

    private static boolean startsWith(byte[] data, String magic) {
        byte[] m = magic.getBytes(StandardCharsets.US_ASCII);
        if (data.length < m.length) return false;
        for (int i = 0; i < m.length; i++) if (data[i] != m[i]) return false;
        return true;
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        checkTrack(index);
        return new MediaFormat(format);
    }

    @Implementation
    protected void selectTrack(int index) {
        checkTrack(index);
        selected = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        checkTrack(index);
        selected = false;
    }

    private void checkTrack(int index) {
        if (format == null || index != 0) throw new IllegalArgumentException("no track " + index);
    }

    private boolean hasSample() {
        return selected && position < packets.size();
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!hasSample()) return -1;
        byte[] data = packets.get(position);
        if (buffer.capacity() - offset < data.length) {
            throw new IllegalArgumentException("buffer too small for a " + data.length + "-byte sample");
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.limit(offset + data.length);
        buffer.position(offset);
        return data.length;
    }

    @Implementation
    protected long getSampleTime() {
        return hasSample() ? timesUs.get(position) : -1;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return hasSample() ? 0 : -1;
    }

    @Implementation
    protected long getSampleSize() {
        return hasSample() ? packets.get(position).length : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return hasSample() ? MediaExtractor.SAMPLE_FLAG_SYNC : -1;
    }

    @Implementation
    protected boolean advance() {
        if (!hasSample()) return false;
        position++;
        return hasSample();
    }

    /** Every Opus packet is a sync sample: goes to the last packet starting at or before the time. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The seek mode argument is ignored, so every seek acts as SEEK_TO_PREVIOUS_SYNC. The
        // platform MediaExtractor honours SEEK_TO_NEXT_SYNC and SEEK_TO_CLOSEST_SYNC, moving to a
        // later sample when asked. For example, a seek to 30 ms among packets starting at 0, 20
        // and 40 ms lands on the 20 ms packet for any mode.
        int target = 0;
        for (int i = 0; i < timesUs.size(); i++) {
            if (timesUs.get(i) <= timeUs) target = i;
            else break;
        }
        position = target;
    }

    @Implementation
    protected void release() {
        format = null;
        packets.clear();
        timesUs.clear();
        selected = false;
    }
}
