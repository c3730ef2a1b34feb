/*
 * Accepts a URL only when it parses as https on the configured host, with no port or port 443 and
 * no user info. A parse error counts as not allowed. It also builds chapter API URLs on the same
 * base.
 */
package org.pelbevo.truyencuacent.reader.security

import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/** Kiểm tra và tạo URL thuộc miền reader đã được cấu hình. */
object TrustedOrigin {
    const val BASE_URL = "https://reader.example"
    private const val TRUSTED_HOST = "reader.example"

    fun isAllowed(url: String): Boolean = runCatching {
        val parsed = URI(url)
        parsed.scheme?.lowercase(Locale.ROOT) == "https" &&
            parsed.host?.lowercase(Locale.ROOT) == TRUSTED_HOST &&
            (parsed.port == -1 || parsed.port == 443) &&
            parsed.rawUserInfo == null
    }.getOrDefault(false)

    fun chapterApiUrl(storyId: String, chapterIdx: Int): URL {
        require(storyId.isNotBlank()) { "Story ID không hợp lệ" }
        require(chapterIdx > 0) { "Chỉ số chương không hợp lệ" }
        // URLEncoder uses form encoding, so a space becomes '+'. That '+' is swapped for %20 to
        // suit a path segment, so 'a b/c' becomes 'a%20b%2Fc'.
        val encodedId = URLEncoder.encode(storyId, StandardCharsets.UTF_8.name())
            .replace("+", "%20")
        return URL("$BASE_URL/api/library/chapter/$encodedId/$chapterIdx")
    }
}
