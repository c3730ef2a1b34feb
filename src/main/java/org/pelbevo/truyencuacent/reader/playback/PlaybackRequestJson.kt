/*
 * Turns a PlaybackRequest into a JSONObject keyed by its property names, which PlaybackStateStore
 * embeds and later hands back to PlaybackPayloadParser.
 */
package org.pelbevo.truyencuacent.reader.playback

import org.json.JSONArray
import org.json.JSONObject

internal fun PlaybackRequest.toJson(): JSONObject =
    JSONObject()
        .put("version", version)
        .put("storyId", storyId)
        .put("chapterIdx", chapterIdx)
        .put("title", title)
        .put("storyTitle", storyTitle)
        .put("paragraphs", JSONArray(paragraphs))
        .put("voiceName", voiceName)
        .put("rate", rate.toDouble())
        .put("startParagraph", startParagraph)
        .put("autoNext", autoNext)
        .put("nextChapterIdx", nextChapterIdx)
        .put("pitch", pitch.toDouble())
