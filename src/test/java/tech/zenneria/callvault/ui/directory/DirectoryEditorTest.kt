/*
 * Compose test of DirectoryEditor's main button and record-rule choice for a new entry. With an
 * organisation but no number, the button reads "Create organisation" and calls onSave. Once number
 * holds a value, the same slot reads "Save" instead. The editor is given a 400 by 1200 dp screen.
 */
package tech.zenneria.callvault.ui.directory

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.zenneria.callvault.data.model.RecordRule
import tech.zenneria.callvault.ui.theme.CallVaultTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1200dp")
class DirectoryEditorTest {
    @get:Rule val compose = createComposeRule()

    @Test fun organisationWithoutNumberCreatesTheOrganisationOnly() {
        // This is Compose state, so assigning it later recomposes the editor with a number.
        var number by mutableStateOf("")
        var saved = 0
        // Records the last value passed to onRecordRuleChange.
        var rule: RecordRule? = null
        compose.setContent {
            CallVaultTheme {
                DirectoryEditor(
                    title = "Add number", number = number, label = "", organisation = "Acme", recordRule = null,
                    isNew = true, onNumberChange = {}, onLabelChange = {}, onOrganisationChange = {},
                    onRecordRuleChange = { rule = it }, matchCount = 0, applyToMatches = false,
                    onApplyToMatchesChange = {}, onSave = { saved++ }, onDelete = null, onDismiss = {},
                )
            }
        }
        compose.onNodeWithText("Create organisation").performClick()
        assertEquals(1, saved)
        compose.onNodeWithText("Never record").performClick()
        // "Never record" maps to RecordRule.BLOCK.
        assertEquals(RecordRule.BLOCK, rule)
        // No delete for a new entry; with a number the button saves an entry.
        compose.onAllNodesWithText("Delete").assertCountEquals(0)
        // Once a number is present, the button switches from creating an organisation to saving an
        // entry.
        number = "+442079460000"
        compose.onNodeWithText("Save").assertExists()
        compose.onAllNodesWithText("Create organisation").assertCountEquals(0)
    }
}
