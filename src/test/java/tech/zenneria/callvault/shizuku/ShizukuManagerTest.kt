/*
 * Checks how ShizukuManager follows a Shizuku server that FakeShizukuServer installs and removes.
 * Each test first creates the app-state row, then installs the server with or without permission
 * and starts the manager. It waits on the manager's state flow for a binder, arming or loss, and
 * checks the persisted app state and the lastError text. tearDown resets the fake server and
 * closes the database.
 */
package tech.zenneria.callvault.shizuku

import android.app.Application
import org.robolectric.annotation.Config
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import tech.zenneria.callvault.di.AppModule
import tech.zenneria.callvault.stubs.FakeShizukuServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ShizukuManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = AppModule.database(context)
    private val appState = AppModule.appStateDao(db)
    /**
     * The manager runs its work in its own IO scope and writes to the same app-state DAO the tests
     * read.
     */
    private val manager = ShizukuManager(context, appState, CoroutineScope(SupervisorJob() + Dispatchers.IO))

    @After
    fun tearDown() {
        FakeShizukuServer.reset()
        db.close()
    }

    @Test
    fun reconnectAsksForPermissionAndArmsOnceGranted() = runBlocking {
        // The row must exist before start, because the manager updates it, for example
        // shizukuBound and bindLostAt.
        appState.ensureRow()
        FakeShizukuServer.install(context, permissionGranted = false)
        manager.start()
        // The binder comes alive even without permission, but the manager must stay unarmed and
        // hand out no capture.
        val seen = withTimeout(5_000) { manager.state.first { it.binderAlive } }
        assertFalse(seen.isArmed)
        assertTrue(manager.isServerRunning)
        assertFalse(manager.hasPermission())
        assertNull(manager.capture())
        // The missing permission is reported through lastError with this exact text.
        assertEquals("Shizuku permission not granted", manager.state.value.lastError)

        // After the permission request, the test expects the state to become armed within 10 s.
        manager.requestPermission()

        val armed = withTimeout(10_000) { manager.state.first { it.isArmed } }
        // Once armed, the bound service reports the fake server's shell uid.
        assertEquals(FakeShizukuServer.SHELL_UID, armed.serviceUid)
        assertNull(armed.lastError)
        assertNotNull(manager.captureIfBound())
        // Arming is persisted, so the row's shizukuBound is true.
        assertTrue(appState.get()!!.shizukuBound)
    }

    @Test
    fun serverStoppingDisarmsAndRecordsTheLoss() = runBlocking {
        appState.ensureRow()
        FakeShizukuServer.install(context)
        manager.start()
        withTimeout(10_000) { manager.state.first { it.isArmed } }

        // Removing the server should be noticed as a binder death.
        FakeShizukuServer.uninstall()

        val lost = withTimeout(5_000) { manager.state.first { !it.binderAlive } }
        assertFalse(lost.isArmed)
        assertFalse(manager.isServerRunning)
        assertNull(manager.captureIfBound())
        // The loss time is written asynchronously, so the test waits on the row's flow until
        // bindLostAt is set.
        val row = withTimeout(5_000) { appState.observe().first { it?.bindLostAt != null } }!!
        assertFalse(row.shizukuBound)
        assertNull(manager.capture())
        // After the loss, capture() returns null and lastError says the server is not running.
        assertEquals("Shizuku is not running", manager.state.value.lastError)
    }
}
