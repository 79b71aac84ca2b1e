/*
 * Configures LiveBlog with the application once, before any activity is created.
 */
package im.arena.liveblog.example

import android.app.Application
import im.arena.liveblog.LiveBlog

class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LiveBlog.configure(this)
    }
}
