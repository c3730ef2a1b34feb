/*
 * Tracks where text-to-speech playback is within a chapter. start splits every paragraph with
 * TextChunker using maxChunkChars. The caller then repeatedly reads currentChunk, speaks it, and
 * reports chunkDone or fail. Each transition replaces the immutable snapshot and also returns it,
 * so callers never change state directly. Most methods act only from specific statuses and return
 * the snapshot unchanged otherwise.
 */
package org.pelbevo.truyencuacent.reader.playback

class PlaybackStateMachine(private val maxChunkChars: Int) {
    var snapshot = PlaybackSnapshot()
        private set
    /**
     * Chunk lists indexed by paragraph; rebuilt by start and emptied by stop, so currentChunk
     * yields null afterwards.
     */
    private var chunksByParagraph = emptyList<List<String>>()

    init {
        require(maxChunkChars > 0) { "Giới hạn đoạn đọc phải lớn hơn 0" }
    }

    fun start(request: PlaybackRequest, startChunk: Int = 0): PlaybackSnapshot {
        chunksByParagraph = request.paragraphs.map { TextChunker.chunk(it, maxChunkChars) }
        val paragraph = request.startParagraph
        // A missing paragraph gives 0, and an empty chunk list gives -1, raised to 0 below.
        // Example: 3 chunks and startChunk 5 give chunkIndex 2. An out-of-range startParagraph is
        // kept as is, and currentChunk then returns null.
        val lastChunk = chunksByParagraph.getOrNull(paragraph)?.lastIndex ?: 0
        snapshot = PlaybackSnapshot(
            status = PlaybackStatus.PLAYING,
            request = request,
            paragraphIndex = paragraph,
            chunkIndex = startChunk.coerceIn(0, maxOf(lastChunk, 0)),
            retryCount = 0,
            error = null
        )
        return snapshot
    }

    fun currentChunk(): String? {
        val state = snapshot
        // PAUSED still reports the chunk at the saved position; every other status gives null.
        if (state.status !in setOf(PlaybackStatus.PLAYING, PlaybackStatus.PAUSED)) return null
        return chunksByParagraph.getOrNull(state.paragraphIndex)
            ?.getOrNull(state.chunkIndex)
    }

    /**
     * Steps to the next chunk, then to chunk 0 of the next paragraph, then to COMPLETED. Each step
     * clears retryCount. Example: paragraphs with 2 and 1 chunks go (0,0), (0,1), (1,0),
     * COMPLETED. A paragraph with no chunks is left in one call.
     */
    fun chunkDone(): PlaybackSnapshot {
        val state = snapshot
        if (state.status != PlaybackStatus.PLAYING) return state
        val paragraph = chunksByParagraph.getOrNull(state.paragraphIndex).orEmpty()
        snapshot = if (state.chunkIndex + 1 < paragraph.size) {
            state.copy(chunkIndex = state.chunkIndex + 1, retryCount = 0)
        } else {
            val nextParagraph = state.paragraphIndex + 1
            if (nextParagraph < chunksByParagraph.size) {
                state.copy(
                    paragraphIndex = nextParagraph,
                    chunkIndex = 0,
                    retryCount = 0
                )
            } else {
                // COMPLETED keeps the last position and the request.
                state.copy(status = PlaybackStatus.COMPLETED, retryCount = 0)
            }
        }
        return snapshot
    }

    fun pause(): PlaybackSnapshot {
        if (snapshot.status == PlaybackStatus.PLAYING) {
            snapshot = snapshot.copy(status = PlaybackStatus.PAUSED)
        }
        return snapshot
    }

    fun resume(): PlaybackSnapshot {
        if (snapshot.status == PlaybackStatus.PAUSED) {
            snapshot = snapshot.copy(
                status = PlaybackStatus.PLAYING,
                retryCount = 0,
                error = null
            )
        }
        return snapshot
    }

    fun stop(): PlaybackSnapshot {
        chunksByParagraph = emptyList()
        snapshot = PlaybackSnapshot()
        return snapshot
    }

    fun fail(message: String): PlaybackSnapshot {
        if (snapshot.status != PlaybackStatus.PLAYING) return snapshot
        // The first failure allows one retry; a further failure ends in ERROR.
        snapshot = if (snapshot.retryCount == 0) {
            // Status stays PLAYING at the same position, so currentChunk returns the failed chunk
            // again.
            snapshot.copy(retryCount = 1, error = null)
        } else {
            snapshot.copy(status = PlaybackStatus.ERROR, error = message)
        }
        return snapshot
    }

    /**
     * Unlike fail, this enters ERROR from any status, even STOPPED with no request.
     */
    fun error(message: String): PlaybackSnapshot {
        snapshot = snapshot.copy(
            status = PlaybackStatus.ERROR,
            retryCount = 0,
            error = message
        )
        return snapshot
    }

    /**
     * The request check keeps an error raised from the empty stopped state from becoming PLAYING.
     * Position is kept, so playback restarts at the failing chunk.
     */
    fun retryAfterError(): PlaybackSnapshot {
        if (snapshot.status == PlaybackStatus.ERROR && snapshot.request != null) {
            snapshot = snapshot.copy(
                status = PlaybackStatus.PLAYING,
                retryCount = 0,
                error = null
            )
        }
        return snapshot
    }

    /**
     * A new chapter is a full restart: chunks are rebuilt and startChunk defaults to 0.
     */
    fun replaceChapter(request: PlaybackRequest): PlaybackSnapshot = start(request)

    /**
     * Enters from any status and keeps position and retryCount. Only start, replaceChapter, stop
     * and error leave AUTO_NEXT_ERROR.
     */
    fun autoNextError(message: String): PlaybackSnapshot {
        snapshot = snapshot.copy(
            status = PlaybackStatus.AUTO_NEXT_ERROR,
            error = message
        )
        return snapshot
    }
}
