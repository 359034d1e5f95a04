/*
 * Builds RecordingStorage objects for the dependency graph: each get() call takes a Context from
 * the stored provider and hands it to newInstance, which calls the constructor.
 */
package tech.zenneria.callvault.storage;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RecordingStorage_Factory implements Factory<RecordingStorage> {
  private final Provider<Context> contextProvider;

  private RecordingStorage_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RecordingStorage get() {
    // The provider is read again on every call, so whether two storages share a Context depends on
    // that provider, not on this class.
    return newInstance(contextProvider.get());
  }

  public static RecordingStorage_Factory create(Provider<Context> contextProvider) {
    return new RecordingStorage_Factory(contextProvider);
  }

  public static RecordingStorage newInstance(Context context) {
    return new RecordingStorage(context);
  }
}
