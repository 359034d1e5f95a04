package tech.zenneria.callvault.transcribe

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import tech.zenneria.callvault.data.db.dao.TranscriptDao
import tech.zenneria.callvault.data.db.entity.ExtractionEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity
import tech.zenneria.callvault.data.model.ExtractionKind

/**
 * Pulls concrete details out of a transcript: amounts, dates, references,
 * relative timeframes, and things that were committed to.
 *
 * Values are taken verbatim from the transcript segments.
 */
@Singleton
class DetailExtractor @Inject constructor(
    private val transcriptDao: TranscriptDao,
) {
    /**
     * Returns the number of rows inserted after dedupe across every transcript of the recording,
     * or 0 when it has none.
     */
    suspend fun extractFor(recordingId: Long): Int {
        val transcripts = transcriptDao.forRecording(recordingId)
        if (transcripts.isEmpty()) return 0

        val found = buildList {
            for (t in transcripts) {
                for (s in transcriptDao.segments(t.id)) {
                    addAll(extractFromSegment(recordingId, s))
                }
            }
        }

        // The same value can turn up in several segments; keep one per kind and
        // (case-insensitive) value, from the lowest segment id.
        val deduped = found
            .groupBy { it.kind to it.value.lowercase() }
            .map { (_, group) -> group.minBy { it.sourceSegmentId ?: Long.MAX_VALUE } }

        if (deduped.isNotEmpty()) transcriptDao.insertExtractions(deduped)
        Log.i(TAG, "recording $recordingId: ${deduped.size} extractions from ${found.size} matches")
        return deduped.size
    }

    private fun extractFromSegment(recordingId: Long, segment: TranscriptSegmentEntity): List<ExtractionEntity> {
        val out = mutableListOf<ExtractionEntity>()
        val text = segment.text

        fun add(kind: ExtractionKind, value: String) {
            // Whitespace is trimmed first so edge punctuation is reached, e.g. " £50. " becomes
            // "£50" and dedupes with a bare "£50".
            val cleaned = value.trim().trim(',', '.', ';', ':')
            if (cleaned.isEmpty()) return
            out += ExtractionEntity(
                recordingId = recordingId,
                kind = kind,
                value = cleaned,
                sourceSegmentId = segment.id,
                confidence = segment.confidence,
            )
        }

        // Dedupe keys on kind, so text matched by two kinds, such as "1000000 pounds" as AMOUNT
        // and "1000000" as REFERENCE, keeps both.
        for (m in AMOUNT.findAll(text)) add(ExtractionKind.AMOUNT, m.value)

        for (m in DATE_NUMERIC.findAll(text)) add(ExtractionKind.DATE, m.value)
        for (m in DATE_WORDED.findAll(text)) add(ExtractionKind.DATE, m.value)
        // Relative periods share the DATE kind, so "by Friday" dedupes against worded dates.
        for (m in RELATIVE_PERIOD.findAll(text)) add(ExtractionKind.DATE, m.value)

        for (m in REFERENCE.findAll(text)) add(ExtractionKind.REFERENCE, m.value)

        // Two triggers in one sentence give the same clause, and the dedupe in extractFor then
        // keeps only one.
        for (m in COMMITMENT.findAll(text)) add(ExtractionKind.COMMITMENT, clauseAround(text, m.range.first))

        return out
    }

    /**
     * Grab the sentence a commitment falls in, so what gets stored is the undertaking
     * itself rather than just the trigger phrase.
     */
    private fun clauseAround(text: String, index: Int): String {
        // Searching back from the match start finds the previous sentence end; +1 skips that
        // punctuation, and with none found the clause starts at the beginning of the segment.
        val start = text.lastIndexOfAny(SENTENCE_ENDS, index).let { if (it < 0) 0 else it + 1 }
        // The closing punctuation is kept in the clause; add() later strips a trailing '.' but
        // keeps '!' or '?'.
        val end = text.indexOfAny(SENTENCE_ENDS, index).let { if (it < 0) text.length else it + 1 }
        return text.substring(start, end).trim()
    }

    companion object {
        private const val TAG = "CV.Extract"

        /**
         * Matches "£1,250.50", "20 quid" or "twenty five pounds".
         */
        private val AMOUNT = Regex(
            "[£$€]\\s?\\d[\\d,]*(?:\\.\\d{1,2})?" +
                "|\\b\\d[\\d,]*(?:\\.\\d{1,2})?\\s?(?:pounds?|pence|quid|dollars?|euros?)\\b" +
                "|\\b(?:one|two|three|four|five|six|seven|eight|nine|ten|twenty|thirty|forty|fifty|hundred|thousand)" +
                "(?:[\\s-](?:one|two|three|four|five|six|seven|eight|nine|ten|hundred|thousand))*" +
                "\\s(?:pounds?|pence|quid|dollars?|euros?)\\b",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Only the shape is checked, so "31/02/2024" matches too.
         */
        private val DATE_NUMERIC = Regex("\\b(?:\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}|\\d{4}-\\d{2}-\\d{2})\\b")

        private val DATE_WORDED = Regex(
            "\\b(?:\\d{1,2}(?:st|nd|rd|th)?\\s+(?:of\\s+)?(?:January|February|March|April|May|June|July|August|September|October|November|December)(?:\\s+\\d{4})?" +
                "|(?:January|February|March|April|May|June|July|August|September|October|November|December)\\s+(?:the\\s+)?\\d{1,2}(?:st|nd|rd|th)?(?:,?\\s+\\d{4})?)\\b",
            RegexOption.IGNORE_CASE,
        )

        // Relative timeframes: "credited within 7 working days", "by Friday", "in 14 days".
        private val RELATIVE_PERIOD = Regex(
            "\\b(?:within|in|after|by)\\s+(?:\\d{1,3}|a|an|one|two|three|four|five|six|seven|eight|nine|ten|fourteen|twenty|thirty)\\s*(?:working\\s+|business\\s+|calendar\\s+)?(?:day|days|week|weeks|month|months|hour|hours)\\b" +
                "|\\bby\\s+(?:next\\s+|this\\s+)?(?:Monday|Tuesday|Wednesday|Thursday|Friday|Saturday|Sunday|week|month|end\\s+of\\s+(?:the\\s+)?(?:day|week|month))\\b",
            RegexOption.IGNORE_CASE,
        )

        // Upper-case letters mixed with digits (at least six characters), or a run of
        // six or more digits.
        private val REFERENCE = Regex(
            "\\b(?=[A-Z0-9-]{6,})(?:[A-Z]+[0-9][A-Z0-9-]*|[0-9]+[A-Z][A-Z0-9-]*)\\b" +
                "|\\b\\d{6,}\\b",
        )

        // First-person undertakings ("we'll", "I will") as well as promises addressed
        // to the listener ("you'll receive", "you will be refunded").
        private val COMMITMENT = Regex(
            "\\b(?:we(?:'|’)?ll|we will|i(?:'|’)?ll|i will|we can|we're going to|we are going to)\\s+" +
                "(?:credit|refund|arrange|send|post|email|call|ring|escalate|raise|cancel|waive|process|issue|sort|chase|look into|investigate|update|confirm|apply|remove|fix)\\b" +
                "|\\byou(?:'|’)?ll\\s+(?:receive|get|see|have)\\b" +
                "|\\byou will be\\s+(?:credited|refunded|contacted|called|emailed)\\b" +
                "|\\b(?:i|we)\\s+(?:promise|guarantee|assure you)\\b",
            RegexOption.IGNORE_CASE,
        )

        /**
         * ';' is not a sentence end, so a clause runs across semicolons.
         */
        private val SENTENCE_ENDS = charArrayOf('.', '!', '?')
    }
}
