package tech.zenneria.callvault.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.robolectric.annotation.Config
import tech.zenneria.callvault.data.db.CallVaultDatabase
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.di.AppModule

/**
 * A fresh database opened the way the app opens it, for each test, under a plain Application: the
 * app's own start (which opens the same database) stays out of it.
 */
@Config(application = Application::class)
abstract class DbFixture {
    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected lateinit var db: CallVaultDatabase

    @Before fun openDatabase() { db = AppModule.database(context) }
    @After fun closeDatabase() { db.close() }

    protected fun recording(
        number: String?,
        startedAt: Long,
        agent: String? = null,
        reference: String? = null,
        contact: String? = null,
    ) = RecordingEntity(
        fileUri = "file:///rec/$startedAt.ogg", numberE164 = number, direction = Direction.INCOMING,
        startedAt = startedAt, durationMs = 5_000, fileSizeBytes = 800, agentName = agent,
        reference = reference, contactNameSnapshot = contact, sha256 = "00ff",
        captureRoute = CaptureRoute.MIC_FALLBACK, channelMode = ChannelMode.MIXED, codec = "opus", bitrate = 24,
    )
}
