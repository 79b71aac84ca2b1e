/*
 * Maps a sport id to its score card kind by matching constant names without regard to case, e.g.
 * "soccer" gives SOCCER, while null or "golf" gives DEFAULT.
 */
package com.arena.livescorecard

/**
 * The kind of score card a sport gets; a sport it does not know gets [DEFAULT].
 */
enum class LiveScoreType {
    DEFAULT,
    SOCCER,
    BASKETBALL;

    companion object {
        fun normalize(sportId: String?): LiveScoreType =
            values().firstOrNull { it.name.equals(sportId, ignoreCase = true) } ?: DEFAULT
    }
}
