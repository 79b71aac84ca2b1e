/*
 * A single-row RecyclerView adapter for the load-more footer. The owner flips paging, and the
 * setter redraws row 0, whose holder then swaps the button and the progress. Clicks go to
 * LiveBlogCallback with the row's position within this adapter, so the receiver tells the footer
 * apart by the view id it gets rather than by position.
 */
package im.arena.liveblog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.arena.commons.gone
import im.arena.commons.visible

/**
 * The one-row footer below the posts: its button asks for the next page, and [paging] swaps the
 * button for a progress while that page loads.
 */
class LiveBlogAdapterMore(
    private val liveBlogCallback: LiveBlogCallback?
) : RecyclerView.Adapter<LiveBlogAdapterMore.ViewHolder>() {

    var paging: Boolean = false
        set(value) {
            field = value
            // Rebinds only the single row, and setting the same value again still redraws it.
            notifyItemChanged(0)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.live_blog_view_holder_more, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(paging)
    }

    /**
     * There is always exactly one row, so the footer exists even with no posts, and paging is
     * shown by swapping views rather than by adding a row.
     */
    override fun getItemCount(): Int = 1

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val buttonMore = view.findViewById<View>(R.id.live_blog_view_holder_more_button_more)
        private val progress = view.findViewById<View>(R.id.live_blog_view_holder_more_progress)

        init {
            buttonMore.setOnClickListener(this)
        }

        /**
         * Exactly one of the two views is visible at any time, so the button cannot be clicked
         * while a page is loading.
         */
        fun bind(paging: Boolean) {
            if (paging) {
                buttonMore.gone()
                progress.visible()
            } else {
                progress.gone()
                buttonMore.visible()
            }
        }

        override fun onClick(view: View?) {
            // The position is counted within this adapter, so it is 0 while the row is bound,
            // whatever the footer's place in the whole list.
            liveBlogCallback?.onItemClick(view, bindingAdapterPosition)
        }
    }
}
