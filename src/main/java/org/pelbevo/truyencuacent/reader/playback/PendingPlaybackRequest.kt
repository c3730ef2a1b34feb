/*
 * Holds one process-wide request; @Volatile makes writes visible across threads.
 */
package org.pelbevo.truyencuacent.reader.playback

object PendingPlaybackRequest {
    @Volatile
    var value: PlaybackRequest? = null
}
