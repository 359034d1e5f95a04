/*
 * Builds a BackupQueue from seven dependencies: an Android Context, DriveAuth, DriveClient, three
 * DAOs and a CoroutineScope. create keeps the providers, and get pulls one value from each and
 * passes them to newInstance, which calls the BackupQueue constructor. Every get call constructs a
 * new BackupQueue, so any sharing of one instance must come from whatever wraps this factory.
 */
package tech.zenneria.callvault.backup;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import tech.zenneria.callvault.data.db.dao.AppStateDao;
import tech.zenneria.callvault.data.db.dao.RecordingDao;
import tech.zenneria.callvault.data.db.dao.SettingsDao;

public final class BackupQueue_Factory implements Factory<BackupQueue> {
  private final Provider<Context> contextProvider;

  private final Provider<DriveAuth> authProvider;

  private final Provider<DriveClient> driveProvider;

  private final Provider<RecordingDao> recordingDaoProvider;

  private final Provider<SettingsDao> settingsDaoProvider;

  private final Provider<AppStateDao> appStateDaoProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  /**
   * Stores the providers only; none is asked for a value until get runs.
   */
  private BackupQueue_Factory(Provider<Context> contextProvider, Provider<DriveAuth> authProvider,
      Provider<DriveClient> driveProvider, Provider<RecordingDao> recordingDaoProvider,
      Provider<SettingsDao> settingsDaoProvider, Provider<AppStateDao> appStateDaoProvider,
      Provider<CoroutineScope> appScopeProvider) {
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
    this.driveProvider = driveProvider;
    this.recordingDaoProvider = recordingDaoProvider;
    this.settingsDaoProvider = settingsDaoProvider;
    this.appStateDaoProvider = appStateDaoProvider;
    this.appScopeProvider = appScopeProvider;
  }

  /**
   * Providers are read left to right in constructor-parameter order. If one throws, no BackupQueue
   * is built and the providers after it are not called.
   */
  @Override
  public BackupQueue get() {
    return newInstance(contextProvider.get(), authProvider.get(), driveProvider.get(), recordingDaoProvider.get(), settingsDaoProvider.get(), appStateDaoProvider.get(), appScopeProvider.get());
  }

  public static BackupQueue_Factory create(Provider<Context> contextProvider,
      Provider<DriveAuth> authProvider, Provider<DriveClient> driveProvider,
      Provider<RecordingDao> recordingDaoProvider, Provider<SettingsDao> settingsDaoProvider,
      Provider<AppStateDao> appStateDaoProvider, Provider<CoroutineScope> appScopeProvider) {
    return new BackupQueue_Factory(contextProvider, authProvider, driveProvider, recordingDaoProvider, settingsDaoProvider, appStateDaoProvider, appScopeProvider);
  }

  /**
   * Builds a BackupQueue from ready-made objects without any factory, passing the arguments to the
   * constructor unchanged.
   */
  public static BackupQueue newInstance(Context context, DriveAuth auth, DriveClient drive,
      RecordingDao recordingDao, SettingsDao settingsDao, AppStateDao appStateDao,
      CoroutineScope appScope) {
    return new BackupQueue(context, auth, drive, recordingDao, settingsDao, appStateDao, appScope);
  }
}
