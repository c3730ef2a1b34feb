/*
 * Persists a PlaybackSnapshot as one JSON string through PlaybackStateStorage and rebuilds it on
 * load. Any unreadable or inconsistent saved data makes load return a default stopped snapshot.
 * publicJson builds a smaller summary with a lowercase status and fallbacks for a missing request.
 */
package org.pelbevo.truyencuacent.reader.playback

import org.json.JSONObject

class PlaybackStateStore(private val storage: PlaybackStateStorage) {

    fun save(snapshot: PlaybackSnapshot) {
        val request = snapshot.request
        // A snapshot without a request is not stored; the old entry is cleared, so load then
        // yields the default.
        if (request == null) {
            clear()
            return
        }
        val json = JSONObject()
            .put("status", snapshot.status.name)
            .put("paragraphIndex", snapshot.paragraphIndex)
            .put("chunkIndex", snapshot.chunkIndex)
            .put("retryCount", snapshot.retryCount)
            .put("error", snapshot.error)
            .put("request", request.toJson())
        storage.write(json.toString())
    }

    fun load(): PlaybackSnapshot {
        return runCatching {
            // runCatching is inline, so this returns from load itself when storage is empty.
            val raw = storage.read() ?: return PlaybackSnapshot()
            val json = JSONObject(raw)
            val request = PlaybackPayloadParser.parse(
                json.getJSONObject("request").toString()
            ).getOrThrow()
            // An index outside the request's paragraphs throws, and getOrDefault turns that into a
            // stopped snapshot. chunkIndex below is only floored at 0, not checked against chunk
            // counts.
            val paragraph = json.getInt("paragraphIndex").also {
                require(it in request.paragraphs.indices)
            }
            PlaybackSnapshot(
                status = PlaybackStatus.valueOf(json.getString("status")),
                request = request,
                paragraphIndex = paragraph,
                chunkIndex = json.getInt("chunkIndex").coerceAtLeast(0),
                retryCount = json.getInt("retryCount").coerceIn(0, 1),
                error = json.optString("error").takeIf { it.isNotBlank() && it != "null" }
            )
        }.getOrDefault(PlaybackSnapshot())
    }

    fun clear() {
        storage.clear()
    }

    companion object {
        /**
         * With no request, this writes empty strings and chapterIdx 1. A missing error is written
         * as JSON null rather than left out.
         */
        fun publicJson(snapshot: PlaybackSnapshot): String {
            val request = snapshot.request
            return JSONObject()
                .put("version", 1)
                .put("status", snapshot.status.name.lowercase())
                .put("storyId", request?.storyId ?: "")
                .put("chapterIdx", request?.chapterIdx ?: 1)
                .put("paragraphIndex", snapshot.paragraphIndex)
                .put("title", request?.title ?: "")
                .put("storyTitle", request?.storyTitle ?: "")
                .put("error", snapshot.error ?: JSONObject.NULL)
                .toString()
        }
    }
}
