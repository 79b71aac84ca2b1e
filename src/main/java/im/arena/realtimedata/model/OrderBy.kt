/*
 * normalize turns the app's sort order into Firestore's Query.Direction, NEWEST to DESCENDING and
 * OLDEST to ASCENDING; the when is exhaustive, so a new constant fails to compile until it is
 * mapped.
 */
package im.arena.realtimedata.model

import com.google.firebase.firestore.Query

enum class OrderBy {
    NEWEST,
    OLDEST;

    companion object {
        fun normalize(orderBy: OrderBy): Query.Direction =
            when (orderBy) {
                NEWEST -> Query.Direction.DESCENDING
                OLDEST -> Query.Direction.ASCENDING
            }
    }
}
