/*
 * Produces the name part of a recording's filename along with a tag for where it came from, trying
 * each source in turn and stopping at the first non-blank name. When no source yields a name, the
 * result has a null name and the NONE source.
 */
package tech.zenneria.callvault.finalise

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import tech.zenneria.callvault.data.db.dao.DirectoryDao

/**
 * Resolves the [name part][ResolvedName] of a recording's filename.
 *
 * Order: the call log's own CACHED_NAME wins. Contacts is the fallback for rows where
 * CACHED_NAME was empty, and the local directory comes last.
 */
@Singleton
class NameResolver @Inject constructor(
    @ApplicationContext private val context: Context,
    private val directoryDao: DirectoryDao,
) {
    suspend fun resolve(cachedName: String?, numberE164: String?): ResolvedName {
        // A name made only of whitespace trims to empty and counts as absent, so the lookup moves
        // on.
        cachedName?.trim()?.takeIf { it.isNotEmpty() }?.let {
            return ResolvedName(it, ResolvedName.Source.CALL_LOG_CACHED)
        }
        // Without a number, neither contacts nor the directory can be queried.
        numberE164 ?: return ResolvedName(null, ResolvedName.Source.NONE)
        contactsLookup(numberE164)?.let {
            return ResolvedName(it, ResolvedName.Source.CONTACTS_LOOKUP)
        }
        // A blank label falls through to NONE.
        directoryDao.entryForNumber(numberE164)?.label?.takeIf { it.isNotBlank() }?.let {
            return ResolvedName(it, ResolvedName.Source.DIRECTORY)
        }
        return ResolvedName(null, ResolvedName.Source.NONE)
    }

    private fun contactsLookup(number: String): String? {
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val uri =
            Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number),
            )
        // A missing permission, a null cursor, no matching row, a null name or any thrown error
        // all give null here. Only the first matching row is read.
        return try {
            context.contentResolver
                .query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
                }
        } catch (t: Throwable) {
            Log.w(TAG, "contacts lookup failed: ${t.message}")
            null
        }
    }

    companion object {
        private const val TAG = "CV.Names"
    }
}
