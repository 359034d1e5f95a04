/*
 * Models the outcome of a SHA-256 hash check as sealed states, so a when expression must handle
 * all five.
 */
package tech.zenneria.callvault.player

sealed interface HashVerification {
    data object Checking : HashVerification
    data object NotChecked : HashVerification
    data class Verified(val sha256: String) : HashVerification
    data class Mismatch(val expected: String, val actual: String) : HashVerification
    data class Failed(val reason: String) : HashVerification
}
