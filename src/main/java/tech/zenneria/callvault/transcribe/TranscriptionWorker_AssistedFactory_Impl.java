/*
 * Implements the worker factory by forwarding each create(Context, WorkerParameters) call to a
 * TranscriptionWorker_Factory, which adds the injected DAOs and services. Both static methods wrap
 * one new instance in an InstanceFactory, so every lookup through the returned provider gives that
 * same object.
 */
package tech.zenneria.callvault.transcribe;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class TranscriptionWorker_AssistedFactory_Impl implements TranscriptionWorker_AssistedFactory {
  private final TranscriptionWorker_Factory delegateFactory;

  TranscriptionWorker_AssistedFactory_Impl(TranscriptionWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public TranscriptionWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<TranscriptionWorker_AssistedFactory> create(TranscriptionWorker_Factory delegateFactory) {
    return InstanceFactory.create(new TranscriptionWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Gives the same result as create(), but typed as dagger.internal.Provider instead of
   * javax.inject.Provider for callers that expect that interface.
   */
  public static dagger.internal.Provider<TranscriptionWorker_AssistedFactory> createFactoryProvider(
      TranscriptionWorker_Factory delegateFactory) {
    return InstanceFactory.create(new TranscriptionWorker_AssistedFactory_Impl(delegateFactory));
  }
}
