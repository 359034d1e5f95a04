package tech.zenneria.callvault.app

import android.app.NotificationManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.annotation.experimental.LazyApplication
import tech.zenneria.callvault.service.ArmingNotifier
import tech.zenneria.callvault.stubs.FakeShizukuServer
import tech.zenneria.callvault.stubs.ShadowOggMediaExtractor
import tech.zenneria.callvault.stubs.ShadowOggMediaMuxer

/** J20: the app starts not armed and reminds; Shizuku arming clears it; losing it brings it back. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = [ShadowOggMediaMuxer::class, ShadowOggMediaExtractor::class])
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ArmingReminderTest {
    @get:Rule val standIns = StandIns()

    /**
     * Polls the shadow notification manager every 50ms until the presence of
     * NOT_ARMED_NOTIFICATION_ID matches shown, and fails with the message after 10 seconds. Only
     * presence is checked, not the notification's content.
     */
    private fun reminderShown(shown: Boolean) {
        val shade = shadowOf(standIns.app.getSystemService(NotificationManager::class.java))
        val end = System.currentTimeMillis() + 10_000
        while ((shade.getNotification(ArmingNotifier.NOT_ARMED_NOTIFICATION_ID) != null) != shown) {
            check(System.currentTimeMillis() < end) { "reminder never became shown=$shown" }
            Thread.sleep(50)
        }
    }

    @Test fun reminderShowsUntilShizukuIsArmed() {
        reminderShown(true)
        standIns.shizuku()
        reminderShown(false)
        // Removing the fake server takes arming away, which should bring the reminder back.
        FakeShizukuServer.uninstall()
        reminderShown(true)
    }
}
