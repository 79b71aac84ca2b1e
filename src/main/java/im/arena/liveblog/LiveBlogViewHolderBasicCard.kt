/*
 * Shows one live-blog post as a BasicCard in a RecyclerView row and responds to taps on it. bind
 * copies fields from the post and from the shared Live event into the card's chained setters, then
 * calls build. bind also hands this holder to the card through click. Taps on the card view arrive
 * at onClick through the listener set in init. onClick always reports the row position to the
 * callback first; for the claps, thumbs-up and thumbs-down views it then plays a short pulse,
 * where the end of the enlarge animation starts the shrink animation.
 */
package im.arena.liveblog

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.animation.AnticipateInterpolator

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import im.arena.basiccard.BasicCard
import im.arena.basiccard.BasicCardState
import im.arena.realtimedata.model.Live
import im.arena.realtimedata.model.Posts

/**
 * [LiveBlogViewHolderBasicCard] is a view holder for [RecyclerView].
 * This class is responsible to bind [Posts] object to [BasicCard] .
 *
 * @property live Object [Posts] and [Live] to be passed in to the [BasicCard] for showing.
 * Use [bind] to set the value to the card.
 * @property lifecycleOwner [LifecycleOwner] to be bound in [BasicCard] class.
 * Use for displaying timer in [BasicCard].
 *
 */
class LiveBlogViewHolderBasicCard (
    view: View,
    private val live: Live?,
    private var lifecycleOwner: LifecycleOwner? = null,
    private val liveBlogCallback: LiveBlogCallback?
): RecyclerView.ViewHolder(view), View.OnClickListener {

    /**
     * The card is looked up once per holder and reused on every bind, so a recycled row overwrites
     * the previous post's values instead of creating a new card.
     */
    private val basicCard = view.findViewById<BasicCard>(R.id.live_blog_view_holder_basic_card)

    init {
        // Taps on the card itself reach onClick with the card's own id, which matches none of the
        // reaction branches, so they only go to the callback.
        basicCard.setOnClickListener(this)
    }

    /**
     * Every value is read null-safely, so a missing level in posts or live passes null to that
     * setter. The player's type is used as the key into the sport's positions to get the role
     * name. time goes through toString and toIntOrNull, so a non-numeric value such as "45+2"
     * becomes null. build is called after all setters.
     */
    fun bind (posts: Posts) {
        basicCard
            .iconUrl(posts.action?.type?.icon)
            .title(posts.message?.title)
            .summaryTitle(live?.publisher?.config?.summaryWord, )
            .title(posts.message?.title)
            .messageText(posts.message?.text)
            .mediaTitle(posts.message?.media?.title)
            .mediaDescription(posts.message?.media?.description)
            .mediaUrl(posts.message?.media?.url)
            .mediaAuthorName(posts.message?.media?.authorName)
            .mediaThumbnailUrl(posts.message?.media?.thumbnailUrl)
            .mediaType(posts.message?.media?.type)
            .mediaAuthorUrl(posts.message?.media?.authorUrl)
            .videoUrl(posts.message?.media?.videoUrl)
            .state(
                BasicCardState.normalize(
                    posts.priority
                )
            )
            .providerName(posts.message?.media?.providerName)
            .providerUrl(posts.message?.media?.providerUrl)
            .clubName(posts.action?.golfClub?.name)
            .clubPhoto(posts.action?.golfClub?.image)
            .playerPhoto(posts.action?.player?.image)
            .playerName(posts.action?.player?.name)
            .playerType(
                live?.eventInfo?.sport
                    ?.positions?.get(posts.action?.player?.type)?.name
            )
            .playerTeam(posts.action?.team?.image)
            .playerNameIn(posts.action?.playerIn?.name)
            .playerPhotoIn(posts.action?.playerIn?.image)
            .playerTypeIn(posts.action?.playerIn?.type)
            .playerNameOut(posts.action?.playerOut?.name)
            .playerPhotoOut(posts.action?.playerOut?.image)
            .playerTypeOut(posts.action?.playerOut?.type)
            .senderPhoto(posts.sender?.photoURL)
            .senderName(posts.sender?.displayName)
            .time(posts.action?.time?.toString()?.toIntOrNull())
            .timeSec(posts.action?.timeSec)
            .matchTime(posts.action?.matchTime)
            .createdAt(posts.createdAt)
            .period(posts.action?.period?.toString())
            .periodName(live?.eventInfo?.sport?.periods?.name)
            .periodTimeFormat(
                live?.publisher?.config?.periodTimeFormat
            )
            .reactionType(live?.eventInfo?.reactionType)
            .thumbsUp(posts.reactions?.thumbs_up)
            .thumbsDown(posts.reactions?.thumbs_down)
            .thumbsUpVoted(posts.thumbsUpVoted)
            .thumbsDownVoted(posts.thumbsDownVoted)
            .claps(posts.reactions?.clap)
            .colorCard(posts.backgroundColor)
            .lifecycleOwner(lifecycleOwner)
            .click(this)
            .build()
    }

    override fun onClick(view: View?) {
        // The callback runs before any animation, on every click. bindingAdapterPosition can be
        // RecyclerView.NO_POSITION (-1) if the holder is no longer bound to the adapter.
        liveBlogCallback?.onItemClick(view, bindingAdapterPosition)

        // Only these three reaction views get the pulse; any other id, including null, does
        // nothing more.
        when (view?.id) {
            R.id.basic_card_text_view_claps -> {
                enterAnimation(view)
            }
            R.id.basic_card_text_view_thumbs_down -> {
                enterAnimation(view)
            }
            R.id.basic_card_text_view_thumbs_up -> {
                enterAnimation(view)
            }
        }
    }

    private fun enterAnimation(v: View){
        // Grows the view on both axes from its normal size to 1.2 times, which is 20% larger,
        // around the view's pivot.
        val enterAnimation = ObjectAnimator.ofPropertyValuesHolder(
            v,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f)
        ).apply {
            // AnticipateInterpolator first dips slightly below the start value before moving
            // forward, so the view briefly shrinks before it grows.
            interpolator = AnticipateInterpolator()
            // Each half of the pulse lasts 70 ms, so the whole enlarge-and-shrink takes about 140
            // ms.
            duration = 70
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator?) {}

                override fun onAnimationEnd(animator: Animator?) {
                    // Start the exit animation when the enter animation has finished
                    exitAnimation(v)
                }

                override fun onAnimationCancel(animator: Animator?) {}

                override fun onAnimationStart(animator: Animator?) {}
            })
        }
        enterAnimation.start()
    }

    private fun exitAnimation(v: View){
        // Mirrors the enter animation, going from 1.2 back to 1, so the view ends at its normal
        // scale.
        val exitAnimation = ObjectAnimator.ofPropertyValuesHolder(
            v,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1.2f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.2f, 1f)
        ).apply {
            duration = 70
            interpolator = AnticipateInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator?) {}

                override fun onAnimationEnd(animator: Animator?) {}

                override fun onAnimationCancel(animator: Animator?) {}

                override fun onAnimationStart(animator: Animator?) {}
            })
        }
        exitAnimation.start()
    }


}
