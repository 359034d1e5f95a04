/*
 * Fills the dependency fields of a CallVaultApp after the object already exists. A caller gets an
 * injector from create, passing one provider per field. injectMembers then asks each provider for
 * a value in a fixed order and hands it to a matching static setter that writes the field
 * directly. The static setters can also be called on their own to set a single field.
 */
package tech.zenneria.callvault;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import tech.zenneria.callvault.backup.BackupQueue;
import tech.zenneria.callvault.data.db.dao.AppStateDao;
import tech.zenneria.callvault.data.db.dao.SettingsDao;
import tech.zenneria.callvault.finalise.OrphanRecovery;
import tech.zenneria.callvault.finalise.RecordingImporter;
import tech.zenneria.callvault.finalise.RetentionSweeper;
import tech.zenneria.callvault.service.ArmingNotifier;
import tech.zenneria.callvault.shizuku.ShizukuManager;
import tech.zenneria.callvault.transcribe.TranscriptionController;
import tech.zenneria.callvault.ui.directory.DirectoryController;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CallVaultApp_MembersInjector implements MembersInjector<CallVaultApp> {
  // Each field holds one provider, fixed at construction. No value is fetched until injectMembers
  // runs, so building the injector creates none of the dependencies.
  private final Provider<ShizukuManager> shizukuManagerProvider;

  private final Provider<ArmingNotifier> armingNotifierProvider;

  private final Provider<OrphanRecovery> orphanRecoveryProvider;

  private final Provider<RecordingImporter> recordingImporterProvider;

  private final Provider<RetentionSweeper> retentionSweeperProvider;

  private final Provider<BackupQueue> backupQueueProvider;

  private final Provider<DirectoryController> directoryControllerProvider;

  private final Provider<AppStateDao> appStateDaoProvider;

  private final Provider<SettingsDao> settingsDaoProvider;

  private final Provider<TranscriptionController> transcriptionControllerProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  // Private, so instances come only from create. It stores the twelve providers as given, with no
  // null checks.
  private CallVaultApp_MembersInjector(Provider<ShizukuManager> shizukuManagerProvider,
      Provider<ArmingNotifier> armingNotifierProvider,
      Provider<OrphanRecovery> orphanRecoveryProvider,
      Provider<RecordingImporter> recordingImporterProvider,
      Provider<RetentionSweeper> retentionSweeperProvider,
      Provider<BackupQueue> backupQueueProvider,
      Provider<DirectoryController> directoryControllerProvider,
      Provider<AppStateDao> appStateDaoProvider, Provider<SettingsDao> settingsDaoProvider,
      Provider<TranscriptionController> transcriptionControllerProvider,
      Provider<CoroutineScope> appScopeProvider, Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.shizukuManagerProvider = shizukuManagerProvider;
    this.armingNotifierProvider = armingNotifierProvider;
    this.orphanRecoveryProvider = orphanRecoveryProvider;
    this.recordingImporterProvider = recordingImporterProvider;
    this.retentionSweeperProvider = retentionSweeperProvider;
    this.backupQueueProvider = backupQueueProvider;
    this.directoryControllerProvider = directoryControllerProvider;
    this.appStateDaoProvider = appStateDaoProvider;
    this.settingsDaoProvider = settingsDaoProvider;
    this.transcriptionControllerProvider = transcriptionControllerProvider;
    this.appScopeProvider = appScopeProvider;
    this.workerFactoryProvider = workerFactoryProvider;
  }

  // Fields are set in the order listed, and each get call finishes before its assignment. If a
  // provider throws, the fields before it stay set and the later ones keep their old values. A
  // null instance fails with a NullPointerException inside injectShizukuManager, after the first
  // provider's get has already run.
  @Override
  public void injectMembers(CallVaultApp instance) {
    injectShizukuManager(instance, shizukuManagerProvider.get());
    injectArmingNotifier(instance, armingNotifierProvider.get());
    injectOrphanRecovery(instance, orphanRecoveryProvider.get());
    injectRecordingImporter(instance, recordingImporterProvider.get());
    injectRetentionSweeper(instance, retentionSweeperProvider.get());
    injectBackupQueue(instance, backupQueueProvider.get());
    injectDirectoryController(instance, directoryControllerProvider.get());
    injectAppStateDao(instance, appStateDaoProvider.get());
    injectSettingsDao(instance, settingsDaoProvider.get());
    injectTranscriptionController(instance, transcriptionControllerProvider.get());
    injectAppScope(instance, appScopeProvider.get());
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  // Static factory that passes the twelve providers straight to the private constructor in the
  // same order. Each call returns a new injector.
  public static MembersInjector<CallVaultApp> create(
      Provider<ShizukuManager> shizukuManagerProvider,
      Provider<ArmingNotifier> armingNotifierProvider,
      Provider<OrphanRecovery> orphanRecoveryProvider,
      Provider<RecordingImporter> recordingImporterProvider,
      Provider<RetentionSweeper> retentionSweeperProvider,
      Provider<BackupQueue> backupQueueProvider,
      Provider<DirectoryController> directoryControllerProvider,
      Provider<AppStateDao> appStateDaoProvider, Provider<SettingsDao> settingsDaoProvider,
      Provider<TranscriptionController> transcriptionControllerProvider,
      Provider<CoroutineScope> appScopeProvider, Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new CallVaultApp_MembersInjector(shizukuManagerProvider, armingNotifierProvider, orphanRecoveryProvider, recordingImporterProvider, retentionSweeperProvider, backupQueueProvider, directoryControllerProvider, appStateDaoProvider, settingsDaoProvider, transcriptionControllerProvider, appScopeProvider, workerFactoryProvider);
  }

  // Each static setter writes straight into a field of CallVaultApp, so that field must be visible
  // from this package. The setter replaces any value already there and does not check for null.
  public static void injectShizukuManager(CallVaultApp instance, ShizukuManager shizukuManager) {
    instance.shizukuManager = shizukuManager;
  }

  public static void injectArmingNotifier(CallVaultApp instance, ArmingNotifier armingNotifier) {
    instance.armingNotifier = armingNotifier;
  }

  public static void injectOrphanRecovery(CallVaultApp instance, OrphanRecovery orphanRecovery) {
    instance.orphanRecovery = orphanRecovery;
  }

  public static void injectRecordingImporter(CallVaultApp instance,
      RecordingImporter recordingImporter) {
    instance.recordingImporter = recordingImporter;
  }

  public static void injectRetentionSweeper(CallVaultApp instance,
      RetentionSweeper retentionSweeper) {
    instance.retentionSweeper = retentionSweeper;
  }

  public static void injectBackupQueue(CallVaultApp instance, BackupQueue backupQueue) {
    instance.backupQueue = backupQueue;
  }

  public static void injectDirectoryController(CallVaultApp instance,
      DirectoryController directoryController) {
    instance.directoryController = directoryController;
  }

  public static void injectAppStateDao(CallVaultApp instance, AppStateDao appStateDao) {
    instance.appStateDao = appStateDao;
  }

  public static void injectSettingsDao(CallVaultApp instance, SettingsDao settingsDao) {
    instance.settingsDao = settingsDao;
  }

  public static void injectTranscriptionController(CallVaultApp instance,
      TranscriptionController transcriptionController) {
    instance.transcriptionController = transcriptionController;
  }

  // The setters are independent: calling only this one leaves the other eleven fields untouched.
  public static void injectAppScope(CallVaultApp instance, CoroutineScope appScope) {
    instance.appScope = appScope;
  }

  // This is the last field injectMembers sets, so a failure in any earlier provider leaves the
  // worker factory unassigned.
  public static void injectWorkerFactory(CallVaultApp instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }
}
