/*
 * Fills seventeen fields of an already constructed MainActivity, taking each value from its own
 * Provider. create stores the providers, and they are never replaced afterwards. injectMembers
 * asks each provider for a value and hands it to a matching static setter, which writes straight
 * into the activity's field. The setters assign those fields directly from this package, so the
 * MainActivity fields cannot be private. Until injectMembers runs, the fields keep whatever
 * MainActivity gave them at construction.
 */
package tech.zenneria.callvault;

import dagger.MembersInjector;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import tech.zenneria.callvault.backup.BackupQueue;
import tech.zenneria.callvault.backup.DriveAuth;
import tech.zenneria.callvault.capture.CaptureController;
import tech.zenneria.callvault.capture.MicProbe;
import tech.zenneria.callvault.data.db.dao.SettingsDao;
import tech.zenneria.callvault.diagnostics.DiagnosticsReport;
import tech.zenneria.callvault.finalise.RecordingDeleter;
import tech.zenneria.callvault.player.PlayerController;
import tech.zenneria.callvault.shizuku.ShizukuManager;
import tech.zenneria.callvault.transcribe.TranscriptionBenchmark;
import tech.zenneria.callvault.transcribe.TranscriptionController;
import tech.zenneria.callvault.ui.calls.CallsMonitor;
import tech.zenneria.callvault.ui.directory.DirectoryController;
import tech.zenneria.callvault.ui.health.HealthMonitor;
import tech.zenneria.callvault.ui.labelling.LabellingController;
import tech.zenneria.callvault.ui.search.SearchController;

/**
 * The constructor is private, so the only way to get an instance is through create; the stored
 * providers are its only state.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are asked for a value on every injectMembers call, not once here. Injecting two
   * activities therefore calls each provider twice, and the provider decides whether both get the
   * same object.
   */
  private final Provider<ShizukuManager> shizukuManagerProvider;

  private final Provider<HealthMonitor> healthMonitorProvider;

  private final Provider<CallsMonitor> callsMonitorProvider;

  private final Provider<CaptureController> captureControllerProvider;

  private final Provider<PlayerController> playerControllerProvider;

  private final Provider<SearchController> searchControllerProvider;

  private final Provider<DirectoryController> directoryControllerProvider;

  private final Provider<SettingsDao> settingsDaoProvider;

  private final Provider<LabellingController> labellingControllerProvider;

  private final Provider<DriveAuth> driveAuthProvider;

  private final Provider<BackupQueue> backupQueueProvider;

  private final Provider<RecordingDeleter> recordingDeleterProvider;

  private final Provider<DiagnosticsReport> diagnosticsReportProvider;

  private final Provider<MicProbe> micProbeProvider;

  private final Provider<TranscriptionBenchmark> transcriptionBenchmarkProvider;

  private final Provider<TranscriptionController> transcriptionControllerProvider;

  /**
   * Unlike the other providers, this one hands over a kotlinx.coroutines CoroutineScope.
   * Coroutines the activity launches in appScope are bound to that scope's job rather than to the
   * activity object.
   */
  private final Provider<CoroutineScope> appScopeProvider;

  /**
   * Only stores references and calls no provider. A null provider is not noticed here; it shows up
   * later as a NullPointerException when injectMembers calls get on it.
   */
  private MainActivity_MembersInjector(Provider<ShizukuManager> shizukuManagerProvider,
      Provider<HealthMonitor> healthMonitorProvider, Provider<CallsMonitor> callsMonitorProvider,
      Provider<CaptureController> captureControllerProvider,
      Provider<PlayerController> playerControllerProvider,
      Provider<SearchController> searchControllerProvider,
      Provider<DirectoryController> directoryControllerProvider,
      Provider<SettingsDao> settingsDaoProvider,
      Provider<LabellingController> labellingControllerProvider,
      Provider<DriveAuth> driveAuthProvider, Provider<BackupQueue> backupQueueProvider,
      Provider<RecordingDeleter> recordingDeleterProvider,
      Provider<DiagnosticsReport> diagnosticsReportProvider, Provider<MicProbe> micProbeProvider,
      Provider<TranscriptionBenchmark> transcriptionBenchmarkProvider,
      Provider<TranscriptionController> transcriptionControllerProvider,
      Provider<CoroutineScope> appScopeProvider) {
    this.shizukuManagerProvider = shizukuManagerProvider;
    this.healthMonitorProvider = healthMonitorProvider;
    this.callsMonitorProvider = callsMonitorProvider;
    this.captureControllerProvider = captureControllerProvider;
    this.playerControllerProvider = playerControllerProvider;
    this.searchControllerProvider = searchControllerProvider;
    this.directoryControllerProvider = directoryControllerProvider;
    this.settingsDaoProvider = settingsDaoProvider;
    this.labellingControllerProvider = labellingControllerProvider;
    this.driveAuthProvider = driveAuthProvider;
    this.backupQueueProvider = backupQueueProvider;
    this.recordingDeleterProvider = recordingDeleterProvider;
    this.diagnosticsReportProvider = diagnosticsReportProvider;
    this.micProbeProvider = micProbeProvider;
    this.transcriptionBenchmarkProvider = transcriptionBenchmarkProvider;
    this.transcriptionControllerProvider = transcriptionControllerProvider;
    this.appScopeProvider = appScopeProvider;
  }

  /**
   * Each provider's get is called and its result passed to the matching setter, one field at a
   * time in the order below. If any get throws, the fields before it are already set and the ones
   * after it are left untouched, so the activity ends up partly injected.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectShizukuManager(instance, shizukuManagerProvider.get());
    injectHealthMonitor(instance, healthMonitorProvider.get());
    injectCallsMonitor(instance, callsMonitorProvider.get());
    injectCaptureController(instance, captureControllerProvider.get());
    injectPlayerController(instance, playerControllerProvider.get());
    injectSearchController(instance, searchControllerProvider.get());
    injectDirectoryController(instance, directoryControllerProvider.get());
    injectSettingsDao(instance, settingsDaoProvider.get());
    injectLabellingController(instance, labellingControllerProvider.get());
    injectDriveAuth(instance, driveAuthProvider.get());
    injectBackupQueue(instance, backupQueueProvider.get());
    injectRecordingDeleter(instance, recordingDeleterProvider.get());
    injectDiagnosticsReport(instance, diagnosticsReportProvider.get());
    injectMicProbe(instance, micProbeProvider.get());
    injectTranscriptionBenchmark(instance, transcriptionBenchmarkProvider.get());
    injectTranscriptionController(instance, transcriptionControllerProvider.get());
    // appScope is set last. Nothing in this method reads the fields it sets, so the order only
    // matters when a provider fails partway through.
    injectAppScope(instance, appScopeProvider.get());
  }

  /**
   * Takes the same seventeen providers, in the same order, as the private constructor and forwards
   * them unchanged.
   */
  public static MembersInjector<MainActivity> create(
      Provider<ShizukuManager> shizukuManagerProvider,
      Provider<HealthMonitor> healthMonitorProvider, Provider<CallsMonitor> callsMonitorProvider,
      Provider<CaptureController> captureControllerProvider,
      Provider<PlayerController> playerControllerProvider,
      Provider<SearchController> searchControllerProvider,
      Provider<DirectoryController> directoryControllerProvider,
      Provider<SettingsDao> settingsDaoProvider,
      Provider<LabellingController> labellingControllerProvider,
      Provider<DriveAuth> driveAuthProvider, Provider<BackupQueue> backupQueueProvider,
      Provider<RecordingDeleter> recordingDeleterProvider,
      Provider<DiagnosticsReport> diagnosticsReportProvider, Provider<MicProbe> micProbeProvider,
      Provider<TranscriptionBenchmark> transcriptionBenchmarkProvider,
      Provider<TranscriptionController> transcriptionControllerProvider,
      Provider<CoroutineScope> appScopeProvider) {
    // Builds a fresh injector on every call; nothing is cached here.
    return new MainActivity_MembersInjector(shizukuManagerProvider, healthMonitorProvider, callsMonitorProvider, captureControllerProvider, playerControllerProvider, searchControllerProvider, directoryControllerProvider, settingsDaoProvider, labellingControllerProvider, driveAuthProvider, backupQueueProvider, recordingDeleterProvider, diagnosticsReportProvider, micProbeProvider, transcriptionBenchmarkProvider, transcriptionControllerProvider, appScopeProvider);
  }

  /**
   * Each static inject method writes one field with no checks, so a null argument is stored as
   * null. These methods can also be called on their own to set a single field without building an
   * injector.
   */
  public static void injectShizukuManager(MainActivity instance, ShizukuManager shizukuManager) {
    instance.shizukuManager = shizukuManager;
  }

  public static void injectHealthMonitor(MainActivity instance, HealthMonitor healthMonitor) {
    instance.healthMonitor = healthMonitor;
  }

  public static void injectCallsMonitor(MainActivity instance, CallsMonitor callsMonitor) {
    instance.callsMonitor = callsMonitor;
  }

  public static void injectCaptureController(MainActivity instance,
      CaptureController captureController) {
    instance.captureController = captureController;
  }

  public static void injectPlayerController(MainActivity instance,
      PlayerController playerController) {
    instance.playerController = playerController;
  }

  public static void injectSearchController(MainActivity instance,
      SearchController searchController) {
    instance.searchController = searchController;
  }

  public static void injectDirectoryController(MainActivity instance,
      DirectoryController directoryController) {
    instance.directoryController = directoryController;
  }

  /**
   * Only assigns the reference; nothing here opens or queries the database behind the DAO.
   */
  public static void injectSettingsDao(MainActivity instance, SettingsDao settingsDao) {
    instance.settingsDao = settingsDao;
  }

  public static void injectLabellingController(MainActivity instance,
      LabellingController labellingController) {
    instance.labellingController = labellingController;
  }

  /**
   * A plain assignment, so calling it again replaces any DriveAuth the activity already holds.
   */
  public static void injectDriveAuth(MainActivity instance, DriveAuth driveAuth) {
    instance.driveAuth = driveAuth;
  }

  public static void injectBackupQueue(MainActivity instance, BackupQueue backupQueue) {
    instance.backupQueue = backupQueue;
  }

  public static void injectRecordingDeleter(MainActivity instance,
      RecordingDeleter recordingDeleter) {
    instance.recordingDeleter = recordingDeleter;
  }

  public static void injectDiagnosticsReport(MainActivity instance,
      DiagnosticsReport diagnosticsReport) {
    instance.diagnosticsReport = diagnosticsReport;
  }

  public static void injectMicProbe(MainActivity instance, MicProbe micProbe) {
    instance.micProbe = micProbe;
  }

  public static void injectTranscriptionBenchmark(MainActivity instance,
      TranscriptionBenchmark transcriptionBenchmark) {
    instance.transcriptionBenchmark = transcriptionBenchmark;
  }

  public static void injectTranscriptionController(MainActivity instance,
      TranscriptionController transcriptionController) {
    instance.transcriptionController = transcriptionController;
  }

  /**
   * Stores the scope reference itself, so the activity shares whatever scope object the provider
   * returned.
   */
  public static void injectAppScope(MainActivity instance, CoroutineScope appScope) {
    instance.appScope = appScope;
  }
}
