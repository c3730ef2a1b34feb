/*
 * Intent action strings for playback control, the name of the state broadcast and the key of its
 * JSON extra, and the service class name held as a plain string.
 */
package org.pelbevo.truyencuacent.reader.playback

object PlaybackActions {
    const val PLAY = "org.pelbevo.truyencuacent.reader.action.PLAY"
    const val PAUSE = "org.pelbevo.truyencuacent.reader.action.PAUSE"
    const val RESUME = "org.pelbevo.truyencuacent.reader.action.RESUME"
    const val STOP = "org.pelbevo.truyencuacent.reader.action.STOP"
    const val RETRY = "org.pelbevo.truyencuacent.reader.action.RETRY"
    const val STATE_CHANGED = "org.pelbevo.truyencuacent.reader.PLAYBACK_STATE"
    const val EXTRA_STATE_JSON = "playback_state_json"
    const val SERVICE_CLASS = "org.pelbevo.truyencuacent.reader.playback.ReaderTtsService"
}
