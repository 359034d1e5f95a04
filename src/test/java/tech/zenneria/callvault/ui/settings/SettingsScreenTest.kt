/*
 * Renders SettingsScreen with a fixed SettingsEntity and records what it passes to onChange. An
 * extra rule, run first, registers the host activity that the compose rule launches. The test
 * opens the "Record calls" option list, picks a value, and checks both the emitted copy and that
 * the screen still shows the caller's value.
 */
package tech.zenneria.callvault.ui.settings

import android.app.Application
import org.robolectric.annotation.Config
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.RecordCallsMode
import tech.zenneria.callvault.ui.theme.CallVaultTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    // Library manifests are not merged, so the host activity of createComposeRule is declared here.
    @get:Rule(order = 0) val host = object : ExternalResource() {
        // This runs before the compose rule (order 0 ahead of order 1). Without it, the compose
        // rule could not start its ComponentActivity under Robolectric.
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun optionRowWritesAModifiedCopyAndCollapses() {
        // Fields other than the two set here keep their defaults, which the assertions show as
        // "All calls" for recording mode.
        val settings = SettingsEntity(googleAccount = "a@example.com", minimumDurationSeconds = 10)
        val changes = mutableListOf<SettingsEntity>()
        compose.setContent {
            CallVaultTheme { SettingsScreen(settings, onBack = {}, onChange = { changes += it }) }
        }
        compose.onNodeWithText("Record calls").performClick()
        compose.onNodeWithText("Block list").performClick()
        // onChange is called exactly once, with a copy that differs only in recordCallsMode.
        assertEquals(listOf(settings.copy(recordCallsMode = RecordCallsMode.BLOCK_LIST)), changes)
        // The list closes once a choice is made; the shown value stays the caller's.
        compose.onNodeWithText("Block list").assertDoesNotExist()
        // The settings passed in are never replaced, so the row keeps showing the old value.
        compose.onNodeWithText("All calls").assertExists()
    }
}
