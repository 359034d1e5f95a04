/*
 * Fetches an OAuth token for a Google account on the injected dispatcher and turns each outcome
 * into a TokenResult. The account name comes from the picker intent. invalidate drops a cached
 * token so that the next token call fetches a fresh one.
 */
package tech.zenneria.callvault.backup

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.common.AccountPicker
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import tech.zenneria.callvault.data.model.BackupFailureCode

/**
 * Wraps `GoogleAuthUtil` to obtain an OAuth token for the Drive
 * `drive.file` scope.
 *
 * Two-stage flow on first call:
 *   1. `token()` tries to fetch silently. If Play Services throws
 *      `UserRecoverableAuthException`, the result carries the exception's
 *      intent, which the caller is expected to launch for consent.
 *   2. On consent retry, `token()` succeeds.
 */
@Singleton
class DriveAuth @Inject constructor(
    @ApplicationContext private val context: Context,
    private val io: CoroutineDispatcher,
) {
    /**
     * Callers must handle all three branches; only NeedsUserAction carries something to launch
     * before retrying.
     */
    sealed interface TokenResult {
        data class Success(val token: String) : TokenResult
        data class NeedsUserAction(val intent: Intent) : TokenResult
        data class Failure(val code: BackupFailureCode, val message: String) : TokenResult
    }

    /**
     * The picker is limited to the same account type that token() uses to build its Account.
     */
    fun accountPickerIntent(): Intent =
        AccountPicker.newChooseAccountIntent(
            AccountPicker.AccountChooserOptions.Builder()
                .setAllowableAccountsTypes(listOf(GOOGLE_ACCOUNT_TYPE))
                .build(),
        )

    /**
     * getToken blocks, so it runs on the io dispatcher rather than the caller's thread.
     */
    suspend fun token(accountName: String): TokenResult = withContext(io) {
        val account = Account(accountName, GOOGLE_ACCOUNT_TYPE)
        try {
            val token = GoogleAuthUtil.getToken(context, account, SCOPE)
            TokenResult.Success(token)
        } catch (e: UserRecoverableAuthException) {
            TokenResult.NeedsUserAction(e.intent!!)
        } catch (e: GoogleAuthException) {
            Log.e(TAG, "auth failed for $accountName: ${e.message}")
            // Every other auth error maps to AUTH_EXPIRED, with a fixed message when the exception
            // has none.
            TokenResult.Failure(BackupFailureCode.AUTH_EXPIRED, e.message ?: "authentication failed")
        } catch (e: IOException) {
            TokenResult.Failure(BackupFailureCode.NO_NETWORK, e.message ?: "network unavailable")
        }
    }

    /**
     * runCatching returns a failed Result instead of throwing when clearToken fails.
     */
    suspend fun invalidate(token: String): Result<Unit> = withContext(io) {
        runCatching { GoogleAuthUtil.clearToken(context, token) }
    }

    companion object {
        /**
         * The "oauth2:" prefix makes getToken request an OAuth2 access token for the scope that
         * follows.
         */
        const val SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file"
        private const val GOOGLE_ACCOUNT_TYPE = "com.google"
        private const val TAG = "CV.DriveAuth"
    }
}
