package tech.zenneria.callvault.service;

/**
 * ServiceC implements this, so each service component can inject RecordingService.
 */
public interface RecordingService_GeneratedInjector {
  void injectRecordingService(RecordingService arg0);
}
