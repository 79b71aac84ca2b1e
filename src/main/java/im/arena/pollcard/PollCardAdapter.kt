/*
 * Turns a list of poll options into clickable text rows. The owner replaces items and the listener
 * and then calls notify. Each row looks the listener up only when clicked, so a listener set after
 * binding still receives clicks. The row layout's root must be a TextView, because
 * onCreateViewHolder casts it.
 */
package im.arena.pollcard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import im.arena.liveblog.R
import kotlin.math.roundToInt

/**
 * The options of a poll, one row each: the title, and once voted its percentage, with the voted
 * row marked.
 */
class PollCardAdapter : RecyclerView.Adapter<PollCardAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Replaced whole by the owner; setting it alone does not redraw until a notify call follows.
     */
    var items: List<PollCardOptions> = emptyList()
    var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.poll_card_view_holder_option, parent, false) as TextView
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {
        init {
            // The position is read at click time, so it follows the row after moves. It is
            // RecyclerView.NO_POSITION (-1) when the row is no longer bound to this adapter.
            textView.setOnClickListener { view ->
                onItemClickListener?.onItemClick(view, bindingAdapterPosition)
            }
        }

        fun bind(option: PollCardOptions) {
            // A null indexVote means no vote yet, so only the title shows and the percentages stay
            // hidden.
            textView.text = if (option.indexVote == null) {
                option.title
            } else {
                textView.context.getString(
                    R.string.poll_card_option_percent,
                    option.title,
                    option.percent.roundToInt()
                )
            }
            // Selects the row whose position equals indexVote, e.g. indexVote 1 selects the second
            // row. A null indexVote never equals a position, so then no row is marked.
            textView.isSelected = option.indexVote == bindingAdapterPosition
        }
    }
}
