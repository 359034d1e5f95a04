package tech.zenneria.callvault.app

import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import tech.zenneria.callvault.CallVaultApp
import tech.zenneria.callvault.backup.DriveClient
import tech.zenneria.callvault.stubs.DriveServer
import tech.zenneria.callvault.stubs.FakeShizukuServer
import tech.zenneria.callvault.stubs.GoogleSignInStandIn
import tech.zenneria.callvault.stubs.PhoneCodecs

/**
 * The host's part: the stand-ins in place before Robolectric creates CallVaultApp from the
 * manifest. A class using it carries `@LazyApplication(ON)` and `@Config(shadows = ...)` with the
 * shadows of `stubs/`, and orders this rule before the one that launches MainActivity.
 */
class StandIns : ExternalResource() {
    lateinit var drive: DriveServer

    val app: CallVaultApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Listeners an earlier test's app left with the Shizuku client go before this app exists.
        FakeShizukuServer.reset()
        GoogleSignInStandIn.reset()
        PhoneCodecs.install()
        drive = DriveServer(GoogleSignInStandIn::isValid)
        System.setProperty(DriveClient.BASE_URL_PROPERTY, drive.baseUrl)
    }

    override fun after() {
        FakeShizukuServer.reset()
        drive.close()
        System.clearProperty(DriveClient.BASE_URL_PROPERTY)
    }

    /** The Shizuku server app is running and hands its binder to the app. */
    fun shizuku(permissionGranted: Boolean = true) = FakeShizukuServer.startForRunningApp(app, permissionGranted)
}
