/*
 * Supplies the CoroutineScope qualified with AppScope. get resolves the unqualified scope from
 * scopeProvider and hands it to AppModule.qualifiedAppScope, and checkNotNullFromProvides throws
 * if that returns null.
 */
package tech.zenneria.callvault.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

/**
 * Passes the singleton scope on unchanged for the injection points qualified with AppScope.
 */
public final class AppModule_QualifiedAppScopeFactory implements Factory<CoroutineScope> {
  private final Provider<CoroutineScope> scopeProvider;

  private AppModule_QualifiedAppScopeFactory(Provider<CoroutineScope> scopeProvider) {
    this.scopeProvider = scopeProvider;
  }

  @Override
  public CoroutineScope get() {
    return qualifiedAppScope(scopeProvider.get());
  }

  public static AppModule_QualifiedAppScopeFactory create(Provider<CoroutineScope> scopeProvider) {
    return new AppModule_QualifiedAppScopeFactory(scopeProvider);
  }

  /**
   * The qualifier gives this binding its own key, so it can consume the unqualified CoroutineScope
   * without a cycle.
   */
  @AppScope
  public static CoroutineScope qualifiedAppScope(CoroutineScope scope) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.qualifiedAppScope(scope));
  }
}
