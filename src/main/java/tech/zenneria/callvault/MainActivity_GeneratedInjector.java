/*
 * Contract for injecting a MainActivity, which ActivityC implements to fill the activity's fields.
 */
package tech.zenneria.callvault;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity arg0);
}
