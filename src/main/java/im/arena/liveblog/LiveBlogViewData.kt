package im.arena.liveblog

/**
 * What LiveBlog posts on loadingState: the [state] and the [throwable] that caused it.
 */
data class LiveBlogViewData(
    val state: LiveBlogState,
    val throwable: Throwable?
)
