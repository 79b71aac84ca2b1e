/*
 * The kinds of error that appear on loadingState; the failed cached-event loads in the tests post
 * ERROR_CACHE.
 */
package im.arena.liveblog

enum class LiveBlogState {
    ERROR_CACHE,
    ERROR_STREAMING
}
