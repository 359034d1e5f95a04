package tech.zenneria.callvault.boot;

/**
 * SingletonC implements this, so the application's component can inject BootReceiver.
 */
public interface BootReceiver_GeneratedInjector {
  void injectBootReceiver(BootReceiver arg0);
}
