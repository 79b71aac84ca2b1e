/*
 * Translates a Priority sort order into the Firestore Query.Direction of the same name.
 */
package im.arena.realtimedata.model

import com.google.firebase.firestore.Query

enum class Priority {
    ASCENDING,
    DESCENDING;

    companion object {
        /**
         * The exhaustive when fails compilation until every new constant gets a direction.
         */
        fun normalize(priority: Priority): Query.Direction =
            when (priority) {
                ASCENDING -> Query.Direction.ASCENDING
                DESCENDING -> Query.Direction.DESCENDING
            }
    }
}
