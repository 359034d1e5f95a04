/*
 * Supplies the CoroutineDispatcher binding straight from AppModule.ioDispatcher, and
 * checkNotNullFromProvides rejects a null result.
 */
package tech.zenneria.callvault.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Has no inputs, so one shared instance of the factory serves every request.
 */
public final class AppModule_IoDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return ioDispatcher();
  }

  public static AppModule_IoDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher ioDispatcher() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.ioDispatcher());
  }

  /**
   * The holder class is initialised, and INSTANCE built, on the first call to create. The JVM runs
   * that class initialisation once, even when threads race.
   */
  private static final class InstanceHolder {
    static final AppModule_IoDispatcherFactory INSTANCE = new AppModule_IoDispatcherFactory();
  }
}
