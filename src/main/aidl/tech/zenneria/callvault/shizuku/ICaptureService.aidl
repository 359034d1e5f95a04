package tech.zenneria.callvault.shizuku;

/**
 * The privileged helper that runs as a Shizuku user service (shell or root uid) and opens the
 * call-audio sources an app may not open itself. Each opened source streams 16-bit little-endian
 * PCM into the write end of a pipe; the read end is returned.
 */
interface ICaptureService {
    /** Opens an AudioRecord on [source]; null on refusal, with the reason in getLastError(). */
    ParcelFileDescriptor openSource(int source, int sampleRate, int channelCount);

    /** Stops and releases every source this service has opened. */
    void closeAll();

    /** Why the last openSource refused, or null. */
    String getLastError();
}
