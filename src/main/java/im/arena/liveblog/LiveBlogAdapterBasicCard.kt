/*
 * Shows live blog posts in a RecyclerView, using a poll card for posts that carry a poll and a
 * basic card for all others. getItemViewType picks the type from the post, onCreateViewHolder
 * inflates the matching layout and builds its holder, and onBindViewHolder casts the holder back
 * by the same rule before binding. The live and lifecycleOwner properties are read only when
 * holders are created, so they should be set before rows first appear; holders built earlier keep
 * the references they were given.
 */
package im.arena.liveblog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import im.arena.realtimedata.model.Live
import im.arena.realtimedata.model.Posts

class LiveBlogAdapterBasicCard(
    private val liveBlogCallback: LiveBlogCallback?
) : ListAdapter<Posts, RecyclerView.ViewHolder>(
    object : DiffUtil.ItemCallback<Posts>() {
        override fun areItemsTheSame(oldItem: Posts, newItem: Posts): Boolean {
            // Identity is the post key, so a post whose content changed is updated in place
            // instead of being removed and inserted.
            return oldItem.key == newItem.key
        }

        override fun areContentsTheSame(oldItem: Posts, newItem: Posts): Boolean {
            return oldItem == newItem
        }
    }
) {

    companion object {
        private const val BASIC_CARD = 3243
        private const val POLL_CARD = 5342
    }

    var lifecycleOwner: LifecycleOwner? = null
    var live: Live? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            POLL_CARD -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.live_blog_view_holder_poll_card, parent, false)
                LiveBlogViewHolderPollCard(
                    view = view,
                    live = live,
                    liveBlogCallback = liveBlogCallback
                )
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.live_blog_view_holder_basic_card, parent, false)
                LiveBlogViewHolderBasicCard(
                    view = view,
                    live = live,
                    lifecycleOwner = lifecycleOwner,
                    liveBlogCallback = liveBlogCallback
                )
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // The cast holds because getItemViewType gives the same answer here as it did when
            // onCreateViewHolder built the holder for this position.
            POLL_CARD -> (holder as LiveBlogViewHolderPollCard).bind(getItem(position))
            else -> (holder as LiveBlogViewHolderBasicCard).bind(getItem(position))
        }

    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).poll != null) {
            POLL_CARD
        } else {
            BASIC_CARD
        }
    }

}
