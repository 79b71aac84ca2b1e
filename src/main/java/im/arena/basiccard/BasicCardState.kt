/*
 * Marks whether a post card carries the pinned label; normalize derives it from the post's
 * priority, e.g. null, 0 or -1 give DEFAULT and 2 gives PINNED.
 */
package im.arena.basiccard

enum class BasicCardState {
    DEFAULT,
    PINNED;

    companion object {
        /**
         * A post with a priority above zero is pinned, and shows marked as such.
         */
        fun normalize(priority: Int?): BasicCardState =
            if (priority != null && priority > 0) PINNED else DEFAULT
    }
}
