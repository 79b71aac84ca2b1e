/*
 * Shows a poll: its title, time line, created-at text, vote total, and a nested RecyclerView of
 * options. init creates the options list once, with the card's own PollCardAdapter. build then
 * pushes the stored listener and items into that adapter and tells it to redraw. Unlike BasicCard,
 * the texts go straight to the views, and the created-at text is not refreshed, so it stays as it
 * was at the last build.
 */
package im.arena.pollcard

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import im.arena.commons.formatCreatedAt
import im.arena.commons.formatTimeLine
import im.arena.commons.textOrGone
import im.arena.liveblog.R

/**
 * The card of a poll. Each setter keeps its value and returns the card; [build] puts them on
 * screen, the options through [PollCardAdapter].
 */
class PollCard @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : LinearLayout(context, attributeSet) {

    private var colorCard: String? = null
    private var timeSec: Int? = null
    private var matchTime: Int? = null
    private var createdAt: Long? = null
    private var periodName: String? = null
    private var periodTimeFormat: String? = null
    private var title: String? = null
    /**
     * A plain count that defaults to 0, so an unset total still fills the vote line with 0.
     */
    private var totalVote = 0
    private var onItemClickListener: PollCardAdapter.OnItemClickListener? = null
    private var items: List<PollCardOptions> = emptyList()

    /**
     * One adapter serves for the card's whole life; build swaps its data instead of replacing it.
     */
    private val pollCardAdapter = PollCardAdapter()

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.poll_card, this)
        // The vertical LinearLayoutManager stacks one option per row.
        findViewById<RecyclerView>(R.id.poll_card_recycler_view_options).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = pollCardAdapter
        }
    }

    fun colorCard(colorCard: String?) = apply { this.colorCard = colorCard }
    fun timeSec(timeSec: Int?) = apply { this.timeSec = timeSec }
    fun matchTime(matchTime: Int?) = apply { this.matchTime = matchTime }
    fun createdAt(createdAt: Long?) = apply { this.createdAt = createdAt }
    fun periodName(periodName: String?) = apply { this.periodName = periodName }
    fun periodTimeFormat(periodTimeFormat: String?) = apply { this.periodTimeFormat = periodTimeFormat }
    fun title(title: String?) = apply { this.title = title }
    fun totalVote(totalVote: Int) = apply { this.totalVote = totalVote }
    fun click(onItemClickListener: PollCardAdapter.OnItemClickListener) =
        apply { this.onItemClickListener = onItemClickListener }
    fun items(items: List<PollCardOptions>) = apply { this.items = items }

    /**
     * Changed items or a changed listener reach the adapter only here, so the card must be built
     * again after setting them.
     */
    fun build(): PollCard {
        text(R.id.poll_card_text_view_title, title)
        // Time and period are passed as null, so only seconds, match time and period name can
        // appear, e.g. timeSec 30 with periodName "HT" gives "30\" HT".
        text(R.id.poll_card_text_view_time, formatTimeLine(null, timeSec, matchTime, null, periodName))
        text(R.id.poll_card_text_view_created_at, formatCreatedAt(createdAt, periodTimeFormat))
        // Never null, so the total line always shows, even with 0 votes.
        text(R.id.poll_card_text_view_total_vote, context.getString(R.string.poll_card_total_votes, totalVote))
        // Color.parseColor throws on an unparsable colour, and null clears any earlier background.
        setBackgroundColor(colorCard?.let { Color.parseColor(it) } ?: Color.TRANSPARENT)
        pollCardAdapter.onItemClickListener = onItemClickListener
        pollCardAdapter.items = items
        // The list is replaced whole, without diffing, so every row binds again, which also
        // refreshes the voted mark.
        pollCardAdapter.notifyDataSetChanged()
        return this
    }

    /**
     * Writes the view at once; a null value hides it.
     */
    private fun text(id: Int, value: String?) = findViewById<TextView>(id).textOrGone(value)
}
