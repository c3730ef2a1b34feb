/*
 * Holds one saved playback string; a null read means nothing is saved.
 */
package org.pelbevo.truyencuacent.reader.playback

interface PlaybackStateStorage {
    fun read(): String?
    fun write(value: String)
    fun clear()
}
