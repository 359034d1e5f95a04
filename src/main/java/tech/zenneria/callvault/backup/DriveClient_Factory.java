/*
 * Builds a DriveClient whose only dependency is a CoroutineDispatcher, creating a new one on every
 * get call.
 */
package tech.zenneria.callvault.backup;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class DriveClient_Factory implements Factory<DriveClient> {
  private final Provider<CoroutineDispatcher> ioProvider;

  private DriveClient_Factory(Provider<CoroutineDispatcher> ioProvider) {
    this.ioProvider = ioProvider;
  }

  @Override
  public DriveClient get() {
    return newInstance(ioProvider.get());
  }

  public static DriveClient_Factory create(Provider<CoroutineDispatcher> ioProvider) {
    return new DriveClient_Factory(ioProvider);
  }

  /**
   * Same construction as get, but the dispatcher is given directly rather than taken from a
   * provider.
   */
  public static DriveClient newInstance(CoroutineDispatcher io) {
    return new DriveClient(io);
  }
}
