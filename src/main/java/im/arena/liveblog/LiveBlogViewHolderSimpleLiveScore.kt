/*
 * Shows a Scores model's two teams in a SimpleLiveScoreCard inside a RecyclerView row and passes
 * taps on the card to an optional LiveBlogCallback. The card is looked up once at construction,
 * and bind can run again each time the row is recycled.
 */
package im.arena.liveblog

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.arena.livescorecard.SimpleLiveScoreCard
import im.arena.realtimedata.model.Scores

/**
 * Live Blog View Holder - Simple Live Score
 */
class LiveBlogViewHolderSimpleLiveScore(view: View, private val liveBlogCallback: LiveBlogCallback?) :
    RecyclerView.ViewHolder(view), View.OnClickListener {

    private val simpleLiveScore: SimpleLiveScoreCard

    init {
        // The layout must contain this id, because the non-null property cannot hold a failed
        // lookup.
        simpleLiveScore = view.findViewById(R.id.live_blog_view_holder_simple_live_score)
        simpleLiveScore.setOnClickListener(this)
    }

    fun bind(scores: Scores) {
        // A null team sends null for each of its four fields, and build() runs after all setters.
        simpleLiveScore
            .teamAId(scores.teamA?.id)
            .teamAPhoto(scores.teamA?.image)
            .teamAAbbreviation(scores.teamA?.abbreviation)
            .teamAScore(scores.teamA?.score)
            .teamBId(scores.teamB?.id)
            .teamBPhoto(scores.teamB?.image)
            .teamBAbbreviation(scores.teamB?.abbreviation)
            .teamBScore(scores.teamB?.score)
            .build()
    }

    override fun onClick(view: View?) {
        // A null callback drops the tap, and the position can be RecyclerView.NO_POSITION if the
        // row is no longer bound.
        liveBlogCallback?.onItemClick(view, bindingAdapterPosition)
    }
}
