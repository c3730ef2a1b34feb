/*
 * Immutable playback position and outcome; the defaults describe stopped playback with no request
 * loaded.
 */
package org.pelbevo.truyencuacent.reader.playback

data class PlaybackSnapshot(
    val status: PlaybackStatus = PlaybackStatus.STOPPED,
    val request: PlaybackRequest? = null,
    val paragraphIndex: Int = 0,
    val chunkIndex: Int = 0,
    val retryCount: Int = 0,
    val error: String? = null
)
