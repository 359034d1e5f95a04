/*
 * Supplies DirectoryDao to Dagger. get resolves the database through dbProvider and passes it to
 * the static directoryDao, which calls AppModule.directoryDao and throws through
 * checkNotNullFromProvides if that returns null.
 */
package tech.zenneria.callvault.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import tech.zenneria.callvault.data.db.CallVaultDatabase;
import tech.zenneria.callvault.data.db.dao.DirectoryDao;

/**
 * Hands out the database's DirectoryDao on each get.
 */
public final class AppModule_DirectoryDaoFactory implements Factory<DirectoryDao> {
  private final Provider<CallVaultDatabase> dbProvider;

  private AppModule_DirectoryDaoFactory(Provider<CallVaultDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public DirectoryDao get() {
    return directoryDao(dbProvider.get());
  }

  public static AppModule_DirectoryDaoFactory create(Provider<CallVaultDatabase> dbProvider) {
    return new AppModule_DirectoryDaoFactory(dbProvider);
  }

  /**
   * Static so that callers holding a database can get the DAO without a factory instance.
   */
  public static DirectoryDao directoryDao(CallVaultDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.directoryDao(db));
  }
}
