/*
 * Hosts a live blog widget: one RecyclerView shows an optional live score, the event's posts and a
 * load-more footer, all fed by Firestore. The host calls configure once with the Application, then
 * start with a publisher slug and an event slug. start loads the event through RealTimeData's
 * cache, keeps its publisher id, widget key and page size, and opens snapshot listeners on the
 * event's play-by-play posts and, when enabled, on its live score. Each posts snapshot is
 * filtered, combined with the current user's stored reactions, and submitted to the post adapter.
 * The view observes the given LifecycleOwner to restart or remove its listeners, and vote, poll
 * and footer clicks write reaction documents or widen the page before being passed to the host's
 * callback.
 */
package im.arena.liveblog

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import im.arena.analytics.Analytics
import im.arena.commons.MutableSingleLiveData
import im.arena.commons.RegexManager
import im.arena.commons.gone
import im.arena.commons.visible
import im.arena.realtimedata.RealTimeData
import im.arena.realtimedata.model.OrderBy
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.model.Priority
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.repository.LiveScoreRepository
import im.arena.realtimedata.repository.PlayByPlayRepository

/**
 * The three adapters are built with this view, which implements LiveBlogCallback. The two
 * onItemClick overloads below look up the clicked post in the post adapter, act on it, and then
 * pass the event on to the host's callback.
 */
class LiveBlog @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr), LifecycleObserver, LiveBlogCallback,
    View.OnClickListener {

    companion object {
        private const val EXCEPTION_MESSAGE =
            "LiveBlog not configured! Call LiveBlog.configure() in Application's onCreate() method."
        /**
         * Bundle keys used by onSaveInstanceState for the super state and the five settings;
         * onRestoreInstanceState must read back the same keys.
         */
        private const val INSTANCE_STATE_KEY = "instanceState"
        private const val INSTANCE_STATE_TOTAL_PER_PAGE = "instanceStateIcon"
        private const val INSTANCE_STATE_PUBLISHER_SLUG = "instanceStatePublisherSlug"
        private const val INSTANCE_STATE_PUBLISHER_ID = "instanceStatePublisherId"
        private const val INSTANCE_STATE_WIDGET_KEY = "instanceStateWidgetKey"
        private const val INSTANCE_STATE_EVENT_SLUG = "instanceStateEventSlug"

        /**
         * Set once by configure and shared by every LiveBlog instance; loadEvent passes it to
         * startAnalytics, so configure must run before any view starts.
         */
        private lateinit var application: Application

        /**
         * Must run before start, from Application.onCreate as the exception message asks. It also
         * configures RealTimeData, whose cache loadEvent reads from.
         */
        fun configure(application: Application) {
            this.application = application
            RealTimeData.configure(application)
        }

        /**
         * Returns nothing and only guards: it throws IllegalAccessException with EXCEPTION_MESSAGE
         * when configure has not run. start calls it first, so nothing loads without an
         * application.
         */
        private fun isInitialized() {
            if (!this::application.isInitialized) {
                throw IllegalAccessException(EXCEPTION_MESSAGE)
            }
        }
    }

    /**
     * Number of posts each play-by-play query asks for. It starts at 12, is replaced by the
     * event's pagination value when one is set, and doubles on each more click, e.g. 12, 24, 48.
     * It is saved and restored with the view state.
     */
    private var totalPerPage: Long = 12

    /**
     * Both slugs are set by start and kept for the retry button, which reloads the event with the
     * same values.
     */
    private var publisherSlug: String? = null
    private var eventSlug: String? = null
    /**
     * Both are taken from the loaded event. widgetKey is the event key, used as eventId in
     * reactions and queries. publisherId is the publisher's _id, used as the analytics write key
     * and stored in reactions.
     */
    private var widgetKey: String? = null
    private var publisherId: String? = null
    /**
     * The host's callback; every click handled here is forwarded to it, and onDestroy clears it.
     */
    private var liveBlogCallback: LiveBlogCallback? = null
    /**
     * Kept so retry can reload, and handed to the post adapter. start adds this view as its
     * observer and onDestroy removes it.
     */
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * Registrations of the open snapshot listeners. stopStreaming removes them, so a restart does
     * not leave two listeners feeding the same adapter.
     */
    private var listenerRegistrationPlayByPlay: ListenerRegistration? = null
    private var listenerRegistrationLiveScore: ListenerRegistration? = null

    /**
     * Property initializers run before init, so the adapters already exist when init attaches
     * them.
     */
    private val liveBlogAdapterLiveScore = LiveBlogAdapterLiveScore(this)
    private val liveBlogAdapterBasicCard = LiveBlogAdapterBasicCard(this)
    private val liveBlogAdapterMore = LiveBlogAdapterMore(this)

    init {
        // Inflates into this frame, so the child views looked up below exist from construction on.
        View.inflate(context, R.layout.live_blog, this)

        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        // Retry clicks reach onClick, which reloads the event.
        val buttonRetry = findViewById<AppCompatButton>(R.id.live_button_retry)
        buttonRetry.setOnClickListener(this)

        val recyclerViewLiveBlog = findViewById<RecyclerView>(R.id.live_blog_recycler_view)
        recyclerViewLiveBlog.layoutManager = LinearLayoutManager(context)

        // The order fixes the layout: score first, then posts, then the more footer at the end.
        recyclerViewLiveBlog.adapter = ConcatAdapter(
            liveBlogAdapterLiveScore,
            liveBlogAdapterBasicCard,
            liveBlogAdapterMore
        )
    }

    /**
     * Wraps the super state in a Bundle along with the page size, both slugs, the publisher id and
     * the widget key. Listeners, adapter contents, the callback and the lifecycle owner are not
     * saved.
     */
    override fun onSaveInstanceState(): Bundle {
        val bundle = Bundle()

        bundle.putParcelable(
            INSTANCE_STATE_KEY,
            super.onSaveInstanceState()
        )

        bundle.putLong(
            INSTANCE_STATE_TOTAL_PER_PAGE,
            totalPerPage
        )

        bundle.putString(
            INSTANCE_STATE_PUBLISHER_SLUG,
            publisherSlug
        )

        bundle.putString(
            INSTANCE_STATE_PUBLISHER_ID,
            publisherId
        )

        bundle.putString(
            INSTANCE_STATE_EVENT_SLUG,
            eventSlug
        )

        bundle.putString(
            INSTANCE_STATE_WIDGET_KEY,
            widgetKey
        )

        return bundle
    }

    /**
     * Reads the same keys back; a missing long reads as 0 and missing strings read as null. Only a
     * Bundle is handled: any other state is ignored, and super is not called for it.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            totalPerPage = state.getLong(INSTANCE_STATE_TOTAL_PER_PAGE)

            publisherSlug = state.getString(INSTANCE_STATE_PUBLISHER_SLUG)

            publisherId = state.getString(INSTANCE_STATE_PUBLISHER_ID)

            eventSlug = state.getString(INSTANCE_STATE_EVENT_SLUG)

            widgetKey = state.getString(INSTANCE_STATE_WIDGET_KEY)

            // The super state is restored last, from the parcelable stored under
            // INSTANCE_STATE_KEY.
            super.onRestoreInstanceState(
                state.getParcelable(
                    INSTANCE_STATE_KEY
                )
            )
        }
    }

    /**
     * Only the retry button is handled. It reruns loadEvent with the saved owner and slugs, which
     * shows the progress bar again.
     */
    override fun onClick(view: View?) {
        if (view?.id == R.id.live_button_retry) {
            loadEvent(
                lifecycleOwner,
                publisherSlug,
                eventSlug
            )
        }
    }

    /**
     * Handles clicks that carry a child index, such as poll options. The post is read by
     * positionParent from the post adapter's list. A poll option click writes a new reaction
     * document and, once the write succeeds, changes the post and redraws it. The host callback
     * runs at once for any view, without waiting for the write.
     */
    override fun onItemClick(view: View?, positionParent: Int, positionChild: Int) {

        val postCard: Posts =
            liveBlogAdapterBasicCard.currentList[positionParent]

        // messageId and itemId are both the post's key, and eventId is widgetKey, the event key
        // stored by loadEvent. Missing values are written as empty strings.
        val publisherId: String = postCard.publisherId ?: ""
        val messageId: String = postCard.key ?: ""
        val itemId: String = postCard.key ?: ""
        val eventId: String = widgetKey ?: ""

        when (view?.id) {
            R.id.poll_card_view_holder_option -> {
                // The reaction holds the option index, e.g. option 2 gives poll/2.
                // findIndexVotePollCardByPostKey later reads the number back from this form.
                val userId = Analytics.userId()

                // document() creates a new auto-id document on every call. Each click therefore
                // adds a reaction rather than replacing one, and SetOptions.merge has no existing
                // fields to merge with.
                FirebaseFirestore.getInstance()
                    .collection("reactions")
                    .document()
                    .set(
                        hashMapOf(
                            "reaction" to "poll/%d".format(positionChild),
                            "itemType" to "post",
                            "publisherId" to publisherId,
                            "messageId" to messageId,
                            "itemId" to itemId,
                            "userId" to userId,
                            "eventId" to eventId
                        ),
                        SetOptions.merge()
                    )
                    .addOnSuccessListener {
                        // indexVote is set to Int.MAX_VALUE rather than to the chosen option. The
                        // next posts snapshot recomputes it from stored reactions through
                        // updateVotePollCard.
                        postCard.indexVote = Int.MAX_VALUE
                        liveBlogAdapterBasicCard.notifyItemChanged(positionParent)
                    }
                    .addOnFailureListener { }
            }
        }

        // Forwarded right away, whatever view was clicked.
        liveBlogCallback?.onItemClick(
            view,
            positionParent,
            positionChild
        )

    }

    /**
     * Handles single-position clicks: the more footer and a post's thumbs up, thumbs down and clap
     * buttons. Each reaction writes a new document as the poll case does. On success it updates
     * the post's local flag and count and redraws that row. The footer widens the page and
     * restarts the streams.
     */
    override fun onItemClick(view: View?, position: Int) {

        // The more footer and the score card pass their own position, which may lie past the posts.
        val postCard: Posts =
            liveBlogAdapterBasicCard.currentList.getOrNull(position) ?: Posts()

        val publisherId: String = postCard.publisherId ?: ""
        val messageId: String = postCard.key ?: ""
        val itemId: String = postCard.key ?: ""
        val eventId: String = widgetKey ?: ""

        when (view?.id) {
            R.id.live_blog_view_holder_more_button_more -> {
                // Show progress bar
                liveBlogAdapterMore.paging = true

                // Set pagination
                totalPerPage += totalPerPage

                // Restarting with the larger limit removes the old listener and opens one for the
                // first totalPerPage posts, e.g. 24 after one click from 12. The whole enlarged
                // page then arrives in the next snapshot.
                startStreaming(
                    eventId = liveBlogAdapterBasicCard.live?.eventInfo?.key,
                    totalPerPage = totalPerPage
                )
            }
            // The reaction is the fixed string thumbs_up, which updateVoteBasicCard matches on
            // later snapshots to set thumbsUpVoted.
            R.id.basic_card_text_view_thumbs_up -> {
                val userId = Analytics.userId()

                FirebaseFirestore.getInstance()
                    .collection("reactions")
                    .document()
                    .set(
                        hashMapOf(
                            "reaction" to "thumbs_up",
                            "itemType" to "post",
                            "publisherId" to publisherId,
                            "messageId" to messageId,
                            "itemId" to itemId,
                            "userId" to userId,
                            "eventId" to eventId
                        ),
                        SetOptions.merge()
                    )
                    .addOnSuccessListener {
                        // Only this flag changes. thumbsDownVoted keeps its value until
                        // updateVoteBasicCard recomputes both flags from stored reactions.
                        postCard.thumbsUpVoted = true

                        // If reactions is null the assignment is skipped; if only thumbs_up is
                        // null it becomes 1, otherwise it goes up by one, e.g. 4 becomes 5.
                        postCard.reactions?.thumbs_up =
                            postCard.reactions?.thumbs_up?.plus(1) ?: 1

                        liveBlogAdapterBasicCard.notifyItemChanged(position)
                    }
                    .addOnFailureListener { }
            }
            // Mirrors the thumbs up branch with the thumbs_down reaction and flag.
            R.id.basic_card_text_view_thumbs_down -> {
                val userId = Analytics.userId()

                FirebaseFirestore.getInstance()
                    .collection("reactions")
                    .document()
                    .set(
                        hashMapOf(
                            "reaction" to "thumbs_down",
                            "itemType" to "post",
                            "publisherId" to publisherId,
                            "messageId" to messageId,
                            "itemId" to itemId,
                            "userId" to userId,
                            "eventId" to eventId
                        ),
                        SetOptions.merge()
                    )
                    .addOnSuccessListener {
                        postCard.thumbsDownVoted = true

                        // Same rule as thumbs up: a missing count becomes 1, an existing one goes
                        // up by one.
                        postCard.reactions?.thumbs_down =
                            postCard.reactions?.thumbs_down?.plus(1) ?: 1

                        liveBlogAdapterBasicCard.notifyItemChanged(position)
                    }
                    .addOnFailureListener { }
            }
            // Each clap carries the current time in milliseconds, so every clap has a distinct
            // reaction value. If a clap document is the first match for a post,
            // updateVoteBasicCard matches neither thumbs value and sets both flags to false.
            R.id.basic_card_text_view_claps -> {
                val userId = Analytics.userId()

                FirebaseFirestore.getInstance()
                    .collection("reactions")
                    .document()
                    .set(
                        hashMapOf(
                            "reaction" to "clap/%d".format(System.currentTimeMillis()),
                            "itemType" to "post",
                            "publisherId" to publisherId,
                            "messageId" to messageId,
                            "itemId" to itemId,
                            "userId" to userId,
                            "eventId" to eventId
                        ),
                        SetOptions.merge()
                    )
                    .addOnSuccessListener {
                        // A missing clap count becomes 1, an existing one goes up by one; nothing
                        // marks the post as clapped.
                        postCard.reactions?.clap =
                            postCard.reactions?.clap?.plus(1) ?: 1

                        liveBlogAdapterBasicCard.notifyItemChanged(position)
                    }
                    .addOnFailureListener { }
            }
        }

        // Forwarded at once for every view, including the more footer.
        liveBlogCallback?.onItemClick(
            view,
            position
        )

    }

    /**
     * ON_START and ON_RESUME both restart the streams. Because startStreaming stops the current
     * listeners first, the second call replaces them rather than adding more. Until loadEvent has
     * set the adapter's live event, the event key is null and no play-by-play listener opens.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    internal fun onStart() {
        startStreaming(
            eventId = liveBlogAdapterBasicCard.live?.eventInfo?.key,
            totalPerPage = totalPerPage
        )
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    internal fun onResume() {
        startStreaming(
            eventId = liveBlogAdapterBasicCard.live?.eventInfo?.key,
            totalPerPage = totalPerPage
        )
    }

    /**
     * Pause and stop both remove the listeners, so snapshots reach the adapters only while the
     * owner is resumed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    internal fun onPause() {
        stopStreaming()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    internal fun onStop() {
        stopStreaming()
    }

    /**
     * Stops observing first, then removes the listeners and drops the owner, callback and
     * registrations. start must be called again to bring the view back into use.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun onDestroy() {
        stopLifecycleOwner()

        stopStreaming()

        lifecycleOwner = null

        liveBlogCallback = null

        listenerRegistrationPlayByPlay = null
        listenerRegistrationLiveScore = null
    }

    /**
     * Entry point for the host. It throws if configure has not run, stores the callback, slugs and
     * owner, registers this view as the owner's lifecycle observer, and then loads the event.
     * Without an owner no lifecycle events arrive, so nothing removes the listeners on pause or
     * destroy.
     */
    fun start(
        publisherSlug: String,
        eventSlug: String,
        lifecycleOwner: LifecycleOwner? = null,
        onItemClickListener: LiveBlogCallback? = null
    ) {
        isInitialized()

        this.liveBlogCallback = onItemClickListener

        this.publisherSlug = publisherSlug

        this.eventSlug = eventSlug

        this.lifecycleOwner = lifecycleOwner
        // If the owner has already started, addObserver delivers the missed start and resume
        // events at once. That happens before loadEvent, while no event key is known yet.
        lifecycleOwner?.lifecycle?.addObserver(this)

        loadEvent(
            lifecycleOwner,
            publisherSlug,
            eventSlug
        )
    }

    /**
     * Single-event live data for errors. loadEvent posts ERROR_CACHE when the cache load fails or
     * yields no event key. The snapshot listeners post ERROR_STREAMING with the exception's cause,
     * or a generic message when there is none.
     */
    val loadingState =
        MutableSingleLiveData<LiveBlogViewData>()

    /**
     * Shows the progress bar, hides the list and retry button, then asks RealTimeData's cache for
     * the event by its slugs. For an event with a key it fills the adapters, configures analytics
     * and opens the score and posts listeners. The list becomes visible when the first posts
     * snapshot reaches loadPosts. On failure it posts the error and shows the retry button.
     */
    private fun loadEvent(
        lifecycleOwner: LifecycleOwner?,
        publisherSlug: String?,
        eventSlug: String?
    ) {

        findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).show()

        findViewById<AppCompatButton>(R.id.live_button_retry).gone()

        findViewById<RecyclerView>(R.id.live_blog_recycler_view).gone()

        RealTimeData.instance().cached.load(
            publisherSlug,
            eventSlug,
            { live ->

                val eventId: String? =
                    live.eventInfo?.key

                // A missing or empty key only updates loadingState: the progress bar keeps showing
                // and retry stays hidden.
                if (!eventId.isNullOrEmpty()) {

                    publisherId = live.publisher?._id
                    widgetKey = live.eventInfo?.key
                    // Uses the event's pagination when present and otherwise keeps the current
                    // size, e.g. 12 on a first load.
                    totalPerPage =
                        live.eventInfo?.pagination ?: totalPerPage

                    // Set score
                    liveBlogAdapterLiveScore.live = live

                    // Set live blog
                    liveBlogAdapterBasicCard.live = live

                    // Set lifecycle owner
                    liveBlogAdapterBasicCard.lifecycleOwner =
                        lifecycleOwner

                    startAnalytics(
                        application = application,
                        widgetId = widgetKey,
                        writeKey = publisherId
                    )

                    // The score is set before the posts load. loadPosts is used rather than
                    // startStreamingPlayByPlay so that the first snapshot also reveals the list.
                    loadLiveScore(
                        autoScore = live.eventInfo?.autoScore,
                        externalId = live.eventInfo?.officialEvent?.externalId,
                        scorerList = live.eventInfo?.scores
                    )

                    loadPosts(
                        eventId = widgetKey,
                        totalPerPage = totalPerPage
                    )

                } else {
                    loadingState.postValue(
                        LiveBlogViewData(
                            LiveBlogState.ERROR_CACHE,
                            Throwable("Invalid EventId!")
                        )
                    )
                }

            },
            { throwable ->
                loadingState.postValue(
                    LiveBlogViewData(
                        LiveBlogState.ERROR_CACHE,
                        throwable
                    )
                )

                // Failure swaps the progress bar for the retry button, whose click calls loadEvent
                // again.
                findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).hide()

                findViewById<RecyclerView>(R.id.live_blog_recycler_view).gone()

                findViewById<AppCompatButton>(R.id.live_button_retry).visible()
            }
        )
    }

    /**
     * Configures Analytics with the publisher id as write key, but only when the application is
     * set and both ids are non-empty; otherwise it does nothing. widgetId is checked but not
     * passed on.
     */
    private fun startAnalytics(
        application: Application?,
        widgetId: String?,
        writeKey: String?
    ) {
        if (application != null) {
            if (!writeKey.isNullOrEmpty() && !widgetId.isNullOrEmpty()) {
                Analytics.configure(
                    application,
                    writeKey
                )
            }
        }
    }

    /**
     * Reads all of the current user's reaction documents for this event in one query, applies them
     * to the posts in place, and calls success with the same list. When the query fails, success
     * still runs with the posts unchanged, so a failed read never keeps posts from showing.
     */
    private fun updateAllVote(
        eventId: String?,
        postsList: List<Posts>,
        success: (List<Posts>) -> Unit
    ) {
        val userId = Analytics.userId()

        FirebaseFirestore.getInstance()
            .collection("reactions")
            .whereEqualTo("userId", userId)
            .whereEqualTo("eventId", eventId)
            .get()
            .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                override fun onSuccess(querySnapshot: QuerySnapshot) {

                    val documentSnapshotList = querySnapshot.documents

                    // The thumbs flags and the poll index are set on the same Posts objects that
                    // success then submits.
                    updateVoteBasicCard(
                        postsList = postsList,
                        documentSnapshotList = documentSnapshotList
                    )

                    updateVotePollCard(
                        postsList = postsList,
                        documentSnapshotList = documentSnapshotList
                    )

                    success(postsList)

                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {

                    success(postsList)

                }
            })
    }

    /**
     * Only posts with a poll get indexVote; every other post keeps its current value.
     */
    private fun updateVotePollCard(
        postsList: List<Posts>,
        documentSnapshotList: List<DocumentSnapshot>?
    ) {
        postsList.forEach { posts ->

            if (posts.poll != null) {

                posts.indexVote = findIndexVotePollCardByPostKey(
                    documentSnapshotList = documentSnapshotList,
                    key = posts.key
                )
            }
        }
    }

    /**
     * For each post it takes the first reaction document that mentions the post's key, and sets at
     * most one of the two thumbs flags. With no matching document, or any other reaction value,
     * both flags become false.
     */
    private fun updateVoteBasicCard(
        postsList: List<Posts>,
        documentSnapshotList: List<DocumentSnapshot>?
    ) {
        postsList.forEach { posts ->
            val reactionByPostKey =
                findVoteByPostKey(
                    documentSnapshotList = documentSnapshotList,
                    key = posts.key
                )

            posts.thumbsUpVoted =
                reactionByPostKey.let {
                    // The userId test repeats the query's own filter on the current user.
                    it != null
                            && it.getValue("reaction") == "thumbs_up"
                            && it.getValue("userId") == Analytics.userId()
                }

            posts.thumbsDownVoted =
                reactionByPostKey.let {
                    it != null
                            && it.getValue("reaction") == "thumbs_down"
                            && it.getValue("userId") == Analytics.userId()
                }
        }
    }

    /**
     * Takes the first reaction document that has the post key among any of its field values, not
     * only messageId or itemId, and reads its reaction as a string. Only that first match is
     * checked. The pattern's group 1 is the option index, e.g. poll/3 gives 3.
     */
    private fun findIndexVotePollCardByPostKey(
        documentSnapshotList: List<DocumentSnapshot>?,
        key: String?
    ): Int? {
        val pollVote = (documentSnapshotList?.firstOrNull {
            it.data?.containsValue(
                key
            ) ?: false
        }?.data?.getValue("reaction")) as? String

        return RegexManager.extractItem(
            "poll/(\\d+)",
            pollVote,
            1
        )?.toInt()
    }

    /**
     * Uses the same first-match rule as the poll lookup: a document counts when any field value
     * equals the key. It returns that document's field map, or null when none matches or the list
     * is null.
     */
    private fun findVoteByPostKey(
        documentSnapshotList: List<DocumentSnapshot>?,
        key: String?
    ): MutableMap<String, Any>? =
        documentSnapshotList?.firstOrNull {
            it.data?.containsValue(
                key
            ) ?: false
        }?.data

    private fun stopLifecycleOwner() {
        lifecycleOwner?.lifecycle?.removeObserver(this)
    }

    /**
     * Resets the more footer's paging flag and removes both registrations. The fields keep the
     * removed registrations until they are replaced or cleared in onDestroy.
     */
    private fun stopStreaming() {
        liveBlogAdapterMore.paging = false

        listenerRegistrationPlayByPlay?.remove()

        listenerRegistrationLiveScore?.remove()
    }

    /**
     * Keeps only posts whose card is null; posts with a card never reach the adapter.
     */
    private fun filterPosts(postsList: List<Posts>): List<Posts> =
        postsList.filter { posts -> posts.card == null }

    /**
     * First page load. Unlike startStreamingPlayByPlay it also swaps the progress bar for the list
     * once the first snapshot arrives, even an empty one. The registration is stored so
     * stopStreaming can remove it.
     */
    private fun loadPosts(
        eventId: String?,
        totalPerPage: Long
    ) {
        // Asks for the event's play-by-play posts sorted by priority, then by creation time, at
        // most totalPerPage of them. The listener stays open and fires again on every change
        // within that window.
        FirebaseFirestore.getInstance()
            .collection("events")
            .document(eventId ?: "")
            .collection("play-by-play")
            .orderBy("priority", Priority.normalize(Priority.DESCENDING))
            .orderBy("createdAt", OrderBy.normalize(OrderBy.NEWEST))
            .limit(totalPerPage)
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    querySnapshot: QuerySnapshot?,
                    exception: FirebaseFirestoreException?
                ) {
                    // An error is only reported through loadingState, with the exception's cause
                    // or a generic Throwable when there is none; the progress bar stays as it is.
                    if (exception != null) {
                        Log.e(
                            PlayByPlayRepository::class.java.name,
                            "Listen failed $exception."
                        )

                        loadingState.postValue(
                            LiveBlogViewData(
                                LiveBlogState.ERROR_STREAMING,
                                exception.cause
                                    ?: Throwable("There was a problem retrieving data!")
                            )
                        )

                        return
                    }

                    // Both tests require at least one document, and a null snapshot fails them
                    // too. So postsList!! below is only reached with a non-empty snapshot.
                    if (querySnapshot?.isEmpty != true
                        && querySnapshot?.documents.isNullOrEmpty()
                            .let { it.not() }
                    ) {

                        val postsList =
                            querySnapshot?.toObjects(Posts::class.java)

                        Log.d(
                            PlayByPlayRepository::class.java.name,
                            "Current data: $postsList"
                        )

                        // Filtering happens before votes are read, so only posts without a card
                        // get vote flags.
                        val postsListFiltered =
                            filterPosts(postsList!!)

                        // Include all votes
                        updateAllVote(
                            eventId = eventId,
                            postsList = postsListFiltered,
                            success = { posts: List<Posts> ->
                                liveBlogAdapterBasicCard.submitList(
                                    posts
                                )

                                // First page loaded: replace the progress bar with the list
                                findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).hide()

                                findViewById<RecyclerView>(R.id.live_blog_recycler_view).visible()
                            }
                        )

                    } else {
                        // No posts yet: the score and the more footer still show
                        findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).hide()

                        findViewById<RecyclerView>(R.id.live_blog_recycler_view).visible()
                    }

                }

            })
            .also { listener ->
                listenerRegistrationPlayByPlay = listener
            }
    }

    /**
     * Acts only when scorerList is non-null and every entry has both teams set; an empty list also
     * passes. The stored scores are shown first. When autoScore is on and an external id exists, a
     * listener on that livescores document replaces them with each new snapshot.
     */
    private fun loadLiveScore(
        autoScore: Boolean?,
        externalId: String?,
        scorerList: List<Scores>?
    ) {
        if (liveScoreIsValid(
                scorerList = scorerList
            )
        ) {

            // Set scorer
            liveBlogAdapterLiveScore.submitList(scorerList)

            // Without autoScore or an external id, the stored scores stay and no listener is
            // registered, so listenerRegistrationLiveScore keeps any earlier value.
            if (autoScore == true && !externalId.isNullOrEmpty()) {
                FirebaseFirestore.getInstance()
                    .collection("livescores")
                    .document(externalId)
                    .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                        override fun onEvent(
                            documentSnapshot: DocumentSnapshot?,
                            exception: FirebaseFirestoreException?
                        ) {
                            if (exception != null) {
                                Log.e(
                                    LiveScoreRepository::class.java.name,
                                    "Listen failed $exception."
                                )

                                loadingState.postValue(
                                    LiveBlogViewData(
                                        LiveBlogState.ERROR_STREAMING,
                                        exception.cause
                                            ?: Throwable("There was a problem retrieving data!")
                                    )
                                )

                                return
                            }

                            // Each snapshot becomes a one-item list that replaces what the adapter
                            // showed. A missing document yields null and leaves the current score
                            // in place.
                            val listScores =
                                documentSnapshot?.toObject(Scores::class.java)?.let { scores ->
                                    listOf(
                                        scores
                                    )
                                }

                            listScores?.let {
                                Log.d(
                                    LiveScoreRepository::class.java.name,
                                    "Current data: $listScores"
                                )
                                // Set score
                                liveBlogAdapterLiveScore.submitList(
                                    listScores
                                )
                            }

                        }

                    })
                    .also { listener ->
                        listenerRegistrationLiveScore = listener
                    }
            }
        }
    }

    /**
     * True only for a non-null list in which every entry has both teams. all() is true on an empty
     * list, so an empty list counts as valid, while null does not.
     */
    private fun liveScoreIsValid(scorerList: List<Scores>?): Boolean =
        scorerList?.all { scores ->
            scores.teamA != null
                    && scores.teamB != null
        } == true

    /**
     * Stops both listeners first, so every restart replaces them. It then reopens the play-by-play
     * stream and the live score stream, the latter using the adapter's current scores and the
     * stored event's settings. Called on start, resume and the more click.
     */
    private fun startStreaming(
        eventId: String?,
        totalPerPage: Long
    ) {
        stopStreaming()

        startStreamingPlayByPlay(
            eventId = eventId,
            totalPerPage = totalPerPage
        )

        // The live score listener is attached again as loadLiveScore first attached it.
        loadLiveScore(
            autoScore = liveBlogAdapterBasicCard.live?.eventInfo?.autoScore,
            externalId = liveBlogAdapterBasicCard.live?.eventInfo?.officialEvent?.externalId,
            scorerList = liveBlogAdapterLiveScore.currentList
        )

    }

    /**
     * Does nothing for a null event key. Unlike loadPosts, it leaves view visibility alone and
     * ignores empty snapshots, so the adapter keeps its last list when a page comes back empty.
     */
    private fun startStreamingPlayByPlay(eventId: String?, totalPerPage: Long) {
        eventId?.let {
            FirebaseFirestore.getInstance()
                .collection("events")
                .document(eventId)
                .collection("play-by-play")
                .orderBy("priority", Priority.normalize(Priority.DESCENDING))
                .orderBy("createdAt", OrderBy.normalize(OrderBy.NEWEST))
                .limit(totalPerPage)
                .addSnapshotListener(object : EventListener<QuerySnapshot> {
                    override fun onEvent(
                        querySnapshot: QuerySnapshot?,
                        exception: FirebaseFirestoreException?
                    ) {
                        if (exception != null) {
                            Log.e(
                                PlayByPlayRepository::class.java.name,
                                "Listen failed $exception."
                            )

                            loadingState.postValue(
                                LiveBlogViewData(
                                    LiveBlogState.ERROR_STREAMING,
                                    exception.cause
                                        ?: Throwable("There was a problem retrieving data!")
                                )
                            )

                            return
                        }

                        if (querySnapshot?.isEmpty != true
                            && querySnapshot?.documents.isNullOrEmpty()
                                .let { it.not() }
                        ) {

                            val postsList =
                                querySnapshot?.toObjects(Posts::class.java)

                            Log.d(
                                PlayByPlayRepository::class.java.name,
                                "Current data: $postsList"
                            )

                            val postsListFiltered =
                                filterPosts(postsList!!)

                            // Include all votes
                            updateAllVote(
                                eventId = eventId,
                                postsList = postsListFiltered,
                                success = { posts: List<Posts> ->
                                    liveBlogAdapterBasicCard.submitList(
                                        posts
                                    )
                                }
                            )

                        }

                    }

                })
                .also { listener ->
                    listenerRegistrationPlayByPlay = listener
                }
        }
    }

}
