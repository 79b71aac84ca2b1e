/*
 * Drives the example under Robolectric: run serves the events folder over HTTP, writes the
 * Firestore JSON through writeDocuments, then launches ExampleActivity with slugs from system
 * properties. idleUntil turns the main looper until the recycler view has cards, texts() gathers
 * each card's visible strings for printing, and the decor view is drawn into a PNG. The finally
 * block stops the server, which frees its port even when a step throws.
 */
package im.arena.liveblog.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import im.arena.cachedapi.CachedApiServer
import im.arena.liveblog.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Runs the example: `mvn -B test -Dtest=ExampleRun`, with -Dexample.events=<folder>,
 * -Dexample.firestore=<file>, -Dexample.publisher=<slug> and -Dexample.event=<slug> for other data.
 * Prints each card's texts and draws the screen to target/example.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {

    @Test
    fun run() {
        // The port is fixed, so a second run at the same time fails to bind and throws before the
        // try.
        val server = CachedApiServer.start(
            File(System.getProperty("example.events", "src/test/resources/example/events")),
            CachedApiServer.DEFAULT_PORT
        )
        try {
            writeDocuments(
                File(System.getProperty("example.firestore", "src/test/resources/example/firestore.json")).readText()
            )
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
                .putExtra(ExampleActivity.PUBLISHER_SLUG, System.getProperty("example.publisher", "arena"))
                .putExtra(ExampleActivity.EVENT_SLUG, System.getProperty("example.event", "final"))
            // setup() runs create, start, resume and visible, so liveBlog.start has been called
            // and the views are attached when get() returns.
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            val recyclerView = activity.findViewById<RecyclerView>(R.id.live_blog_recycler_view)
            idleUntil { recyclerView.visibility == View.VISIBLE && recyclerView.childCount > 0 }

            // childCount counts only the cards laid out on screen, not every adapter item, so
            // cards past the bottom are not printed.
            for (index in 0 until recyclerView.childCount) {
                println("card $index: " + recyclerView.getChildAt(index).texts().joinToString(" | "))
            }

            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 is ignored; the target folder must already
            // exist.
            File("target/example.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            server.stop(0)
        }
    }
}

/**
 * Writes each document of a JSON object, {"collection/document/...": {fields}}, through the
 * Firestore API; whole numbers stay whole, as Firestore keeps them.
 */
fun writeDocuments(json: String) {
    // 3 is read as Long 3 and 2.5 as Double, where Gson's default reads every number as Double.
    val documents: Map<String, Map<String, Any>> =
        GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
            .fromJson(json, object : TypeToken<Map<String, Map<String, Any>>>() {}.type)
    // Paths alternate collection and document: "events/e1/posts/p1" gives events/e1, then the loop
    // adds posts/p1; an odd number of segments throws IndexOutOfBoundsException.
    documents.forEach { (path, fields) ->
        val segments = path.split("/")
        var document = FirebaseFirestore.getInstance().collection(segments[0]).document(segments[1])
        for (index in 2 until segments.size step 2) {
            document = document.collection(segments[index]).document(segments[index + 1])
        }
        document.set(fields, SetOptions.merge())
    }
}

/**
 * Runs the main looper, its clock 50 ms further each time so that animations end, until
 * [condition] holds, for at most ten seconds.
 */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // idleFor moves only the looper's clock, so the deadline uses the wall clock, and the
        // sleep gives threads outside the looper, such as the file server's, real time to work.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/**
 * The texts that a view shows, in layout order.
 */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    // Depth first in child order, so a card holding a title and a row of two labels gives [title,
    // label1, label2].
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
