/*
 * Lays out a two-team score row from values gathered by chained setters. The setters only store
 * into fields, and nothing reaches the views until build reads them all, so a setter called after
 * build shows only on the next build. build looks each view up in the layout inflated by init, so
 * that layout must hold every id build asks for.
 */
package com.arena.livescorecard

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.arena.commons.load
import im.arena.commons.textOrGone
import im.arena.liveblog.R

/**
 * The score of two teams in one row. Each setter keeps its value and returns the card; [build]
 * shows them, a team without an abbreviation by its id, a missing score as 0.
 */
class SimpleLiveScoreCard @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : LinearLayout(context, attributeSet) {

    private var teamAId: String? = null
    private var teamAPhoto: String? = null
    private var teamAAbbreviation: String? = null
    private var teamAScore: Int? = null
    private var teamBId: String? = null
    private var teamBPhoto: String? = null
    private var teamBAbbreviation: String? = null
    private var teamBScore: Int? = null

    init {
        gravity = Gravity.CENTER
        // Inflates into this view itself, so the findViewById calls in build search the inflated
        // row.
        View.inflate(context, R.layout.simple_live_score_card, this)
    }

    fun teamAId(teamAId: String?) = apply { this.teamAId = teamAId }
    fun teamAPhoto(teamAPhoto: String?) = apply { this.teamAPhoto = teamAPhoto }
    fun teamAAbbreviation(teamAAbbreviation: String?) = apply { this.teamAAbbreviation = teamAAbbreviation }
    fun teamAScore(teamAScore: Int?) = apply { this.teamAScore = teamAScore }
    fun teamBId(teamBId: String?) = apply { this.teamBId = teamBId }
    fun teamBPhoto(teamBPhoto: String?) = apply { this.teamBPhoto = teamBPhoto }
    fun teamBAbbreviation(teamBAbbreviation: String?) = apply { this.teamBAbbreviation = teamBAbbreviation }
    fun teamBScore(teamBScore: Int?) = apply { this.teamBScore = teamBScore }

    /**
     * Writes A's photo, label and score, then B's score, label and photo. Calling it again
     * rewrites every view from the current fields, so one card can be refreshed in place.
     */
    fun build(): SimpleLiveScoreCard {
        // A null photo hides the image view, and a later build with a url shows it again.
        findViewById<ImageView>(R.id.simple_live_score_card_image_view_team_a_photo).load(teamAPhoto)
        findViewById<TextView>(R.id.simple_live_score_card_text_view_team_a_abbreviation)
            .textOrGone(teamAAbbreviation ?: teamAId)
        findViewById<TextView>(R.id.simple_live_score_card_text_view_team_a_score).text =
            (teamAScore ?: 0).toString()
        findViewById<TextView>(R.id.simple_live_score_card_text_view_team_b_score).text =
            (teamBScore ?: 0).toString()
        findViewById<TextView>(R.id.simple_live_score_card_text_view_team_b_abbreviation)
            .textOrGone(teamBAbbreviation ?: teamBId)
        findViewById<ImageView>(R.id.simple_live_score_card_image_view_team_b_photo).load(teamBPhoto)
        return this
    }
}
