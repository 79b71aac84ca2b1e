/*
 * Shows a list of scores in a RecyclerView, each in a simple live score holder, matching items by
 * id and rebinding them when they are no longer equal. Every row gets the same view type, the
 * ordinal of the sport type of the current live event, but onCreateViewHolder ignores it and
 * always inflates one layout.
 */
package im.arena.liveblog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.arena.livescorecard.LiveScoreType
import im.arena.realtimedata.model.Live
import im.arena.realtimedata.model.Scores

class LiveBlogAdapterLiveScore(
    private val liveBlogCallback: LiveBlogCallback?
) : ListAdapter<Scores, RecyclerView.ViewHolder>(
    object : DiffUtil.ItemCallback<Scores>() {
        override fun areItemsTheSame(oldItem: Scores, newItem: Scores): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Scores, newItem: Scores): Boolean {
            return oldItem == newItem
        }
    }
) {

    var live: Live? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.live_blog_view_holder_simple_live_score, parent, false)
        return LiveBlogViewHolderSimpleLiveScore(view, liveBlogCallback)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as LiveBlogViewHolderSimpleLiveScore).bind(getItem(position))
    }

    // The view type follows the sport of the current event
    override fun getItemViewType(position: Int): Int {
        // A null live, event info or sport passes a null id to normalize.
        return LiveScoreType.normalize(live?.eventInfo?.sport?.id).ordinal
    }

}
