/*
 * Assembles TranscriptionWorker objects from two values known only when work runs, the application
 * Context and WorkerParameters, plus five dependencies drawn from providers: RecordingDao,
 * TranscriptDao, WhisperBridge, CaptureController and DetailExtractor. Unlike the other factories
 * it implements no Factory interface, since get() needs those two runtime arguments. The assisted
 * factory wraps it and calls get() once per worker it creates.
 */
package tech.zenneria.callvault.transcribe;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;

import tech.zenneria.callvault.capture.CaptureController;
import tech.zenneria.callvault.data.db.dao.RecordingDao;
import tech.zenneria.callvault.data.db.dao.TranscriptDao;

public final class TranscriptionWorker_Factory {
  private final Provider<RecordingDao> recordingDaoProvider;

  private final Provider<TranscriptDao> transcriptDaoProvider;

  private final Provider<WhisperBridge> bridgeProvider;

  private final Provider<CaptureController> captureControllerProvider;

  private final Provider<DetailExtractor> extractorProvider;

  private TranscriptionWorker_Factory(Provider<RecordingDao> recordingDaoProvider,
      Provider<TranscriptDao> transcriptDaoProvider, Provider<WhisperBridge> bridgeProvider,
      Provider<CaptureController> captureControllerProvider,
      Provider<DetailExtractor> extractorProvider) {
    this.recordingDaoProvider = recordingDaoProvider;
    this.transcriptDaoProvider = transcriptDaoProvider;
    this.bridgeProvider = bridgeProvider;
    this.captureControllerProvider = captureControllerProvider;
    this.extractorProvider = extractorProvider;
  }

  /**
   * Each call resolves all five providers afresh and puts the caller's Context and params first,
   * matching the constructor's parameter order.
   */
  public TranscriptionWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, recordingDaoProvider.get(), transcriptDaoProvider.get(), bridgeProvider.get(), captureControllerProvider.get(), extractorProvider.get());
  }

  public static TranscriptionWorker_Factory create(Provider<RecordingDao> recordingDaoProvider,
      Provider<TranscriptDao> transcriptDaoProvider, Provider<WhisperBridge> bridgeProvider,
      Provider<CaptureController> captureControllerProvider,
      Provider<DetailExtractor> extractorProvider) {
    return new TranscriptionWorker_Factory(recordingDaoProvider, transcriptDaoProvider, bridgeProvider, captureControllerProvider, extractorProvider);
  }

  /**
   * Direct constructor call: the two runtime values lead, and the injected dependencies follow in
   * the same order as the fields.
   */
  public static TranscriptionWorker newInstance(Context appContext, WorkerParameters params,
      RecordingDao recordingDao, TranscriptDao transcriptDao, WhisperBridge bridge,
      CaptureController captureController, DetailExtractor extractor) {
    return new TranscriptionWorker(appContext, params, recordingDao, transcriptDao, bridge, captureController, extractor);
  }
}
