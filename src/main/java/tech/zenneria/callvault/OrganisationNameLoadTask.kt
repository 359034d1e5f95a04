package tech.zenneria.callvault

import androidx.compose.runtime.MutableState

private class OrganisationNameLoadTask(
    private val activity: MainActivity,
    private val target: MainActivity.DirectoryEditTarget,
    private val organisationState: MutableState<String?>,
) {

    suspend fun run() {
        val directoryController = activity.directoryController
        // The result, which may be null, always replaces whatever organisationState held before.
        organisationState.value = directoryController.organisationNameFor(target.organisationId)
    }
}
