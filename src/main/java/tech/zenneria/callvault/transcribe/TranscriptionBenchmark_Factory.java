/*
 * Builds TranscriptionBenchmark objects from four providers: an Android Context, a WhisperBridge,
 * a RecordingDao and a CoroutineDispatcher. create() captures the providers once. Every later
 * get() resolves all four in that fixed order and passes the results by position to newInstance,
 * which calls the constructor.
 */
package tech.zenneria.callvault.transcribe;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

import tech.zenneria.callvault.data.db.dao.RecordingDao;

public final class TranscriptionBenchmark_Factory implements Factory<TranscriptionBenchmark> {
  private final Provider<Context> contextProvider;

  private final Provider<WhisperBridge> bridgeProvider;

  private final Provider<RecordingDao> recordingDaoProvider;

  /**
   * Dispatcher the benchmark receives under the name io.
   */
  private final Provider<CoroutineDispatcher> ioProvider;

  private TranscriptionBenchmark_Factory(Provider<Context> contextProvider,
      Provider<WhisperBridge> bridgeProvider, Provider<RecordingDao> recordingDaoProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.contextProvider = contextProvider;
    this.bridgeProvider = bridgeProvider;
    this.recordingDaoProvider = recordingDaoProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public TranscriptionBenchmark get() {
    // All four providers are resolved left to right on each call, so a scoped binding yields the
    // same object every time while an unscoped one yields a fresh one.
    return newInstance(contextProvider.get(), bridgeProvider.get(), recordingDaoProvider.get(), ioProvider.get());
  }

  public static TranscriptionBenchmark_Factory create(Provider<Context> contextProvider,
      Provider<WhisperBridge> bridgeProvider, Provider<RecordingDao> recordingDaoProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new TranscriptionBenchmark_Factory(contextProvider, bridgeProvider, recordingDaoProvider, ioProvider);
  }

  public static TranscriptionBenchmark newInstance(Context context, WhisperBridge bridge,
      RecordingDao recordingDao, CoroutineDispatcher io) {
    return new TranscriptionBenchmark(context, bridge, recordingDao, io);
  }
}
