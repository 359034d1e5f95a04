package tech.zenneria.callvault.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.theme.Cv

/**
 * Share and "Verify hash" buttons side by side, with a note below them
 * showing the outcome of the last hash verification.
 */
@Composable
private fun Actions(
    verification: HashVerification,
    onShare: () -> Unit,
    onVerifyHash: () -> Unit,
) {
    Column(modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both buttons take weight 1f, so they split the row equally after the 12dp gap.
            ActionButton("Share", Modifier.weight(1f), onClick = onShare) {
                // The button label already names the action, so the icon carries no description.
                Icon(Icons.Outlined.Share, contentDescription = null)
            }
            // The label reads "Checking…" only during Checking; the click handler stays attached
            // in every state.
            ActionButton(
                if (verification == HashVerification.Checking) "Checking…" else "Verify hash",
                Modifier.weight(1f),
                onClick = onVerifyHash,
            ) {
                Icon(Icons.Outlined.VerifiedUser, contentDescription = null)
            }
        }
        // Only a finished check leaves a note; Checking and any other state fall through to else,
        // so the previous outcome disappears while a new check runs.
        when (verification) {
            is HashVerification.Verified -> VerificationNote("Unaltered since capture — SHA-256 matches the sidecar", Cv.colors.signalGreen)
            is HashVerification.Mismatch -> VerificationNote("HASH MISMATCH — this audio is not what was captured", Cv.colors.liveRed)
            is HashVerification.Failed -> VerificationNote("Could not verify: ${verification.reason}", Cv.colors.attention)
            else -> Unit
        }
    }
}
