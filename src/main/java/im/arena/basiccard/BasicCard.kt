/*
 * Renders one post as a vertical card. Most setters only record a value in texts or images, keyed
 * by view id, and the rest fill plain fields. build then writes the state label, the two time
 * lines, every recorded text and image, the reaction counts and the background, and last hooks the
 * created-at refresher to the lifecycle owner. A view whose setter was never called keeps its
 * layout default, because build touches only recorded ids. click binds listeners directly on the
 * reaction views, so it can run before or after build.
 */
package im.arena.basiccard

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import im.arena.commons.formatCreatedAt
import im.arena.commons.formatTimeLine
import im.arena.commons.load
import im.arena.commons.textOrGone
import im.arena.liveblog.R

/**
 * The card of a post. Each setter keeps its value and returns the card; [build] puts them all on
 * screen: texts and links in their views, gone when null, images through the loader, counts as
 * numbers.
 */
class BasicCard @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : LinearLayout(context, attributeSet) {

    /**
     * A null value is stored as well, so build still hides that view. Entries are never removed,
     * so a value stays in force until another call replaces it.
     */
    private val texts = HashMap<Int, String?>()
    /**
     * Maps a view id to an image url. build hands each url to load, which hides the view when the
     * url is null.
     */
    private val images = HashMap<Int, String?>()

    /**
     * Only PINNED changes anything: build then shows the pinned label, and in every other state it
     * hides the state view.
     */
    private var state = BasicCardState.DEFAULT
    private var time: Int? = null
    private var timeSec: Int? = null
    private var matchTime: Int? = null
    private var createdAt: Long? = null
    private var period: String? = null
    private var periodName: String? = null
    private var periodTimeFormat: String? = null
    private var reactionType: String? = null
    private var thumbsUp: Int? = null
    private var thumbsDown: Int? = null
    private var thumbsUpVoted = false
    private var thumbsDownVoted = false
    private var claps: Int? = null
    private var colorCard: String? = null
    /**
     * Without an owner, build writes the created-at text once and it is never refreshed.
     */
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * Keeps the relative time of the post current: each minute while the owner is started.
     */
    private val refreshCreatedAt = object : Runnable, LifecycleEventObserver {
        // Every lifecycle event reruns the refresh, including the catch-up events that addObserver
        // delivers. After ON_STOP or ON_DESTROY the state is below STARTED, so the pending run is
        // removed and nothing is reposted, and the loop stays stopped until the next ON_START.
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) = run()

        override fun run() {
            // Drops any pending run first, so repeated events or builds never stack several minute
            // loops on this view.
            removeCallbacks(this)
            // With a null owner the comparison with true fails, so nothing runs.
            if (lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                findViewById<TextView>(R.id.basic_card_text_view_created_at).text =
                    formatCreatedAt(createdAt, periodTimeFormat)
                // Reschedules itself one minute later, in step with the minute resolution of
                // formatCreatedAt, so "5 minutes ago" moves on to "6 minutes ago".
                postDelayed(this, DateUtils.MINUTE_IN_MILLIS)
            }
        }
    }

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.basic_card, this)
    }

    /**
     * The text and image setters return the card through the private helpers, so they chain like
     * the field setters.
     */
    fun iconUrl(iconUrl: String?) = image(R.id.basic_card_image_view_icon, iconUrl)
    fun title(title: String?) = text(R.id.basic_card_text_view_title, title)
    fun summaryTitle(summaryTitle: String?) = text(R.id.basic_card_text_view_summary_title, summaryTitle)
    fun messageText(messageText: String?) = text(R.id.basic_card_text_view_message_text, messageText)
    fun mediaTitle(mediaTitle: String?) = text(R.id.basic_card_text_view_media_title, mediaTitle)
    fun mediaDescription(mediaDescription: String?) =
        text(R.id.basic_card_text_view_media_description, mediaDescription)
    fun mediaUrl(mediaUrl: String?) = text(R.id.basic_card_text_view_media_url, mediaUrl)
    fun mediaAuthorName(mediaAuthorName: String?) =
        text(R.id.basic_card_text_view_media_author_name, mediaAuthorName)
    fun mediaThumbnailUrl(mediaThumbnailUrl: String?) =
        image(R.id.basic_card_image_view_media_thumbnail, mediaThumbnailUrl)
    fun mediaType(mediaType: String?) = text(R.id.basic_card_text_view_media_type, mediaType)
    fun mediaAuthorUrl(mediaAuthorUrl: String?) = text(R.id.basic_card_text_view_media_author_url, mediaAuthorUrl)
    fun videoUrl(videoUrl: String?) = text(R.id.basic_card_text_view_video_url, videoUrl)
    fun state(state: BasicCardState) = apply { this.state = state }
    fun providerName(providerName: String?) = text(R.id.basic_card_text_view_provider_name, providerName)
    fun providerUrl(providerUrl: String?) = text(R.id.basic_card_text_view_provider_url, providerUrl)
    fun clubName(clubName: String?) = text(R.id.basic_card_text_view_club_name, clubName)
    fun clubPhoto(clubPhoto: String?) = image(R.id.basic_card_image_view_club_photo, clubPhoto)
    fun playerPhoto(playerPhoto: String?) = image(R.id.basic_card_image_view_player_photo, playerPhoto)
    fun playerName(playerName: String?) = text(R.id.basic_card_text_view_player_name, playerName)
    fun playerType(playerType: String?) = text(R.id.basic_card_text_view_player_type, playerType)
    fun playerTeam(playerTeam: String?) = image(R.id.basic_card_image_view_player_team, playerTeam)
    fun playerNameIn(playerNameIn: String?) = text(R.id.basic_card_text_view_player_name_in, playerNameIn)
    fun playerPhotoIn(playerPhotoIn: String?) = image(R.id.basic_card_image_view_player_photo_in, playerPhotoIn)
    fun playerTypeIn(playerTypeIn: String?) = text(R.id.basic_card_text_view_player_type_in, playerTypeIn)
    fun playerNameOut(playerNameOut: String?) = text(R.id.basic_card_text_view_player_name_out, playerNameOut)
    fun playerPhotoOut(playerPhotoOut: String?) =
        image(R.id.basic_card_image_view_player_photo_out, playerPhotoOut)
    fun playerTypeOut(playerTypeOut: String?) = text(R.id.basic_card_text_view_player_type_out, playerTypeOut)
    fun senderPhoto(senderPhoto: String?) = image(R.id.basic_card_image_view_sender_photo, senderPhoto)
    fun senderName(senderName: String?) = text(R.id.basic_card_text_view_sender_name, senderName)
    /**
     * At build, formatTimeLine joins time, timeSec, matchTime, period and periodName into one
     * line. createdAt and periodTimeFormat feed the created-at line and its refresher.
     */
    fun time(time: Int?) = apply { this.time = time }
    fun timeSec(timeSec: Int?) = apply { this.timeSec = timeSec }
    fun matchTime(matchTime: Int?) = apply { this.matchTime = matchTime }
    fun createdAt(createdAt: Long?) = apply { this.createdAt = createdAt }
    fun period(period: String?) = apply { this.period = period }
    fun periodName(periodName: String?) = apply { this.periodName = periodName }
    fun periodTimeFormat(periodTimeFormat: String?) = apply { this.periodTimeFormat = periodTimeFormat }

    /**
     * "thumbs" shows the thumbs pair, "clap" the claps, anything else all three.
     */
    fun reactionType(reactionType: String?) = apply { this.reactionType = reactionType }
    fun thumbsUp(thumbsUp: Int?) = apply { this.thumbsUp = thumbsUp }
    fun thumbsDown(thumbsDown: Int?) = apply { this.thumbsDown = thumbsDown }
    fun thumbsUpVoted(thumbsUpVoted: Boolean) = apply { this.thumbsUpVoted = thumbsUpVoted }
    fun thumbsDownVoted(thumbsDownVoted: Boolean) = apply { this.thumbsDownVoted = thumbsDownVoted }
    fun claps(claps: Int?) = apply { this.claps = claps }

    /**
     * The card's background, a colour such as "#FFF8E1"; null leaves it clear.
     */
    fun colorCard(colorCard: String?) = apply { this.colorCard = colorCard }
    fun lifecycleOwner(lifecycleOwner: LifecycleOwner?) = apply { this.lifecycleOwner = lifecycleOwner }

    /**
     * Sets the listener of the three reaction views.
     */
    fun click(listener: OnClickListener) = apply {
        // Calling it again replaces the listener on all three views. The listener receives the
        // reaction view that was clicked.
        reactionViews().forEach { it.setOnClickListener(listener) }
    }

    /**
     * Can run again after setters change: every recorded text and image is applied again, and the
     * counts are rewritten from the current fields.
     */
    fun build(): BasicCard {
        // These three lines go through the texts map rather than straight to the views, so the
        // loop below applies them with the rest. They must therefore come before that loop.
        text(
            R.id.basic_card_text_view_state,
            if (state == BasicCardState.PINNED) context.getString(R.string.basic_card_pinned) else null
        )
        // Null when none of the five values is set, which hides the view. For example, time 45 and
        // period "2" give "45' 2".
        text(R.id.basic_card_text_view_time, formatTimeLine(time, timeSec, matchTime, period, periodName))
        // Written here so the view is right even without a lifecycle owner. The refresher
        // overwrites it each minute afterwards.
        text(R.id.basic_card_text_view_created_at, formatCreatedAt(createdAt, periodTimeFormat))
        texts.forEach { (id, value) -> findViewById<TextView>(id).textOrGone(value) }
        // Each image loads on a thread of its own. A second build starts the loads again, and the
        // url tag check in load drops any stale result.
        images.forEach { (id, url) -> findViewById<ImageView>(id).load(url) }

        // Destructured in list order: thumbs up, thumbs down, claps.
        val (thumbsUpView, thumbsDownView, clapsView) = reactionViews()
        thumbsUpView.text = context.getString(R.string.basic_card_thumbs_up, thumbsUp ?: 0)
        // isSelected carries this user's vote so that the layout's selected state can mark it. It
        // is independent of the count.
        thumbsUpView.isSelected = thumbsUpVoted
        thumbsDownView.text = context.getString(R.string.basic_card_thumbs_down, thumbsDown ?: 0)
        thumbsDownView.isSelected = thumbsDownVoted
        clapsView.text = context.getString(R.string.basic_card_claps, claps ?: 0)
        // Thumbs down copies the visibility of thumbs up, so the pair always shows or hides
        // together. The comparisons are exact, so "Clap" in another case keeps all three views
        // visible.
        thumbsUpView.visibility = if (reactionType == "clap") GONE else VISIBLE
        thumbsDownView.visibility = thumbsUpView.visibility
        clapsView.visibility = if (reactionType == "thumbs") GONE else VISIBLE

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so such a
        // colour makes build throw. Null gives transparent rather than keeping an earlier
        // background.
        setBackgroundColor(colorCard?.let { Color.parseColor(it) } ?: Color.TRANSPARENT)
        // The lifecycle registry ignores a second add of the same observer. On the first add it
        // replays events up to the current state, which starts the refresher at once when the
        // owner is already started.
        lifecycleOwner?.lifecycle?.addObserver(refreshCreatedAt)
        return this
    }

    /**
     * Only records the value; the view is written at build. Returning the card lets each public
     * setter be a single expression.
     */
    private fun text(id: Int, value: String?) = apply { texts[id] = value }

    private fun image(id: Int, url: String?) = apply { images[id] = url }

    /**
     * The views are looked up on each call. The order here is the one that the destructuring in
     * build relies on.
     */
    private fun reactionViews(): List<TextView> = listOf(
        findViewById(R.id.basic_card_text_view_thumbs_up),
        findViewById(R.id.basic_card_text_view_thumbs_down),
        findViewById(R.id.basic_card_text_view_claps)
    )
}
