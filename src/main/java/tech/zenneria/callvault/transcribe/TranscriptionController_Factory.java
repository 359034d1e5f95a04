/*
 * Builds TranscriptionController objects from providers for a Context, a RecordingDao, a
 * TranscriptDao and a WhisperBridge. create() stores the four providers. Each get() resolves all
 * of them in that order and forwards them to newInstance, whose argument order must match the
 * controller's constructor.
 */
package tech.zenneria.callvault.transcribe;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.zenneria.callvault.data.db.dao.RecordingDao;
import tech.zenneria.callvault.data.db.dao.TranscriptDao;

public final class TranscriptionController_Factory implements Factory<TranscriptionController> {
  private final Provider<Context> contextProvider;

  private final Provider<RecordingDao> recordingDaoProvider;

  private final Provider<TranscriptDao> transcriptDaoProvider;

  private final Provider<WhisperBridge> bridgeProvider;

  /**
   * Private, so instances come only through create(), which keeps the providers for later get()
   * calls.
   */
  private TranscriptionController_Factory(Provider<Context> contextProvider,
      Provider<RecordingDao> recordingDaoProvider, Provider<TranscriptDao> transcriptDaoProvider,
      Provider<WhisperBridge> bridgeProvider) {
    this.contextProvider = contextProvider;
    this.recordingDaoProvider = recordingDaoProvider;
    this.transcriptDaoProvider = transcriptDaoProvider;
    this.bridgeProvider = bridgeProvider;
  }

  @Override
  public TranscriptionController get() {
    // Nothing is cached here: every call asks each provider again, so repeated calls give a new
    // controller whose dependencies follow each provider's own reuse rules.
    return newInstance(contextProvider.get(), recordingDaoProvider.get(), transcriptDaoProvider.get(), bridgeProvider.get());
  }

  public static TranscriptionController_Factory create(Provider<Context> contextProvider,
      Provider<RecordingDao> recordingDaoProvider, Provider<TranscriptDao> transcriptDaoProvider,
      Provider<WhisperBridge> bridgeProvider) {
    return new TranscriptionController_Factory(contextProvider, recordingDaoProvider, transcriptDaoProvider, bridgeProvider);
  }

  public static TranscriptionController newInstance(Context context, RecordingDao recordingDao,
      TranscriptDao transcriptDao, WhisperBridge bridge) {
    return new TranscriptionController(context, recordingDao, transcriptDao, bridge);
  }
}
