/*
 * Supplies AppStateDao to Dagger. get takes the database from dbProvider each time and passes it
 * to the static appStateDao. That method calls AppModule and, through checkNotNullFromProvides,
 * throws if AppModule returns null.
 */
package tech.zenneria.callvault.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import tech.zenneria.callvault.data.db.CallVaultDatabase;
import tech.zenneria.callvault.data.db.dao.AppStateDao;

/**
 * Hands out the database's AppStateDao on each get.
 */
public final class AppModule_AppStateDaoFactory implements Factory<AppStateDao> {
  private final Provider<CallVaultDatabase> dbProvider;

  private AppModule_AppStateDaoFactory(Provider<CallVaultDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public AppStateDao get() {
    return appStateDao(dbProvider.get());
  }

  public static AppModule_AppStateDaoFactory create(Provider<CallVaultDatabase> dbProvider) {
    return new AppModule_AppStateDaoFactory(dbProvider);
  }

  /**
   * Static so that generated code can call it directly with a database it already holds, without
   * building a factory.
   */
  public static AppStateDao appStateDao(CallVaultDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.appStateDao(db));
  }
}
