/*
 * Pulls one capture group out of a text. The pattern is compiled again on each call, and a group
 * number beyond the pattern's groups throws IndexOutOfBoundsException.
 */
package im.arena.commons

object RegexManager {

    /**
     * Returns the [group] of the first match of [regex] in [input], or null when there is no input
     * or no match.
     */
    fun extractItem(regex: String, input: String?, group: Int): String? =
        input?.let { Regex(regex).find(it)?.groupValues?.get(group) }
}
