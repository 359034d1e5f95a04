/*
 * Declares the factory type through which TranscriptionWorker objects are made from a Context and
 * WorkerParameters given at run time.
 */
package tech.zenneria.callvault.transcribe;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface TranscriptionWorker_AssistedFactory extends WorkerAssistedFactory<TranscriptionWorker> {
}
