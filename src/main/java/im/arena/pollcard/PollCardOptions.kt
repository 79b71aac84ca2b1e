package im.arena.pollcard

/**
 * One option of a poll: [indexVote] is the option this user voted for, null before a vote, and
 * [percent] the option's share of the votes.
 */
data class PollCardOptions(
    val title: String?,
    val indexVote: Int?,
    val percent: Float
)
