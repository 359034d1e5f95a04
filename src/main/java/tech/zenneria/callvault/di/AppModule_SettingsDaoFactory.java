/*
 * Supplies SettingsDao to Dagger. get resolves the database through dbProvider and passes it to
 * the static settingsDao, which calls AppModule.settingsDao and throws through
 * checkNotNullFromProvides on a null result.
 */
package tech.zenneria.callvault.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import tech.zenneria.callvault.data.db.CallVaultDatabase;
import tech.zenneria.callvault.data.db.dao.SettingsDao;

/**
 * Hands out the database's SettingsDao on each get.
 */
public final class AppModule_SettingsDaoFactory implements Factory<SettingsDao> {
  private final Provider<CallVaultDatabase> dbProvider;

  private AppModule_SettingsDaoFactory(Provider<CallVaultDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SettingsDao get() {
    return settingsDao(dbProvider.get());
  }

  public static AppModule_SettingsDaoFactory create(Provider<CallVaultDatabase> dbProvider) {
    return new AppModule_SettingsDaoFactory(dbProvider);
  }

  /**
   * Static so that callers holding a database can get the DAO without a factory instance.
   */
  public static SettingsDao settingsDao(CallVaultDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.settingsDao(db));
  }
}
