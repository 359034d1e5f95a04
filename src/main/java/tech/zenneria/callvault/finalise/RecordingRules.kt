package tech.zenneria.callvault.finalise

import javax.inject.Inject
import javax.inject.Singleton
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.RecordCallsMode
import tech.zenneria.callvault.data.model.RecordRule

/**
 * Decides whether a recording that has been fully written to disk should be
 * kept.
 */
@Singleton
class RecordingRules @Inject constructor() {

    sealed interface Decision {
        data object Keep : Decision
        data class Discard(val reason: String) : Decision
    }

    /**
     * @param durationMs recorded duration in milliseconds.
     * @param isKnownContact true when the caller resolved to a contact.
     * @param hasNumber false for withheld-number calls.
     * @param rule the user's per-number rule for this call, or null.
     */
    fun evaluate(
        settings: SettingsEntity,
        durationMs: Long,
        isKnownContact: Boolean,
        hasNumber: Boolean,
        rule: RecordRule? = null,
    ): Decision {
        // --- Too short -------------------------------------------------------
        val minMs = settings.minimumDurationSeconds * 1000L
        // A minimum of zero or less turns this check off. With 5 seconds, minMs is 5000, so a 4999
        // ms call is discarded. This runs before the per-number rule, so ALLOW cannot keep a
        // too-short call.
        if (minMs > 0 && durationMs < minMs) {
            return Decision.Discard("shorter than the ${settings.minimumDurationSeconds}s minimum (${durationMs}ms)")
        }

        // A per-number rule overrides the mode.
        when (rule) {
            RecordRule.BLOCK -> return Decision.Discard("this number is set to never record")
            RecordRule.ALLOW -> return Decision.Keep
            null -> Unit
        }

        // --- Mode ------------------------------------------------------------
        return when (settings.recordCallsMode) {
            RecordCallsMode.ALL -> Decision.Keep

            // Withheld-number calls cannot be matched against contacts, so this mode keeps them.
            RecordCallsMode.CONTACTS_ONLY ->
                if (isKnownContact) Decision.Keep
                else if (!hasNumber) Decision.Keep // withheld number
                else Decision.Discard("caller is not in contacts and the mode is contacts only")

            // A withheld number is never a known contact here, so it is kept.
            RecordCallsMode.NON_CONTACTS_ONLY ->
                if (!isKnownContact) Decision.Keep
                else Decision.Discard("caller is a contact and the mode is non-contacts only")

            // Numbers with an ALLOW rule were kept above.
            RecordCallsMode.ALLOW_LIST ->
                if (!hasNumber) Decision.Keep
                else Decision.Discard("not on the allow list")

            // Every call that reaches this point has no BLOCK rule.
            RecordCallsMode.BLOCK_LIST -> Decision.Keep // a block match returns above
        }
    }

    companion object {
        private const val TAG = "CV.Rules"
    }
}
