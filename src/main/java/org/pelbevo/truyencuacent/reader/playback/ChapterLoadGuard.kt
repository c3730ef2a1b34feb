/*
 * Hands out numbered tokens; a later begin or invalidate makes earlier tokens fail isCurrent.
 */
package org.pelbevo.truyencuacent.reader.playback

class ChapterLoadGuard {
    private var generation: Long = 0L

    fun begin(): Long {
        generation += 1L
        return generation
    }

    fun invalidate() {
        generation += 1L
    }

    fun isCurrent(load: Long): Boolean = load == generation
}
