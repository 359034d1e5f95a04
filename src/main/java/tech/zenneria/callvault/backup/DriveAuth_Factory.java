/*
 * Builds a DriveAuth from a Context and a CoroutineDispatcher. get asks both providers for a value
 * and passes them to newInstance, producing a new DriveAuth on each call.
 */
package tech.zenneria.callvault.backup;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class DriveAuth_Factory implements Factory<DriveAuth> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private DriveAuth_Factory(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.contextProvider = contextProvider;
    this.ioProvider = ioProvider;
  }

  /**
   * The Context is read before the dispatcher; a throw from either leaves no DriveAuth built.
   */
  @Override
  public DriveAuth get() {
    return newInstance(contextProvider.get(), ioProvider.get());
  }

  public static DriveAuth_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new DriveAuth_Factory(contextProvider, ioProvider);
  }

  public static DriveAuth newInstance(Context context, CoroutineDispatcher io) {
    return new DriveAuth(context, io);
  }
}
