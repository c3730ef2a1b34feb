package org.pelbevo.truyencuacent.reader.playback

/**
 * Chia đoạn phát tiếng Việt thành các phần không quá giới hạn ký tự.
 * Ưu tiên cắt sau dấu ngắt câu cuối cùng trong cửa sổ; nếu không có thì cắt đúng giới hạn ký tự.
 */
object TextChunker {
    private val SENTENCE_MARKS = setOf('.', '!', '?', ';', ':', '…', '。', '！', '？')

    fun chunk(paragraph: String, maxChars: Int): List<String> {
        require(maxChars > 0) { "Giới hạn đoạn đọc phải lớn hơn 0" }
        val text = paragraph.trim()
        if (text.isEmpty()) return emptyList()

        val result = mutableListOf<String>()
        var cursor = 0
        while (cursor < text.length) {
            val windowEnd = minOf(cursor + maxChars, text.length)
            if (windowEnd == text.length) {
                result += text.substring(cursor)
                break
            }

            val sentenceCut = findSentenceEnd(text.substring(cursor, windowEnd))
            // findSentenceEnd returns at least 1 or -1, so -1 means a hard cut. Example with
            // maxChars 5: "Ab. Cd ef" gives "Ab. " and then "Cd ef".
            val cutLength = sentenceCut.takeIf { it > 0 } ?: maxChars
            result += text.substring(cursor, cursor + cutLength)
            cursor += cutLength
        }
        return result.filter { it.isNotEmpty() }
    }

    private fun findSentenceEnd(text: String): Int {
        for (index in text.indices.reversed()) {
            if (text[index] in SENTENCE_MARKS) {
                var end = index + 1
                // Whitespace after the mark stays in the current chunk, so the next chunk starts
                // at a letter. Chunks may therefore end in spaces.
                while (end < text.length && text[end].isWhitespace()) end++
                return end
            }
        }
        return -1
    }
}
