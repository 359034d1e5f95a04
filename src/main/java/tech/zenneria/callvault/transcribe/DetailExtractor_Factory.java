/*
 * Supplies DetailExtractor objects wired to a TranscriptDao: create() keeps the DAO provider, and
 * each get() resolves it and passes the DAO to newInstance, which calls the constructor directly.
 */
package tech.zenneria.callvault.transcribe;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.zenneria.callvault.data.db.dao.TranscriptDao;

public final class DetailExtractor_Factory implements Factory<DetailExtractor> {
  private final Provider<TranscriptDao> transcriptDaoProvider;

  private DetailExtractor_Factory(Provider<TranscriptDao> transcriptDaoProvider) {
    this.transcriptDaoProvider = transcriptDaoProvider;
  }

  @Override
  public DetailExtractor get() {
    return newInstance(transcriptDaoProvider.get());
  }

  public static DetailExtractor_Factory create(Provider<TranscriptDao> transcriptDaoProvider) {
    return new DetailExtractor_Factory(transcriptDaoProvider);
  }

  /**
   * Static path that needs no provider, so a caller already holding a TranscriptDao can build an
   * extractor from it.
   */
  public static DetailExtractor newInstance(TranscriptDao transcriptDao) {
    return new DetailExtractor(transcriptDao);
  }
}
