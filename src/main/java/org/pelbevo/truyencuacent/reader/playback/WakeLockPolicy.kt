package org.pelbevo.truyencuacent.reader.playback

/** Chỉ giữ CPU khi đang nói. */
object WakeLockPolicy {
    /**
     * Paused, stopped and every other status release the lock.
     */
    fun shouldHold(status: PlaybackStatus): Boolean = status == PlaybackStatus.PLAYING
}
