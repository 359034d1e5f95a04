package tech.zenneria.callvault.finalise

import android.content.Context
import android.telephony.TelephonyManager
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Brings phone numbers to E.164 (`+447700900123`) with libphonenumber, so the same number
 * written nationally or internationally compares equal. A national number is read in the
 * country of the SIM, else of the network, else of the device locale.
 */
@Singleton
class NumberNormaliser @Inject constructor(@ApplicationContext private val context: Context) {

    private val util = PhoneNumberUtil.getInstance()

    /** The E.164 form, or null for a missing, withheld or unparseable number. */
    fun toE164(raw: String?): String? {
        val number = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            val parsed = util.parse(number, region())
            if (util.isPossibleNumber(parsed)) util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164) else null
        } catch (_: NumberParseException) {
            null
        }
    }

    private fun region(): String {
        val telephony = runCatching { context.getSystemService(TelephonyManager::class.java) }.getOrNull()
        val iso = listOf(
            runCatching { telephony?.simCountryIso }.getOrNull(),
            runCatching { telephony?.networkCountryIso }.getOrNull(),
            Locale.getDefault().country,
        ).firstOrNull { !it.isNullOrBlank() }
        return iso?.uppercase(Locale.ROOT) ?: "ZZ"
    }
}
