/*
 * Supplies TranscriptDao to Dagger. get resolves the database through dbProvider and passes it to
 * the static transcriptDao, which calls AppModule.transcriptDao and throws through
 * checkNotNullFromProvides if that returns null.
 */
package tech.zenneria.callvault.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import tech.zenneria.callvault.data.db.CallVaultDatabase;
import tech.zenneria.callvault.data.db.dao.TranscriptDao;

/**
 * Hands out the database's TranscriptDao on each get.
 */
public final class AppModule_TranscriptDaoFactory implements Factory<TranscriptDao> {
  private final Provider<CallVaultDatabase> dbProvider;

  private AppModule_TranscriptDaoFactory(Provider<CallVaultDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public TranscriptDao get() {
    return transcriptDao(dbProvider.get());
  }

  public static AppModule_TranscriptDaoFactory create(Provider<CallVaultDatabase> dbProvider) {
    return new AppModule_TranscriptDaoFactory(dbProvider);
  }

  /**
   * Static so that callers holding a database can get the DAO without a factory instance.
   */
  public static TranscriptDao transcriptDao(CallVaultDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.transcriptDao(db));
  }
}
