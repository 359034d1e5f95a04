/*
 * Supplies Hilt with the Room database, its DAOs, the IO dispatcher and an application-wide
 * coroutine scope. The database is built once with the declared migrations, and every DAO provider
 * reads from that single instance. The scope combines a SupervisorJob with the injected
 * dispatcher, so one failed child does not cancel its siblings.
 */
package tech.zenneria.callvault.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import tech.zenneria.callvault.data.db.CallVaultDatabase
import tech.zenneria.callvault.data.db.dao.AppStateDao
import tech.zenneria.callvault.data.db.dao.DirectoryDao
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.data.db.dao.TranscriptDao

@Module
object AppModule {

    /**
     * A singleton, so all DAOs share one Room instance; Room runs the migrations when it opens an
     * older stored schema.
     */
    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): CallVaultDatabase =
        Room.databaseBuilder(context, CallVaultDatabase::class.java, CallVaultDatabase.NAME)
            .addMigrations(*CallVaultDatabase.MIGRATIONS)
            .build()

    /**
     * Unscoped: each injection asks the singleton database for its DAO.
     */
    @Provides fun recordingDao(db: CallVaultDatabase): RecordingDao = db.recordingDao()
    @Provides fun directoryDao(db: CallVaultDatabase): DirectoryDao = db.directoryDao()
    @Provides fun appStateDao(db: CallVaultDatabase): AppStateDao = db.appStateDao()
    @Provides fun settingsDao(db: CallVaultDatabase): SettingsDao = db.settingsDao()
    @Provides fun transcriptDao(db: CallVaultDatabase): TranscriptDao = db.transcriptDao()

    /**
     * Unqualified, so this is the dispatcher that appScope receives.
     */
    @Provides fun ioDispatcher(): CoroutineDispatcher = Dispatchers.IO

    /** Long-lived scope for application-wide work. */
    @Provides @Singleton
    fun appScope(dispatcher: CoroutineDispatcher): CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcher)

    /** The same scope under [AppScope], for the injection points that name the qualifier. */
    @Provides @AppScope
    fun qualifiedAppScope(scope: CoroutineScope): CoroutineScope = scope
}
