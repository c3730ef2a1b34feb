/*
 * Playback states, saved and loaded by name, so renaming one invalidates stored state.
 */
package org.pelbevo.truyencuacent.reader.playback

enum class PlaybackStatus {
    STOPPED,
    PLAYING,
    PAUSED,
    COMPLETED,
    AUTO_NEXT_ERROR,
    ERROR
}
