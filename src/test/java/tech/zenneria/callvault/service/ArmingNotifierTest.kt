package tech.zenneria.callvault.service

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import tech.zenneria.callvault.di.AppModule
import tech.zenneria.callvault.shizuku.ShizukuManager
import tech.zenneria.callvault.stubs.FakeShizukuServer

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ArmingNotifierTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = AppModule.database(context)
    private val scope = AppModule.appScope(Dispatchers.IO)

    @After fun tearDown() {
        FakeShizukuServer.reset()
        scope.cancel()
        db.close()
    }

    private suspend fun reminderShown(shown: Boolean) = withTimeout(10_000) {
        val shade = shadowOf(context.getSystemService(NotificationManager::class.java))
        while ((shade.getNotification(ArmingNotifier.NOT_ARMED_NOTIFICATION_ID) != null) != shown) delay(50)
    }

    @Test fun reminderShowsUntilShizukuIsArmed() = runBlocking {
        db.appStateDao().ensureRow()
        FakeShizukuServer.reset()
        val shizuku = ShizukuManager(context, db.appStateDao(), scope)
        ArmingNotifier(context, shizuku, scope).start()
        reminderShown(true)

        FakeShizukuServer.install(context)
        shizuku.start()
        reminderShown(false)

        FakeShizukuServer.uninstall()
        reminderShown(true)
    }
}
