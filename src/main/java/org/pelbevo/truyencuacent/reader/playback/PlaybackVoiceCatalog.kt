/*
 * Lists the engine's Vietnamese text-to-speech voices as a cached JSON string and chooses one for
 * a TextToSpeech engine. json returns an empty array until update has run. The volatile field lets
 * other threads see the latest string.
 */
package org.pelbevo.truyencuacent.reader.playback

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object PlaybackVoiceCatalog {
    @Volatile
    private var voicesJson = "[]"

    fun update(tts: TextToSpeech) {
        // Voices that need no network sort first, because false orders before true; ties are
        // broken by name.
        val voices = tts.voices.orEmpty()
            .filter { it.locale.language.equals("vi", ignoreCase = true) }
            .sortedWith(
                compareBy<Voice> { it.isNetworkConnectionRequired }
                    .thenBy { it.name }
            )
        voicesJson = JSONArray().apply {
            voices.forEach { voice ->
                put(
                    JSONObject()
                        .put("name", voice.name)
                        .put("locale", voice.locale.toLanguageTag())
                        .put("networkRequired", voice.isNetworkConnectionRequired)
                )
            }
        }.toString()
    }

    fun json(): String = voicesJson

    fun selectVietnamese(tts: TextToSpeech, requestedName: String?): Boolean {
        val voices = tts.voices.orEmpty()
            .filter { it.locale.language == Locale("vi").language }
        // Tries the requested name first, then the first offline voice, then any Vietnamese voice.
        // With none, it asks for the vi-VN language instead.
        val selected = voices.firstOrNull { it.name == requestedName }
            ?: voices.firstOrNull { !it.isNetworkConnectionRequired }
            ?: voices.firstOrNull()
        if (selected != null) {
            tts.setVoice(selected)
        } else {
            tts.setLanguage(Locale("vi", "VN"))
        }
        // True if a voice was set, or if the engine reports vi-VN with a non-negative availability
        // code.
        return selected != null || tts.isLanguageAvailable(Locale("vi", "VN")) >= 0
    }
}
