package im.arena.realtimedata.repository

/**
 * Names the PlayByPlay stream of the live blog in its logs.
 */
class PlayByPlayRepository
