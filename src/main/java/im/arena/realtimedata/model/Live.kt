/*
 * Typed view of a cached event: Live holds the event's info and its publisher. EventInfo carries
 * pagination, the score rows, the sport with its positions and periods, and the reaction mode.
 * Publisher carries a config with the summary word and a period time format.
 */
package im.arena.realtimedata.model

// The event as the cached API serves it. Every property has a default so that Gson and Firestore
// can build these classes from whatever fields a document holds.

data class Live(
    val eventInfo: EventInfo? = null,
    val publisher: Publisher? = null
)

data class EventInfo(
    val key: String? = null,
    val pagination: Long? = null,
    val autoScore: Boolean? = null,
    val officialEvent: OfficialEvent? = null,
    val scores: List<Scores>? = null,
    val sport: Sport? = null,
    val reactionType: String? = null
)

data class OfficialEvent(
    val externalId: String? = null
)

data class Sport(
    val id: String? = null,
    val positions: Map<String, Position>? = null,
    val periods: Periods? = null
)

data class Position(
    val name: String? = null
)

data class Periods(
    val name: String? = null
)

/**
 * _id keeps the stored field name unchanged, because Gson maps JSON fields to properties by name.
 */
data class Publisher(
    val _id: String? = null,
    val config: Config? = null
)

data class Config(
    val summaryWord: String? = null,
    val periodTimeFormat: String? = null
)

/**
 * One score row per entry of EventInfo.scores; teamA and teamB may each be an empty object, and
 * then every field of that Team is null.
 */
data class Scores(
    val id: String? = null,
    val teamA: Team? = null,
    val teamB: Team? = null
)

data class Team(
    val id: String? = null,
    val image: String? = null,
    val abbreviation: String? = null,
    val score: Int? = null
)
