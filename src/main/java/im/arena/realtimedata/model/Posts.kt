/*
 * Data classes for a play-by-play post and its parts, which Gson or Firestore build from stored
 * documents. Every property has a default, so a missing field decodes as null, 0 or false. The
 * three user flags on Posts and the counts in Reactions are var, so they can be changed in place
 * without a copy.
 */
package im.arena.realtimedata.model

/**
 * A post of the play-by-play. [indexVote], [thumbsUpVoted] and [thumbsDownVoted] are not stored:
 * they hold this user's votes, read from the reactions.
 */
data class Posts(
    val key: String? = null,
    val publisherId: String? = null,
    val card: Any? = null,
    val poll: Poll? = null,
    val reactions: Reactions? = null,
    val action: Action? = null,
    val message: Message? = null,
    val priority: Int? = null,
    val sender: Sender? = null,
    val createdAt: Long? = null,
    val backgroundColor: String? = null,
    var indexVote: Int? = null,
    var thumbsUpVoted: Boolean = false,
    var thumbsDownVoted: Boolean = false
)

/**
 * HashMap iteration order is unspecified, so the string keys, "0" and "1" in the tests' documents,
 * are the only stable handle on an option.
 */
data class Poll(
    val question: String? = null,
    val options: HashMap<String, Option>? = null
)

/**
 * total defaults to 0, so an option without a count adds nothing. In the tests, totals 1 and 3
 * show as 25% and 75%.
 */
data class Option(
    val title: String? = null,
    val total: Int = 0
)

/**
 * The property names keep the stored snake_case field names because fields are mapped by name. A
 * missing count stays null rather than 0.
 */
data class Reactions(
    var thumbs_up: Int? = null,
    var thumbs_down: Int? = null,
    var clap: Int? = null
)

/**
 * time arrives as a String and period as an Int, the reverse of formatTimeLine, which takes time
 * as an Int and period as a String, so both must be converted before use.
 */
data class Action(
    val type: ActionType? = null,
    val golfClub: GolfClub? = null,
    val player: Player? = null,
    val playerIn: Player? = null,
    val playerOut: Player? = null,
    val team: Team? = null,
    val time: String? = null,
    val timeSec: Int? = null,
    val matchTime: Int? = null,
    val period: Int? = null
)

data class ActionType(
    val icon: String? = null
)

data class GolfClub(
    val name: String? = null,
    val image: String? = null
)

data class Player(
    val name: String? = null,
    val image: String? = null,
    val type: String? = null
)

data class Sender(
    val photoURL: String? = null,
    val displayName: String? = null
)

data class Message(
    val title: String? = null,
    val text: String? = null,
    val media: Media? = null
)

data class Media(
    val title: String? = null,
    val description: String? = null,
    val url: String? = null,
    val authorName: String? = null,
    val thumbnailUrl: String? = null,
    val type: String? = null,
    val authorUrl: String? = null,
    val videoUrl: String? = null,
    val providerName: String? = null,
    val providerUrl: String? = null
)
