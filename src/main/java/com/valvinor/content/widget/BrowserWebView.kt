/*
 * A WebView subclass that sets up its own browser settings, installs a WebViewClient and a
 * WebChromeClient, and passes page events (start, visible, finish, title, progress, scroll
 * direction) to optional lambda properties that the host assigns. When a page navigates to a
 * non-web scheme, the URL is turned into an Android intent and launched in another app, or a
 * browser fallback URL is loaded, before the host's shouldOverrideUrlLoading lambda is asked.
 * Downloads started by pages are queued with the system DownloadManager into the public Downloads
 * folder. Every constructor runs init() once, so each instance starts from the same configuration.
 */
package com.valvinor.content.widget

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Environment
import android.util.AttributeSet
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valvinor.content.utils.Logger
import java.io.File
import java.util.Locale
import java.util.regex.Pattern

class BrowserWebView : WebView {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * Receives true when the vertical offset shrinks (content scrolled toward the top) and false
     * otherwise, including when the offset is unchanged.
     */
    var scrollListener: ((isScrollUp: Boolean) -> Unit)? = null

    private val tag = "SearchWebView"

    /**
     * Each callback is read only when its event fires, so assigning one after construction affects
     * later events, and leaving it null makes that event a no-op.
     */
    var onPageStart: ((url: String?) -> Unit)? = null
    var onPageFinished: ((url: String?) -> Unit)? = null
    /**
     * Asked only when the deep-link handling did not consume the URL. True blocks the load, while
     * false or null lets the WebView load it.
     */
    var shouldOverrideUrlLoading: ((url: String?) -> Boolean?)? = null
    /**
     * Whatever this returns is handed straight back to the WebView, so null means the request is
     * loaded normally.
     */
    var shouldInterceptRequest: ((url: String?) -> WebResourceResponse?)? = null
    var onPageVisible: ((url: String?) -> Unit)? = null
    var onReceivedTitle: ((title: String) -> Unit)? = null
    var onProgressChanged: ((progress: Int) -> Unit)? = null

    /**
     * Kotlin runs the property initializers above before each constructor body, so the callback
     * properties are already null when this runs and are read later by the clients.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun init() {
        settings.useWideViewPort = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.javaScriptCanOpenWindowsAutomatically = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets pages start audio or video without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
        }

        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setGeolocationEnabled(true)
        settings.setSupportMultipleWindows(false)
        settings.setAppCacheEnabled(true)
        settings.setAppCachePath(File(context.cacheDir, "linyuan_webview").path)
        settings.allowContentAccess = true
        settings.allowFileAccess = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pages loaded from file URLs cannot read other file URLs or cross-origin content.
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTPS pages may still load some HTTP subresources, as the WebView's compatibility
            // mode decides.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        webViewClient = object : WebViewClient() {

            private val ACCEPTED_URI_SCHEME: Pattern = Pattern.compile(
                "(?i)" +
                        "((?:http|https|ftp|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))" +
                        "(.*)"
            )

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                onPageStart?.invoke(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                onPageFinished?.invoke(url)
            }

            private fun isAcceptedScheme(url: String): Boolean {
                // These two prefixes are rejected before the regex, so they always take the
                // deep-link path. The check uses the raw, case-sensitive string.
                return if (url.startsWith("intent://") || url.startsWith("android-app://")) {
                    false
                } else {
                    val matcher = ACCEPTED_URI_SCHEME.matcher(url.lowercase(Locale.getDefault()))
                    matcher.matches()
                }
            }

            // Non-web schemes are treated as deep links and handed to other apps
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Becomes true whenever the intent parses, whether an app was launched, the
                // fallback was loaded, or nothing could open it.
                var handled = false
                if (!isAcceptedScheme(url)) {
                    Logger.i(tag, "deeplink: $url")
                    try {
                        val intent: Intent
                        if (url.startsWith("android-app://")) {
                            intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME)
                        } else {
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        }
                        // Clearing the component and selector makes the intent resolve through
                        // normal intent matching instead of a target named inside the URL.
                        intent.component = null
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.selector = null
                        }
                        if (context.packageManager.resolveActivity(intent, 0) != null) {
                            context.startActivity(intent)
                            handled = true
                        } else {
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            if (fallbackUrl != null && fallbackUrl.startsWith("http")) {
                                handled = true
                                // Posting defers the fallback load until this callback has
                                // returned true and cancelled the current navigation.
                                post { loadUrl(fallbackUrl) }
                            } else {
                                // Marked handled even though nothing opens, so the WebView does
                                // not try to load a scheme it cannot display.
                                handled = true
                                Logger.w(tag, "intent cant open: $intent")
                            }
                        }
                    } catch (t: Throwable) {
                        // On a parse or launch failure, handled stays false and the host lambda
                        // decides instead.
                        Logger.w(tag, t)
                    }
                }
                if (!handled) {
                    // If the lambda is absent or returns null, this becomes false and the WebView
                    // loads the URL itself.
                    val shouldOverride = shouldOverrideUrlLoading?.invoke(url) ?: false
                    if (!shouldOverride) {
                        return false
                    }
                }
                return true
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return shouldInterceptRequest?.invoke(url)
            }


            override fun onPageCommitVisible(view: WebView?, url: String) {
                onPageVisible?.invoke(url)
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Any SSL error cancels the load. There is no path that proceeds past a
                // certificate problem.
                handler?.cancel()
                Logger.e(tag, error.toString())
            }
        }
        webChromeClient = object : WebChromeClient() {

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // The callback takes origin, allow and retain. On API 23 and above, access is
                // granted only if the app holds coarse location, and a denial is remembered for
                // that origin.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (context.checkSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        callback?.invoke(origin, true, false)
                    } else {
                        callback?.invoke(origin, false, true)
                    }
                } else {
                    callback?.invoke(origin, true, false)
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // A null title is passed on as an empty string, because the lambda takes a
                // non-null String.
                onReceivedTitle?.invoke(title ?: "")
            }


            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                onProgressChanged?.invoke(newProgress)
            }
        }

        setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                // When the page gives no MIME type, an APK MIME type is used, and a missing
                // content disposition becomes an empty description.
                download(url!!, mimetype ?: "application/vnd.android.package-archive", contentDisposition ?: "")
            }

        })
    }

    /**
     * Returns the DownloadManager request id, or -1 if building or enqueuing the request throws.
     */
    fun download(url: String, mimeType: String, desc: String): Long {
        try {

            val uri = Uri.parse(url)
            val req: DownloadManager.Request = DownloadManager.Request(uri)
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            if (url.contains("?")) {
                req.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    url.substring(url.lastIndexOf("/", url.lastIndexOf("?")) + 1, url.lastIndexOf("?"))
                )
            } else {
                req.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    url.substring(url.lastIndexOf("/") + 1)
                )
            }
            // The title is this WebView's current page title, which may be null.
            req.setTitle(title)
            req.setDescription(desc)
            req.setMimeType(mimeType)
            req.allowScanningByMediaScanner()
            val dm =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val requestId = dm.enqueue(req)
            return requestId
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return -1L
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // For example, t=100 and oldt=150 report true (scrolling up), and t=150 and oldt=100
        // report false.
        scrollListener?.invoke(t < oldt)
    }

    /**
     * Replaces any listener set before, the same as assigning scrollListener directly.
     */
    fun insertScrollListener(listener: (isScrollUp: Boolean) -> Unit) {
        this.scrollListener = listener
    }
}
