/*
 * Receives the live blog's clicks; the two overloads differ only in how many positions they take,
 * and view is nullable, so an implementation reads its id with a safe call.
 */
package im.arena.liveblog

import android.view.View

/**
 * Receives the clicks of the live blog: [onItemClick] with one position for cards and buttons,
 * with two for a poll option inside a card.
 */
interface LiveBlogCallback {
    fun onItemClick(view: View?, position: Int)

    fun onItemClick(view: View?, positionParent: Int, positionChild: Int)
}
