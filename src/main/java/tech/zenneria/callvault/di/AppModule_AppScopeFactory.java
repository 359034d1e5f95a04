package tech.zenneria.callvault.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

/**
 * Builds the application scope on the dispatcher. The component wraps this factory in
 * DoubleCheck, so every injection point shares one scope.
 */
public final class AppModule_AppScopeFactory implements Factory<CoroutineScope> {
  private final Provider<CoroutineDispatcher> dispatcherProvider;

  private AppModule_AppScopeFactory(Provider<CoroutineDispatcher> dispatcherProvider) {
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public CoroutineScope get() {
    return appScope(dispatcherProvider.get());
  }

  public static AppModule_AppScopeFactory create(Provider<CoroutineDispatcher> dispatcherProvider) {
    return new AppModule_AppScopeFactory(dispatcherProvider);
  }

  public static CoroutineScope appScope(CoroutineDispatcher dispatcher) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.appScope(dispatcher));
  }
}
