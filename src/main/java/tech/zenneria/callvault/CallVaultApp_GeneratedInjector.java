/*
 * Contract for injecting a CallVaultApp, which SingletonC implements to fill the app's fields.
 */
package tech.zenneria.callvault;

public interface CallVaultApp_GeneratedInjector {
  void injectCallVaultApp(CallVaultApp arg0);
}
