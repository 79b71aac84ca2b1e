/*
 * Small view helpers: two that switch visibility, and two setters that hide the view for null and
 * show it otherwise, so cards can pass nullable data straight in.
 */
package im.arena.commons

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.net.URL
import kotlin.concurrent.thread

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Shows the image at [url], fetched and decoded on a background thread; a null url hides the view.
 * A later call on the same view wins over a slower earlier one.
 */
fun ImageView.load(url: String?) {
    // The tag is set before the thread starts, and the main-thread check compares against it.
    tag = url
    setImageDrawable(null)
    if (url == null) return gone()
    visible()
    thread {
        // Any failure gives a null bitmap: a bad url, an I/O error or data that cannot be decoded.
        // The view then stays visible but blank.
        val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
        Handler(Looper.getMainLooper()).post {
            // Posted to the main looper because views may only be touched on the main thread.
            if (tag == url) setImageBitmap(bitmap)
        }
    }
}

/**
 * Shows [text], or hides the view when it is null.
 */
fun TextView.textOrGone(text: String?) {
    this.text = text
    if (text == null) gone() else visible()
}
