package org.pelbevo.truyencuacent.reader.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.pelbevo.truyencuacent.reader.security.TrustedOrigin

/**
 * Page lifecycle + trust decisions for the reader WebView.
 * Cross-origin and non-https targets are handed off to the system browser rather
 * than loaded inside the reader; main-frame failures get automatic retries, then
 * are reported through [onMainFrameError]. TLS errors fail closed.
 */
class ReaderWebViewClient(
    private val onTrustChanged: (trusted: Boolean) -> Unit,
    private val onPageReady: () -> Unit,
    private val onMainFrameError: () -> Unit,
) : WebViewClient() {

    companion object {
        private const val TAG = "ReaderWebView"

        /** Automatic main-frame load retries before reporting a main-frame error. */
        private const val MAX_MAIN_FRAME_RETRIES = 2

        /** Pause between load retries. */
        private const val RETRY_DELAY_MS = 500L
    }

    private val retryPolicy = MainFrameRetryPolicy(MAX_MAIN_FRAME_RETRIES)

    /** Set by a main-frame load error; the finish that WebView still reports for that load is skipped. */
    private var mainFrameFailed = false

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Trust is reported as soon as a load starts, so the previous page's state does not
        // linger; a null URL counts as untrusted.
        onTrustChanged(url != null && TrustedOrigin.isAllowed(url))
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // A failed load's error page is neither trusted nor ready, and keeps the retry count.
        if (mainFrameFailed) {
            mainFrameFailed = false
            onTrustChanged(false)
            return
        }
        retryPolicy.onPageReady(url)
        val trusted = url != null && TrustedOrigin.isAllowed(url)
        onTrustChanged(trusted)
        // Only a trusted origin is reported as ready.
        if (trusted) onPageReady()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Sub-frame navigations are never intercepted and load inside the page as requested.
        if (!request.isForMainFrame) return false
        val target = request.url.toString()
        if (TrustedOrigin.isAllowed(target)) return false // navigate inside the reader
        return openExternal(view, request.url) // hand anything off-origin to the system browser
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Only react to main-frame failures; a failed subresource must not blank the
        // reader. Retry quietly first, and only surface the failure once the retries
        // are exhausted.
        if (request.isForMainFrame) {
            Log.w(TAG, "Main-frame load failed: ${error.errorCode} ${error.description} url=${request.url}")
            mainFrameFailed = true
            val retryUrl = retryPolicy.nextRetryUrl(request.url.toString())
            // A null retry URL means no retry is left; trust is dropped before the error is
            // reported.
            if (retryUrl != null) {
                // The reload is posted rather than run inside the error callback, and waits 500
                // ms.
                view.postDelayed({ view.loadUrl(retryUrl) }, RETRY_DELAY_MS)
            } else {
                onTrustChanged(false)
                onMainFrameError()
            }
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Never proceed past a certificate problem — fail closed, cancel the load.
        handler.cancel()
        // Trust is cleared so the cancelled page is never treated as trusted.
        onTrustChanged(false)
        onMainFrameError()
    }

    /** Open [uri] externally if it is https; returns true to consume the navigation. */
    private fun openExternal(view: WebView, uri: Uri): Boolean {
        // Non-https targets are consumed without opening anything, so the navigation simply goes
        // nowhere.
        if (uri.scheme != "https") return true
        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            // No handler installed for the link; nothing to do.
        }
        return true
    }
}
