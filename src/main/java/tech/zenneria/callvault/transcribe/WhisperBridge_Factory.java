/*
 * Provides WhisperBridge objects that need only a Context: get() resolves the Context provider on
 * each call and builds a new bridge through newInstance.
 */
package tech.zenneria.callvault.transcribe;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WhisperBridge_Factory implements Factory<WhisperBridge> {
  private final Provider<Context> contextProvider;

  private WhisperBridge_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WhisperBridge get() {
    return newInstance(contextProvider.get());
  }

  public static WhisperBridge_Factory create(Provider<Context> contextProvider) {
    return new WhisperBridge_Factory(contextProvider);
  }

  public static WhisperBridge newInstance(Context context) {
    // Returns a fresh object every time, so any sharing of one bridge has to come from how this
    // factory's binding is scoped.
    return new WhisperBridge(context);
  }
}
