/*
 * Adds the worker's assisted factory to a string-keyed map of worker factories, keyed by the
 * worker's full class name, so a lookup by that name yields it.
 */
package tech.zenneria.callvault.transcribe;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface TranscriptionWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("tech.zenneria.callvault.transcribe.TranscriptionWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(TranscriptionWorker_AssistedFactory factory);
}
