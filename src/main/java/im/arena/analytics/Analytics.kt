/*
 * configure opens a private preferences file and writes a random UUID into it only when none is
 * stored. It then keeps the file so that userId can read it, so later configure calls keep the
 * same id and only replace writeKey.
 */
package im.arena.analytics

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Keeps the anonymous id of this app's user in the application's SharedPreferences, made on the
 * first configure.
 */
object Analytics {
    private const val PREFERENCES = "im.arena.analytics"
    private const val USER_ID = "userId"

    private var preferences: SharedPreferences? = null

    /**
     * The publisher's key that the analytics of this app report under.
     */
    private var writeKey: String? = null

    fun configure(application: Application, writeKey: String) {
        this.writeKey = writeKey
        preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).apply {
            // Because of the contains check, the first id is never overwritten, even across
            // launches. apply() writes to disk later, but the in-memory preferences hold the value
            // at once, so userId called right afterwards reads it.
            if (!contains(USER_ID)) {
                edit().putString(USER_ID, UUID.randomUUID().toString()).apply()
            }
        }
    }

    /**
     * Null until [configure] has run.
     */
    fun userId(): String? = preferences?.getString(USER_ID, null)
}
