package tech.zenneria.callvault

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import tech.zenneria.callvault.app.StandIns
import tech.zenneria.callvault.stubs.GoogleSignInStandIn
import tech.zenneria.callvault.stubs.ShadowOggMediaExtractor
import tech.zenneria.callvault.stubs.ShadowOggMediaMuxer
import tech.zenneria.callvault.stubs.ShadowPipeParcelFileDescriptor

/**
 * The start (README): Robolectric hosts the app with the stand-ins of `stubs/` in place, creates
 * CallVaultApp from the manifest and launches MainActivity; each tab and Settings is drawn to a
 * PNG under target/screens (View.draw into a Bitmap, Robolectric's native graphics). Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w411dp-h891dp-xhdpi",
    shadows = [
        ShadowOggMediaMuxer::class, ShadowOggMediaExtractor::class, ShadowPipeParcelFileDescriptor::class,
        GoogleSignInStandIn.ShadowGoogleAuthUtil::class,
    ],
)
class StartApp {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        standIns.shizuku()
        // The binder reaches the app, which binds its capture helper: armed within a moment.
        repeat(200) { if (!standIns.app.shizukuManager.state.value.isArmed) { app.waitForIdle(); Thread.sleep(50) } }
        val screens = File("target/screens").apply { mkdirs() }
        fun draw(name: String) {
            app.waitForIdle()
            val png = File(screens, "$name.png")
            val window = app.activity.window.decorView
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("CallVault ${name.padEnd(9)} ${png.absolutePath}")
        }
        fun tap(text: String) = app.onNode(hasText(text) and hasClickAction()).performClick()
        draw("calls")
        for (tab in listOf("Search", "Directory", "Health")) {
            tap(tab)
            draw(tab.lowercase())
        }
        tap("Calls")
        // The gear beside the wordmark (the first of its clickable neighbours) opens Settings.
        app.onAllNodes(hasClickAction() and hasAnySibling(hasText("CALLVAULT")))[0].performClick()
        draw("settings")
    }
}
