/*
 * Turns a card's raw time values into display strings. Both functions return null when nothing is
 * known, so passing their result to textOrGone hides the view.
 */
package im.arena.commons

import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The time line of a card from the values it has, e.g. "45' 30\" (47') 2 Half"; null when it has
 * none.
 */
fun formatTimeLine(
    time: Int?,
    timeSec: Int?,
    matchTime: Int?,
    period: String?,
    periodName: String?
): String? =
    listOfNotNull(
        time?.let { "$it'" },
        timeSec?.let { "$it\"" },
        matchTime?.let { "($it')" },
        period,
        periodName
    ).joinToString(" ").ifEmpty { null }

/**
 * When a post was made, [createdAt] in milliseconds: in the publisher's date [pattern] when it has
 * one, else relative to now, e.g. "5 minutes ago".
 */
fun formatCreatedAt(createdAt: Long?, pattern: String?): String? =
    createdAt?.let {
        // The pattern goes to SimpleDateFormat on each call, which throws IllegalArgumentException
        // for a malformed pattern. The date is shown in the device's default time zone.
        if (pattern != null) {
            SimpleDateFormat(pattern, Locale.getDefault()).format(Date(it))
        } else {
            // Measured against the clock at this call, so the text grows stale until the caller
            // formats it again, as the minute refresher in BasicCard does.
            DateUtils.getRelativeTimeSpanString(
                it,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS
            ).toString()
        }
    }
