/*
 * Supplies CallVaultDatabase from the application Context. On each call, get asks contextProvider
 * for the context and hands it to the static database method. That method calls AppModule and
 * rejects a null result with checkNotNullFromProvides.
 */
package tech.zenneria.callvault.di;

import android.content.Context;

import dagger.hilt.android.qualifiers.ApplicationContext;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import tech.zenneria.callvault.data.db.CallVaultDatabase;

/**
 * Opens the database through AppModule.database. The component wraps this factory in DoubleCheck,
 * so the database is built once.
 */
public final class AppModule_DatabaseFactory implements Factory<CallVaultDatabase> {
  private final Provider<Context> contextProvider;

  private AppModule_DatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CallVaultDatabase get() {
    return database(contextProvider.get());
  }

  public static AppModule_DatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_DatabaseFactory(contextProvider);
  }

  /**
   * The ApplicationContext qualifier selects the application-wide Context binding rather than an
   * Activity or Service context.
   */
  public static CallVaultDatabase database(@ApplicationContext Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.database(context));
  }
}
