/*
 * Creates CallsMonitor objects from a RecordingDao and a DirectoryDao held as providers. create()
 * stores the two providers, and each get() resolves both and passes them through newInstance to
 * the constructor.
 */
package tech.zenneria.callvault.ui.calls;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.zenneria.callvault.data.db.dao.DirectoryDao;
import tech.zenneria.callvault.data.db.dao.RecordingDao;

public final class CallsMonitor_Factory implements Factory<CallsMonitor> {
  private final Provider<RecordingDao> recordingDaoProvider;

  private final Provider<DirectoryDao> directoryDaoProvider;

  private CallsMonitor_Factory(Provider<RecordingDao> recordingDaoProvider,
      Provider<DirectoryDao> directoryDaoProvider) {
    this.recordingDaoProvider = recordingDaoProvider;
    this.directoryDaoProvider = directoryDaoProvider;
  }

  @Override
  public CallsMonitor get() {
    // The recording DAO comes first and the directory DAO second, as the constructor expects; both
    // are read on every call rather than cached in this factory.
    return newInstance(recordingDaoProvider.get(), directoryDaoProvider.get());
  }

  public static CallsMonitor_Factory create(Provider<RecordingDao> recordingDaoProvider,
      Provider<DirectoryDao> directoryDaoProvider) {
    return new CallsMonitor_Factory(recordingDaoProvider, directoryDaoProvider);
  }

  public static CallsMonitor newInstance(RecordingDao recordingDao, DirectoryDao directoryDao) {
    return new CallsMonitor(recordingDao, directoryDao);
  }
}
