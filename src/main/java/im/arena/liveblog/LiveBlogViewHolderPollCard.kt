package im.arena.liveblog

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import im.arena.pollcard.PollCard
import im.arena.pollcard.PollCardAdapter
import im.arena.pollcard.PollCardOptions
import im.arena.realtimedata.model.Live
import im.arena.realtimedata.model.Option
import im.arena.realtimedata.model.Posts

class LiveBlogViewHolderPollCard(
    view: View,
    private val live: Live?,
    private val liveBlogCallback: LiveBlogCallback?
) : RecyclerView.ViewHolder(view), PollCardAdapter.OnItemClickListener {
    private val pollCard = view.findViewById<PollCard>(R.id.live_blog_view_holder_poll_card)

    init {
        pollCard.click(this)
    }


    fun bind(posts: Posts) {
        // Computed first because each option's percentage below is a share of this total.
        val totalVotes = calculateTotalVotes(posts.poll?.options)
        val indexVote = posts.indexVote

        pollCard
            .colorCard(posts.backgroundColor)
            .timeSec(posts.action?.timeSec)
            .matchTime(posts.action?.matchTime)
            .createdAt(posts.createdAt)
            .periodName(live?.eventInfo?.sport?.periods?.name)
            .periodTimeFormat(
                live?.publisher?.config?.periodTimeFormat
            )
            .title(posts.poll?.question)
            .totalVote(totalVotes)
            .click(this)
            .items(transformOptionToPollCardOptions(posts.poll?.options, indexVote, totalVotes.toFloat()))
            .build()
    }

    override fun onItemClick(view: View, position: Int) {
        // Reports both the card's adapter position and the tapped option's position within the
        // poll.
        liveBlogCallback?.onItemClick(view, bindingAdapterPosition, position)
    }

    /**
     * Calculates the total votes any poll question
     * @param poll represents poll data that has list of poll options.
     */
    private fun calculateTotalVotes(poll: HashMap<String, Option>?): Int {
        // A missing options map counts as zero votes.
        return poll?.values?.sumBy { it.total } ?: 0
    }

    /**
     * Converts Hashmap of Option into a list of [PollCardOptions]
     * @param poll represents poll data that has list of poll options.
     * @param indexVote represents index where user voted.
     * @param totalVotes represents total of votes.
     */
    private fun transformOptionToPollCardOptions(poll: HashMap<String, Option>?, indexVote: Int?, totalVotes: Float): List<PollCardOptions> {
        if (poll == null) return emptyList()

        // Options come out in HashMap iteration order, not key order, and all receive the same
        // indexVote. Each gets total * 100 / totalVotes, e.g. 3 of 12 votes gives 25.0. Options
        // with no votes get 0 without dividing, so a poll with no votes never yields NaN.
        return poll.entries.map {
            PollCardOptions(
                    it.value.title,
                    indexVote  ,
                    if (it.value.total > 0) it.value.total * 100 / totalVotes else 0F)
        }
    }
}
