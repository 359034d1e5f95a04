/*
 * The component manager is created lazily on the first call to componentManager.
 * generatedComponent asks it for the component, and inject casts that component to the service's
 * injector to fill the fields.
 */
package tech.zenneria.callvault.service;

import android.app.Service;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of {@link RecordingService}: injects the service from a ServiceC before its own
 * onCreate continues.
 */
public abstract class Hilt_RecordingService extends Service implements GeneratedComponentManagerHolder {
  /**
   * volatile so that a thread which reads it as non-null outside the lock also sees a fully built
   * manager, as the double-checked locking in componentManager requires.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // Injects before Service.onCreate runs, so the fields are set before anything after it uses
    // them.
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      // The flag is set before injecting, so any later call to inject does nothing.
      injected = true;
      ((RecordingService_GeneratedInjector) this.generatedComponent()).injectRecordingService(UnsafeCasts.<RecordingService>unsafeCast(this));
    }
  }
}
