/*
 * Keeps a single playback-state string under one key in a private SharedPreferences file. read
 * returns null until the first write and again after clear.
 */
package org.pelbevo.truyencuacent.reader.playback

import android.content.Context

/** Đọc và ghi trạng thái phát hiện tại trong SharedPreferences riêng của máy. */
class SharedPreferencesPlaybackStorage(context: Context) : PlaybackStateStorage {
    private val preferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override fun read(): String? = preferences.getString(KEY_STATE, null)

    override fun write(value: String) {
        // apply() commits in memory at once and writes to disk in the background, so the call does
        // not block.
        preferences.edit().putString(KEY_STATE, value).apply()
    }

    override fun clear() {
        preferences.edit().remove(KEY_STATE).apply()
    }

    companion object {
        private const val FILE_NAME = "reader_tts"
        private const val KEY_STATE = "playback_state"
    }
}
