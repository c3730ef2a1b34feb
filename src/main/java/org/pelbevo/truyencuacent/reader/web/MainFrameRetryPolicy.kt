package org.pelbevo.truyencuacent.reader.web

/** Giới hạn số lần tải lại URL đang lỗi; reset khi gặp URL lỗi khác hoặc khi một trang đã tải xong. */
class MainFrameRetryPolicy(private val maxRetries: Int) {
    private var retryUrl: String? = null
    private var retryCount = 0

    fun nextRetryUrl(failedUrl: String): String? {
        if (failedUrl != retryUrl) {
            retryUrl = failedUrl
            retryCount = 0
        }
        // With maxRetries 2, the same failing URL is returned twice and then null. This lasts
        // until a different URL fails or a page loads.
        if (retryCount >= maxRetries) return null
        retryCount += 1
        return failedUrl
    }

    fun onPageReady(url: String?) {
        retryUrl = url
        retryCount = 0
    }
}
