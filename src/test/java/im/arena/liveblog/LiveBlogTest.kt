/*
 * Robolectric tests that run LiveBlog inside a real activity. Each test writes an event JSON file
 * for the cached-API server, writes posts and reactions as Firestore documents, starts the blog,
 * and then waits with idleUntil until the screen shows what it expects. Assertions read the
 * visible texts of the list through texts(). Callback clicks and loadingState values are recorded
 * in lists and checked afterwards.
 */
package im.arena.liveblog

import android.app.Application
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import im.arena.analytics.Analytics
import im.arena.basiccard.BasicCard
import im.arena.cachedapi.CachedApiServer
import im.arena.liveblog.example.idleUntil
import im.arena.liveblog.example.texts
import im.arena.liveblog.example.writeDocuments
import im.arena.pollcard.PollCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.UUID

/**
 * Drives LiveBlog as an app does, against the stand-ins. The Firestore stand-in lives as long as
 * the JVM, so each test has an event key of its own.
 */
@RunWith(RobolectricTestRunner::class)
class LiveBlogTest {

    companion object {
        /**
         * Files are laid out as publisher/event, the same shape as the path that Cached.load
         * requests.
         */
        private val EVENTS = File("target/test-events")

        @BeforeClass
        @JvmStatic
        fun serveEvents() {
            // A server that an earlier class started serves the same folder.
            runCatching { CachedApiServer.start(EVENTS, CachedApiServer.DEFAULT_PORT) }
        }
    }

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh UUID and no other
     * test's posts or reactions land under its key.
     */
    private val event = "event-" + UUID.randomUUID()
    /**
     * Each click is recorded as "viewId position" or "viewId parent child", so the tests compare
     * both overloads as plain strings.
     */
    private val clicks = mutableListOf<String>()
    /**
     * Every loadingState value, in the order it arrived.
     */
    private val states = mutableListOf<LiveBlogViewData>()
    private lateinit var controller: ActivityController<AppCompatActivity>
    private lateinit var liveBlog: LiveBlog

    /**
     * The default body only names the key; a test passes its own eventInfo members to add
     * pagination, scores or autoScore, or to leave the key out. The publisher id pub-1 matches the
     * publisherId that post writes.
     */
    private fun serveEvent(eventInfo: String = """"key": "$event"""") =
        File(EVENTS, "pub/$event").apply { parentFile!!.mkdirs() }
            .writeText("""{"publisher": {"_id": "pub-1"}, "eventInfo": {$eventInfo}}""")

    /**
     * Writes a post whose title is its key; [fields] are JSON values that replace or add fields.
     */
    private fun post(key: String, vararg fields: Pair<String, String>) {
        // By default each post has priority 0 and createdAt 1. Map plus keeps the right-hand
        // value, so pairs in fields override those defaults.
        val all = mapOf(
            "key" to "\"$key\"",
            "publisherId" to "\"pub-1\"",
            "priority" to "0",
            "createdAt" to "1",
            "message" to """{"title": "$key"}"""
        ) + fields
        // For example, post("a") writes events/<event>/play-by-play/a with key, publisherId,
        // priority, createdAt and a message titled "a".
        writeDocuments(
            """{"events/$event/play-by-play/$key": {${all.entries.joinToString { "\"${it.key}\": ${it.value}" }}}}"""
        )
    }

    private fun start(): LiveBlog {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        liveBlog = LiveBlog(controller.get())
        controller.get().setContentView(liveBlog)
        // Observed before start so that no posted state is missed.
        liveBlog.loadingState.observe(controller.get()) { states += it }
        liveBlog.start("pub", event, controller.get(), object : LiveBlogCallback {
            override fun onItemClick(view: View?, position: Int) {
                clicks += "${view?.id} $position"
            }

            override fun onItemClick(view: View?, positionParent: Int, positionChild: Int) {
                clicks += "${view?.id} $positionParent $positionChild"
            }
        })
        return liveBlog
    }

    private fun recyclerView() = liveBlog.findViewById<RecyclerView>(R.id.live_blog_recycler_view)

    /**
     * Texts of every text view in the list, so assertions filter or search them rather than index
     * them.
     */
    private fun shown() = recyclerView().texts()

    /**
     * Asserted non-null, so the card at that position must already be laid out.
     */
    private fun card(position: Int) = recyclerView().findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Visibility of the list is taken as the sign that the first load has finished.
     */
    private fun startAndShow(): LiveBlog =
        start().also { idleUntil { recyclerView().visibility == View.VISIBLE } }

    /**
     * Idles for 300 ms, long enough for what would show to show.
     */
    private fun settle() {
        val until = System.currentTimeMillis() + 300
        // Waits by wall clock rather than for a condition, for assertions that something did not
        // appear.
        idleUntil { System.currentTimeMillis() > until }
    }

    /**
     * Reads .result directly, which the Tasks API allows only once the task has completed. Returns
     * the field map of each reaction for this post and event.
     */
    private fun reactions(key: String) = FirebaseFirestore.getInstance().collection("reactions")
        .whereEqualTo("messageId", key).whereEqualTo("eventId", event).get().result.documents.map { it.data }

    @Test
    fun startBeforeConfigureThrowsAndAfterItLoads() {
        // Clears the static application field by reflection so that start sees a LiveBlog with no
        // configure. It is put back through configure below so the later tests keep working.
        val field = LiveBlog::class.java.getDeclaredField("application").apply { isAccessible = true }
        val application = field.get(null) as Application
        field.set(null, null)
        assertThrows(IllegalAccessException::class.java) {
            LiveBlog(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()).start("pub", event)
        }

        LiveBlog.configure(application)
        serveEvent()
        post("a")
        startAndShow()
        // Filtered to "a", because other views also show text.
        assertEquals(listOf("a"), shown().filter { it == "a" })
    }

    @Test
    fun startShowsScoreThenPostsByPriorityAndTimeWithinThePageWithoutCards() {
        // pagination 4 with five posts. One of them carries a card, and the tests expect cards
        // never to show.
        serveEvent(
            """"key": "$event", "pagination": 4, "scores": [{"id": "s",
            "teamA": {"abbreviation": "HOM", "score": 2}, "teamB": {"abbreviation": "AWY"}}]"""
        )
        post("old", "createdAt" to "10")
        post("new", "createdAt" to "30")
        post("pinned", "priority" to "1")
        post("carded", "createdAt" to "40", "card" to """{"type": "yellow"}""")
        post(
            "poll", "createdAt" to "20", "poll" to """{"question": "Who wins?",
            "options": {"0": {"title": "Home", "total": 3}, "1": {"title": "Away", "total": 9}}}"""
        )
        startAndShow()

        idleUntil { liveBlog.findViewById<View>(R.id.live_blog_progress).visibility == View.GONE }
        val titles = listOf("HOM", "pinned", "new", "Who wins?", "old", "carded")
        // Sorted by priority and then newest first, the page of four is pinned, carded, new and
        // poll. Carded is dropped, so old, the fifth post, never shows.
        assertEquals(listOf("HOM", "pinned", "new", "Who wins?"), shown().filter { it in titles })
        // 2 is HOM's score, and 0 stands in for the missing AWY score. 12 votes is 3 + 9.
        assertTrue(shown().containsAll(listOf("2", "0", "AWY", "Pinned", "Home", "Away", "12 votes")))
        // Position 0 is the score card, so position 1 is pinned and position 3 is the poll.
        assertTrue(card(1) is BasicCard && card(3) is PollCard)
    }

    @Test
    fun loadErrorsPostErrorCacheAndShowRetry() {
        // Without a key the load must fail with "Invalid EventId!", posted as ERROR_CACHE.
        serveEvent(""""pagination": 5""")
        start()
        idleUntil { states.isNotEmpty() }
        assertEquals(LiveBlogState.ERROR_CACHE, states[0].state)
        assertEquals("Invalid EventId!", states[0].throwable?.message)

        // The retry then finds no file and must report an IOException.
        File(EVENTS, "pub/$event").delete()
        liveBlog.findViewById<View>(R.id.live_button_retry).performClick()
        idleUntil { states.size == 2 }
        assertEquals(LiveBlogState.ERROR_CACHE, states[1].state)
        assertTrue(states[1].throwable is java.io.IOException)
        // After a failure, only the retry button stays visible.
        assertEquals(View.GONE, liveBlog.findViewById<View>(R.id.live_blog_progress).visibility)
        assertEquals(View.GONE, recyclerView().visibility)
        assertEquals(View.VISIBLE, liveBlog.findViewById<View>(R.id.live_button_retry).visibility)
    }

    @Test
    fun retryLoadsTheEventAgain() {
        // Nothing is served yet, so the first load fails. The retry must fetch again and find the
        // file and post written afterwards.
        start()
        idleUntil { states.isNotEmpty() }
        serveEvent()
        post("a")
        liveBlog.findViewById<View>(R.id.live_button_retry).performClick()
        idleUntil { recyclerView().visibility == View.VISIBLE }
        assertTrue("a" in shown())
        assertEquals(View.GONE, liveBlog.findViewById<View>(R.id.live_button_retry).visibility)
    }

    @Test
    fun loadingStateReachesAnObserverOnce() {
        start()
        idleUntil { states.isNotEmpty() }
        val late = mutableListOf<LiveBlogViewData>()
        // An observer added after delivery must get nothing, and the first observer must not get
        // the state twice.
        liveBlog.loadingState.observe(controller.get()) { late += it }
        settle()
        assertEquals(1, states.size)
        assertEquals(emptyList<LiveBlogViewData>(), late)
    }

    @Test
    fun newAndChangedPostsShowLive() {
        serveEvent()
        post("a")
        startAndShow()
        // A new document and a rewrite of an existing one must both reach the screen without a
        // reload.
        post("b")
        post("a", "message" to """{"title": "a changed"}""")
        idleUntil { shown().containsAll(listOf("a changed", "b")) }
    }

    @Test
    fun liveScoreFollowsItsDocumentAlsoAfterPauseAndResume() {
        // autoScore is on, and externalId equals the event key; the test then drives the score
        // through livescores/<event>.
        serveEvent(
            """"key": "$event", "autoScore": true, "officialEvent": {"externalId": "$event"},
            "scores": [{"id": "s", "teamA": {"abbreviation": "HOM", "score": 1}, "teamB": {}}]"""
        )
        post("a")
        startAndShow()
        val score = { liveBlog.findViewById<TextView>(R.id.simple_live_score_card_text_view_team_a_score).text }
        assertEquals("1", score())

        writeDocuments("""{"livescores/$event": {"id": "s", "teamA": {"score": 2}, "teamB": {}}}""")
        idleUntil { score() == "2" }

        // An update written after pause and resume must still arrive.
        controller.pause().resume()
        writeDocuments("""{"livescores/$event": {"id": "s", "teamA": {"score": 3}, "teamB": {}}}""")
        idleUntil { score() == "3" }
    }

    @Test
    fun reactionsAreWrittenCountedMarkedAndReported() {
        serveEvent()
        // The counts start at up absent, down 2 and clap 3, so one click on each gives Like 1,
        // Dislike 3 and Clap 4.
        post("a", "reactions" to """{"thumbs_down": 2, "clap": 3}""")
        startAndShow()
        val ids = listOf(
            R.id.basic_card_text_view_thumbs_up,
            R.id.basic_card_text_view_thumbs_down,
            R.id.basic_card_text_view_claps
        )
        ids.forEach { card(0).findViewById<View>(it).performClick() }
        idleUntil { reactions("a").size == 3 && shown().contains("Clap 4") }

        assertTrue(shown().containsAll(listOf("Like 1", "Dislike 3")))
        // Only the thumbs pair is checked for selection.
        assertTrue(ids.take(2).all { card(0).findViewById<View>(it).isSelected })
        val written = reactions("a")
        // Reaction values are compared by the part before any slash.
        assertEquals(listOf("thumbs_up", "thumbs_down", "clap"), written.map { "${it["reaction"]}".substringBefore("/") })
        written.forEach {
            // Each reaction document carries the item type, the publisher, the post key, this
            // install's Analytics user id and the event key.
            assertEquals(listOf("post", "pub-1", "a", Analytics.userId(), event),
                listOf(it["itemType"], it["publisherId"], it["itemId"], it["userId"], it["eventId"]))
        }
        // Each click reaches the callback as "<view id> 0", card 0, in click order.
        assertEquals(ids.map { "$it 0" }, clicks)
    }

    @Test
    fun pollVoteIsWrittenShownAndReported() {
        serveEvent()
        post("p", "poll" to """{"question": "Q", "options": {"0": {"title": "Yes"}, "1": {"title": "No"}}}""")
        startAndShow()
        val options = card(0).findViewById<RecyclerView>(R.id.poll_card_recycler_view_options)
        // Clicking the second option votes for index 1.
        options.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // After the vote both rows show title and percent. Both totals were absent, so each shows
        // 0%.
        idleUntil { "No 0%" in shown() }

        // A poll vote is stored as "poll/<option index>".
        assertEquals("poll/1", reactions("p").single()["reaction"])
        assertTrue("Yes 0%" in shown())
        // The poll click reports the option row's view id with parent 0 and child 1.
        assertEquals(listOf("${R.id.poll_card_view_holder_option} 0 1"), clicks)
    }

    @Test
    fun votesOfThisUserMarkThePostsFromTheFirstReactionOnEach() {
        // Configured first so that userId exists before the reactions carry it.
        Analytics.configure(RuntimeEnvironment.getApplication(), "pub-1")
        val user = Analytics.userId()
        // Post a gets clap/1 and then thumbs_up, b gets thumbs_down, and p gets poll/1.
        listOf("a" to "clap/1", "a" to "thumbs_up", "b" to "thumbs_down", "p" to "poll/1").forEach { (key, reaction) ->
            writeDocuments(
                """{"reactions/${UUID.randomUUID()}": {"reaction": "$reaction", "messageId": "$key",
                "itemId": "$key", "userId": "$user", "eventId": "$event"}}"""
            )
        }
        serveEvent()
        post("a", "createdAt" to "3")
        post("b", "createdAt" to "2")
        post("p", "poll" to """{"question": "Q", "options": {"0": {"title": "Yes", "total": 1}, "1": {"title": "No", "total": 3}}}""")
        startAndShow()

        // Card 0 is a (createdAt 3). Only its first reaction, clap/1, counts, so its later
        // thumbs_up leaves thumbs up unmarked.
        assertFalse(card(0).findViewById<View>(R.id.basic_card_text_view_thumbs_up).isSelected)
        assertTrue(card(1).findViewById<View>(R.id.basic_card_text_view_thumbs_down).isSelected)
        // Totals 1 and 3 make 25% and 75%, which show because this user has voted.
        assertTrue(shown().containsAll(listOf("Yes 25%", "No 75%")))
        val options = card(2).findViewById<RecyclerView>(R.id.poll_card_recycler_view_options)
        // Option 1 is selected, matching poll/1.
        assertTrue(options.findViewHolderForAdapterPosition(1)!!.itemView.isSelected)
    }

    @Test
    fun moreDoublesThePageAlsoWhenItHoldsOnlyCards() {
        // With pagination 1 the first page holds only the newer carded post, which is dropped, so
        // b stays absent until More is clicked.
        serveEvent(""""key": "$event", "pagination": 1""")
        post("carded", "createdAt" to "2", "card" to """{"type": "yellow"}""")
        post("b")
        startAndShow()
        assertFalse("b" in shown())
        liveBlog.findViewById<View>(R.id.live_blog_view_holder_more_button_more).performClick()
        idleUntil { "b" in shown() }
    }

    @Test
    fun streamsStopWhilePausedAndAfterDestroy() {
        serveEvent()
        post("a")
        startAndShow()
        // While paused, the new post must not appear even after waiting; on resume it must catch
        // up.
        controller.pause()
        post("b")
        settle()
        assertFalse("b" in shown())
        controller.resume()
        idleUntil { "b" in shown() }

        // After destroy the card view still exists, so performClick runs, but neither that click
        // nor post c may come through.
        controller.pause().stop().destroy()
        post("c")
        card(0).findViewById<View>(R.id.basic_card_text_view_thumbs_up).performClick()
        settle()
        assertFalse("c" in shown())
        assertEquals("the callback is dropped", emptyList<String>(), clicks)
    }

    @Test
    fun pageSizeAndSlugsSurviveInstanceState() {
        serveEvent()
        (10..22).forEach { post("p$it", "createdAt" to "$it") }
        startAndShow()
        // Twelve posts plus the footer row.
        assertEquals(12 + 1, recyclerView().adapter!!.itemCount)
        // The footer row is created only once it is scrolled into view, hence the scroll and the
        // wait for its button.
        recyclerView().scrollToPosition(12)
        idleUntil { liveBlog.findViewById<View>(R.id.live_blog_view_holder_more_button_more) != null }
        liveBlog.findViewById<View>(R.id.live_blog_view_holder_more_button_more).performClick()
        // All thirteen posts plus the footer.
        idleUntil { recyclerView().adapter!!.itemCount == 13 + 1 }

        val state = SparseArray<android.os.Parcelable>()
        // Views without an id do not save hierarchy state, and the new LiveBlog shares the id so
        // the saved state is found.
        liveBlog.id = 7
        liveBlog.saveHierarchyState(state)
        val restored = LiveBlog(controller.get()).apply { id = 7 }
        controller.get().setContentView(restored)
        restored.restoreHierarchyState(state)
        // The retry starts a load with no start call, so the slugs must come from the restored
        // state. The thirteen rows show that the grown page size survived too.
        restored.findViewById<View>(R.id.live_button_retry).performClick()
        val recyclerView = restored.findViewById<RecyclerView>(R.id.live_blog_recycler_view)
        idleUntil { recyclerView.visibility == View.VISIBLE && recyclerView.adapter!!.itemCount == 13 + 1 }
    }
}
