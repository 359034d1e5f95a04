/*
 * Supplies RecordingDao to Dagger. get resolves the database through dbProvider and passes it to
 * the static recordingDao, which calls AppModule.recordingDao and throws through
 * checkNotNullFromProvides if that returns null.
 */
package tech.zenneria.callvault.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import tech.zenneria.callvault.data.db.CallVaultDatabase;
import tech.zenneria.callvault.data.db.dao.RecordingDao;

/**
 * Hands out the database's RecordingDao on each get.
 */
public final class AppModule_RecordingDaoFactory implements Factory<RecordingDao> {
  private final Provider<CallVaultDatabase> dbProvider;

  private AppModule_RecordingDaoFactory(Provider<CallVaultDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RecordingDao get() {
    return recordingDao(dbProvider.get());
  }

  public static AppModule_RecordingDaoFactory create(Provider<CallVaultDatabase> dbProvider) {
    return new AppModule_RecordingDaoFactory(dbProvider);
  }

  /**
   * Static so that callers holding a database can get the DAO without a factory instance.
   */
  public static RecordingDao recordingDao(CallVaultDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.recordingDao(db));
  }
}
