package tech.zenneria.callvault;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of {@link CallVaultApp}: owns the root SingletonC and injects the application before
 * its own onCreate runs.
 */
public abstract class Hilt_CallVaultApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  // The component is built on first use, with this application as the ApplicationContext binding.
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerCallVaultApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_CallVaultApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  /**
   * Injects the fields first, so they are ready when the subclass's onCreate continues after
   * super.onCreate().
   */
  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      // The cast is safe in the only correct use: CallVaultApp extends Hilt_CallVaultApp.
      ((CallVaultApp_GeneratedInjector) generatedComponent()).injectCallVaultApp(UnsafeCasts.<CallVaultApp>unsafeCast(this));
    }
  }
}
