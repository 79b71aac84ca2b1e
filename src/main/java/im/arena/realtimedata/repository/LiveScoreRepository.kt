package im.arena.realtimedata.repository

/**
 * Names the LiveScore stream of the live blog in its logs.
 */
class LiveScoreRepository
