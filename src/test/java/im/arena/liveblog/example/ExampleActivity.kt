/*
 * Makes one LiveBlog view the activity's whole content, then starts it with slugs from the intent
 * extras ("arena" and "final" when an extra is absent) and with the activity as lifecycle owner.
 * The callback only logs clicks.
 */
package im.arena.liveblog.example

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import im.arena.liveblog.LiveBlog
import im.arena.liveblog.LiveBlogCallback

/**
 * Shows the live blog of the event that the intent's slugs name, and logs each click.
 */
class ExampleActivity : AppCompatActivity() {

    /**
     * Extra keys; ExampleRun puts its slugs under these same names.
     */
    companion object {
        const val PUBLISHER_SLUG = "publisherSlug"
        const val EVENT_SLUG = "eventSlug"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val liveBlog = LiveBlog(this)
        setContentView(liveBlog)
        liveBlog.start(
            publisherSlug = intent.getStringExtra(PUBLISHER_SLUG) ?: "arena",
            eventSlug = intent.getStringExtra(EVENT_SLUG) ?: "final",
            lifecycleOwner = this,
            onItemClickListener = object : LiveBlogCallback {
                override fun onItemClick(view: View?, position: Int) {
                    // A null view logs its id as null.
                    Log.i("ExampleActivity", "click on view ${view?.id} at $position")
                }

                override fun onItemClick(view: View?, positionParent: Int, positionChild: Int) {
                    Log.i("ExampleActivity", "click on view ${view?.id} at $positionParent, option $positionChild")
                }
            }
        )
    }
}
