/*
 * Fetches one live event from the cached API and hands it back decoded into Live. configure builds
 * the single instance from the Application, reading the API base url from a string resource, and
 * instance returns it. Cached.load does the network work on a new thread and answers through the
 * main looper.
 */
package im.arena.realtimedata

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import im.arena.liveblog.R
import im.arena.realtimedata.model.Live
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Entry point to the event data; [configure] has to run once before [instance].
 */
class RealTimeData private constructor(application: Application) {

    /**
     * The base url is read once, when the instance is built.
     */
    val cached = Cached(application.getString(R.string.realtimedata_cached_url))

    companion object {
        // Reading it before configure throws UninitializedPropertyAccessException, and a second
        // configure replaces it.
        private lateinit var instance: RealTimeData

        fun configure(application: Application) {
            instance = RealTimeData(application)
        }

        fun instance(): RealTimeData = instance
    }

    /**
     * The cached API at [url], which serves each event as JSON under its publisher's and its own
     * slug.
     */
    class Cached(private val url: String) {

        /**
         * Fetches the event on a background thread and answers on the main thread; a status other
         * than 2xx or an I/O error goes to [failure].
         */
        fun load(
            publisherSlug: String?,
            eventSlug: String?,
            success: (Live) -> Unit,
            failure: (Throwable) -> Unit
        ) {
            // Created on the calling thread before the worker starts. Both callbacks go through
            // it, so they always run on the main thread.
            val mainHandler = Handler(Looper.getMainLooper())
            thread {
                try {
                    val connection =
                        URL("$url/$publisherSlug/$eventSlug").openConnection() as HttpURLConnection
                    // Reading responseCode sends the request. A 404, for example, becomes an
                    // IOException naming the status and url, and the catch below passes it to
                    // failure.
                    if (connection.responseCode !in 200..299) {
                        throw IOException("HTTP ${connection.responseCode} for ${connection.url}")
                    }
                    // reader() decodes as UTF-8, and use closes the reader even when Gson throws.
                    val live = connection.inputStream.reader().use { reader ->
                        Gson().fromJson(reader, Live::class.java)
                    }
                    mainHandler.post { success(live) }
                } catch (exception: Exception) {
                    // Every exception ends here, including a JSON syntax error from Gson or a
                    // malformed url, so each load posts one of the two callbacks.
                    mainHandler.post { failure(exception) }
                }
            }
        }
    }
}
