/*
 * Hosts a WebView page with a title bar and a loading overlay, watches the page's network traffic
 * for ad-click URLs, and hides or blocks ads when the shared userStatus is 0. Page-finish
 * callbacks go through logicPageFinished, request interception goes through
 * shouldInterceptRequest, and navigation goes through shouldOverrideUrlLoading. The latter two are
 * synchronized on the fragment and share blockUrls, blockNextUrlLoad and trackUserAction. A
 * matched ad click starts a UserAction; dispatchTouchEvent fills it with click and scroll offsets,
 * and uploadUserAction sends it on back, stop, a jump to a new page or a five-minute timeout.
 * Server replies to those reports, and in game mode the allow_click query of finished pages,
 * rewrite userStatus.
 */
package com.valvinor.content.content

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.fragment.app.Fragment

import com.valvinor.content.StarContent
import com.valvinor.content.content.bean.UserAction
import com.valvinor.content.helper.backBitmap
import com.valvinor.content.helper.refreshBitmap
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.content.network.NetConstants
import com.valvinor.content.utils.Logger
import com.valvinor.content.utils.antiShakeTouchClick
import com.valvinor.content.utils.dp2px
import com.valvinor.content.utils.doInBackQueue
import com.valvinor.content.utils.doInMain
import com.valvinor.content.utils.doInMainDelay
import com.valvinor.content.widget.BrowserWebView
import com.valvinor.tinysdk.IAdListener
import com.valvinor.tinysdk.KeyTouchEvent

import java.net.URLEncoder
import java.util.concurrent.Future

import okhttp3.HttpUrl

@Keep
class StarContentFragment : Fragment(), KeyTouchEvent {

    /**
     * userStatus lives in the companion, so every instance of this fragment reads and writes the
     * same value, and any instance's report reply or page finish changes it for all of them.
     */
    companion object {
        //0(关闭), 1(开启)
        var userStatus = 1

        private const val TAG = "StarContentFragment"
    }

    /**
     * Set from the isContentPage argument in onViewCreated; it picks CONTENT or GAME as the from
     * value in reports.
     */
    var isContentPage = false
    /**
     * Counts ad-pattern requests seen while no UserAction is tracked; it is compared against
     * ldpAdClickLimit.
     */
    private var pageClickAdCount = 0
    /**
     * Turns true on the first page finish and stays true; watch-pattern injections in
     * shouldInterceptRequest only run after that.
     */
    private var isLoadFinished = false
    /**
     * Set only in game mode. While it is true, each page finish rereads userStatus from the
     * allow_click query, and it turns false once a finished page carries that parameter.
     */
    private var needCheckFinishUrlUserStatus = false
    /**
     * Nothing in this class assigns it, so at Int.MAX_VALUE the count check never trips and
     * userStatus alone decides blocking.
     */
    private var ldpAdClickLimit = Int.MAX_VALUE
    /**
     * Non-null from an ad click until uploadUserAction clears it; while it is set, further ad
     * matches neither count nor start a new action.
     */
    private var trackUserAction: UserAction? = null
    /**
     * Pending five-minute upload scheduled with a new UserAction; it is cancelled when the action
     * is uploaded earlier.
     */
    private var timeOutFuture: Future<Unit>? = null
    /**
     * One-shot flag set when an ad request is blocked; the next shouldOverrideUrlLoading call
     * consumes it and refuses that navigation.
     */
    private var blockNextUrlLoad = false
    /**
     * Holds the view_url values of blocked ad redirects. Both interception and navigation refuse
     * these URLs, and nothing here removes entries, so they stay blocked for the fragment's
     * lifetime.
     */
    private val blockUrls = ArrayList<String>()

    /**
     * Detail-page pattern: after load finish with userStatus 0, a matching request schedules
     * another ad-removal pass.
     */
    val watches = arrayListOf("^(http|https)://cpu.baidu.com/api/.*/detail/.*")

    /**
     * Ad-click redirect patterns; the first accepts the adId and view_url query parameters in
     * either order.
     */
    val matches = arrayListOf(
        "^(http|https)://cpu.baidu.com/redirect\\?(.*&adId=.*&view_url=.*|.*&view_url=.*&adId=.*)",
        "^(http|https)://cpro.baidu.com/cpro/ui/uijs.php\\?.*",
        "^(http|https)://m.baidu.com/baidu.php?\\?.*"
    )
    /**
     * Compiled once. Regex.matches needs the whole URL to match, so a matching prefix alone is not
     * enough.
     */
    val matchRegs = matches.map { Regex(it) }
    val watchRegs = watches.map { Regex(it) }

    /**
     * Debounce pair for ad-removal passes: while a runnable is set, shouldInterceptRequest cancels
     * loadendFuture and reschedules the runnable 500 ms later, so the pass runs 500 ms after the
     * last request.
     */
    internal var loadendFuture: Future<Unit>? = null
    internal var loadendRunnable: Runnable? = null

    /**
     * Runs from both onPageVisible and onPageFinished, so it can run twice for one page; each call
     * updates currUrl, userStatus and the tracked UserAction, then enables touch.
     */
    fun logicPageFinished(finishedUrl: String) {
        // Prefers the WebView's current url, falling back to the callback argument when that is
        // null.
        currUrl = content_webview.url ?: finishedUrl
        if (needCheckFinishUrlUserStatus) {
            val allowClickByQuery = HttpUrl.parse(finishedUrl)?.queryParameter("allow_click")
            if (allowClickByQuery != null) {
                needCheckFinishUrlUserStatus = false
            }
            // While checking is on, a finished page without allow_click resets userStatus to 1.
            // For example, a page ending in ?allow_click=0 sets 0 and ends checking, so later
            // pages keep 0 until a report reply changes it.
            userStatus = (allowClickByQuery ?: "1").toInt()
            Logger.e(TAG, " update userStatus by pageFinish: $userStatus")
        }
        val url = currUrl
        isLoadFinished = true
        // When ads are allowed, only the overlay is hidden. Otherwise the overlay stays up until
        // the first injection is issued, so the page is shown only after ad removal starts.
        if (userStatus != 0 && pageClickAdCount < ldpAdClickLimit) {
            doInMain {
                loading.visibility = View.GONE
            }
        } else {
            // This runnable never clears itself, so every later intercepted request reschedules it
            // and the removal passes repeat after each burst of loading.
            loadendRunnable = object : Runnable {
                override fun run() {
                    Logger.e(TAG, "onPageFinished block all ads by userStatus: $userStatus")
                    // Three passes 500 ms apart catch ad items that the page adds after the first
                    // pass; the overlay is hidden once the first script load is issued.
                    injectJs {
                        loading.visibility = View.GONE
                    }
                    doInMainDelay(500L) {
                        injectJs()
                        doInMainDelay(500L) {
                            injectJs()
                        }
                    }
                }
            }
            // First run is 500 ms after the finish; shouldInterceptRequest may push it back
            // further.
            loadendFuture = doInMainDelay(500L) {
                loadendRunnable?.run()
            }
        }
        // If an ad was tapped after tracking began and the page finished at a URL other than the
        // recorded ad_url, the tap led to a new page: that url becomes jump_url and the action is
        // uploaded. Otherwise the tracked landing page's title and url are refreshed.
        doInMain {
            if (trackUserAction != null && afterAdHasClick && trackUserAction!!.ad_url.isNotBlank() && trackUserAction!!.ad_url != url) {
                trackUserAction!!.jump_url = url
                uploadUserAction()
            } else {
                trackUserAction?.title = content_webview.title ?: ""
                trackUserAction?.ad_url = url
                // Clearing adClickedPageUrl when the recorded page finishes again lets the next ad
                // match start a new UserAction.
                if (url == adClickedPageUrl) {
                    adClickedPageUrl = ""
                }
            }
        }
        // Touch stays disabled until 100 ms after the first finish, and dispatchTouchEvent returns
        // this flag.
        doInMainDelay(100) {
            canTouch = true
        }
    }

    /**
     * return true for web to block
     */
    @Synchronized
    private fun shouldOverrideUrlLoading(url: String): Boolean {
        // Shares the fragment monitor with shouldInterceptRequest and uploadUserAction. Ad
        // navigations are refused only when no action is tracked and userStatus is 0 or the limit
        // is reached. This check does not bump pageClickAdCount; only interception does.
        Logger.v(TAG, "UrlLoading: $url")
        val matches = matchRegs.filter { it.matches(url) }.isNotEmpty()
        if (matches && trackUserAction == null) {
            Logger.e(TAG, "shouldOverrideUrlLoading matches: $matches -> $url")
            if (userStatus == 0 || pageClickAdCount >= ldpAdClickLimit) {
                return true
            }
        }
        // Refuses the navigation that follows a blocked ad request, or any URL already in
        // blockUrls; the flag is reset either way.
        if (blockNextUrlLoad || blockUrls.contains(url)) {
            blockNextUrlLoad = false
            Logger.e(TAG, "block UrlLoading: $url")
            return true
        }
        return false
    }

    /**
     * return null for webview continue load request
     */
    @Synchronized
    private fun shouldInterceptRequest(
        url: String,
        matchRegs: List<Regex>,
        watchRegs: List<Regex>
    ): WebResourceResponse? {
        // Runs for every resource the page requests. A pending ad-removal pass is pushed back 500
        // ms on each request, so it fires only after loading goes quiet.
        if (loadendRunnable != null) {
            loadendFuture?.cancel(false)
            loadendFuture = doInMainDelay(500L) {
                loadendRunnable?.run()
            }
        }
        // A response with no mime type, encoding or data is returned in place of loading the URL;
        // returning null lets the WebView load it normally.
        if (blockUrls.contains(url)) {
            Logger.e(TAG, "block request: $url")
            return WebResourceResponse(null, null, null)
        }
        val matches = matchRegs.filter { it.matches(url) }.isNotEmpty()
        if (matches && trackUserAction == null) {
            // The count rises before the limit check, so with a limit of 3 the third match takes
            // the count to 3, and since 3 >= 3 that match is already blocked.
            pageClickAdCount++
            Logger.e(TAG, "matches: $matches -> $url")
            if (userStatus == 0 || pageClickAdCount >= ldpAdClickLimit) {
                injectJs()
                try {
                    // HttpUrl.get throws on a malformed URL; the catch then returns null, so the
                    // request loads normally.
                    val httpUrl = HttpUrl.get(url)
                    // Besides the redirect request, the next navigation and the ad's view_url
                    // target are refused too.
                    blockNextUrlLoad = true
                    blockUrls.add(httpUrl.queryParameter("view_url") ?: "")
                    Logger.e(
                        TAG,
                        "block request by " + (if (userStatus == 0) "userStatus" else "pageClickAdCount") + ": $url"
                    )
                    // A second injection follows the first once the response is built.
                    return WebResourceResponse(null, null, null)
                        .also {
                            injectJs()
                        }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    return null
                }
            }
            // continue
            if (adClickedPageUrl == "" && trackUserAction == null) {
                afterAdHasClick = false
                try {
                    // Report fields: url prefers the url argument over currUrl, and ad_url prefers
                    // the view_url query parameter over the full redirect URL.
                    val params = hashMapOf<String, Any>(
                        "time" to System.currentTimeMillis(),
                        "from" to if (isContentPage) "CONTENT" else "GAME",
                        "title" to (txt_title.text ?: "empty"),
                        "url" to (arguments?.getString("url") ?: currUrl)
                    )
                    val httpUrl = HttpUrl.get(url)
                    params["ad_url"] = httpUrl.queryParameter("view_url") ?: httpUrl.toString()
                    // The server reply to the click report overwrites the shared userStatus.
                    StarContentReportHelper.sendContentAdClick(params) {
                        userStatus = it
                        Logger.e(TAG, " update userStatus by adClick: $userStatus")
                    }
                    // Remembers the page the ad was clicked on; logicPageFinished clears it when
                    // that page finishes again.
                    adClickedPageUrl = currUrl

                    // ad_url starts as the redirect URL; logicPageFinished later replaces it with
                    // the landing page url.
                    trackUserAction = UserAction().also {
                        it.time = System.currentTimeMillis()
                    }.apply {
                        ad_url = url
                        from = if (isContentPage) "CONTENT" else "GAME"
                    }
                    // Uploads the action after 5 * 60 * 1000 = 300000 ms if nothing has uploaded
                    // it by then.
                    timeOutFuture = doInMainDelay(5 * 60 * 1000L) {
                        uploadUserAction()
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        } else {
            // After load finish with ads blocked, a detail-page request schedules a three-pass
            // removal. Unlike the page-finish runnable, this one sets loadendRunnable and
            // loadendFuture to null when done, which ends the debounce.
            if (isLoadFinished && userStatus == 0) {
                val watchMatches = watchRegs.filter { it.matches(url) }
                if (watchMatches.isNotEmpty()) {
                    loadendRunnable = object : Runnable {
                        override fun run() {
                            Logger.e(TAG, "injectJs by: watchRegs: $url")
                            injectJs()
                            doInMainDelay(500L) {
                                injectJs()
                                doInMainDelay(500L) {
                                    injectJs()
                                }
                            }
                            loadendRunnable = null
                            loadendFuture = null
                        }
                    }
                    loadendFuture = doInMainDelay(500L) {
                        loadendRunnable?.run()
                    }
                }
            }
        }
        return null
    }

    /**
     * Uploads any tracked action first, then steps back in WebView history. A false result means
     * there is no history, and the back button then closes the activity.
     */
    fun onBackPressed(): Boolean {
        uploadUserAction()
        return when {
            content_webview.canGoBack() -> {
                content_webview.goBack()
                true
            }
            else -> false
        }
    }

    /**
     * Leaving the screen sends the tracked action, so its retention time ends here.
     */
    override fun onStop() {
        super.onStop()
        uploadUserAction()
    }

    /**
     * Stops loading and blanks the page before the view goes away; the WebView itself is destroyed
     * later, in onDestroy.
     */
    override fun onDestroyView() {
        content_webview.stopLoading()
        content_webview.removeAllViews()
        content_webview.loadUrl("about:blank")
        super.onDestroyView()
    }

    override fun onDestroy() {
        content_webview.destroy()
        super.onDestroy()
    }

    /**
     * Computes retention_time as now minus the action's start time, for example 25000 - 10000 =
     * 15000 ms. It then cancels the timeout upload and sends the action, and the reply rewrites
     * userStatus. Because trackUserAction is cleared under the lock, calls from back, stop and the
     * timeout send each action at most once.
     */
    @Synchronized
    private fun uploadUserAction() {
        if (trackUserAction != null) {
            trackUserAction!!.retention_time = System.currentTimeMillis() - trackUserAction!!.time
            timeOutFuture?.cancel(false)
            StarContentReportHelper.sendAdPageUserAction(trackUserAction!!.toMap()) {
                userStatus = it
                Logger.e(TAG, " update userStatus by userAction: $userStatus")
            }
        }
        trackUserAction = null
    }

    /**
     * Last known page URL, refreshed on page finish and on every touch; it is used as
     * adClickedPageUrl and as the fallback url in click reports.
     */
    var currUrl = "empty"
    /**
     * An empty string means no ad-click page is pending, and a new UserAction is only started
     * while it is empty.
     */
    var adClickedPageUrl = ""
    /**
     * Lazy, so the context is first read on the first touch rather than at construction.
     */
    val touchSlop by lazy {
        ViewConfiguration.get(context).scaledTouchSlop
    }
    /**
     * Position of the last ACTION_DOWN; moves are compared against it to tell taps from scrolls.
     */
    var downPoint = PointF()
    var canTouch = false
    /**
     * Set by a tap while tracking; logicPageFinished needs it before treating a new page as a jump
     * from the ad page.
     */
    var afterAdHasClick = false
    /**
     * Stays true until a move goes past touchSlop, and is reset after each up or cancel.
     */
    var isClick = true
    /**
     * Records gesture times, in ms since the UserAction started, only while an action is tracked
     * and touch is enabled. Example: an action starts at 1000 and the finger lifts at 4500 without
     * moving past touchSlop, so 3500 goes to click_times; a longer move sends it to scroll_times
     * instead. A cancelled gesture counts as a scroll only if it had moved.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        currUrl = content_webview.url ?: currUrl
        if (trackUserAction != null && canTouch) {
            ev ?: return canTouch
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downPoint.x = ev.x
                    downPoint.y = ev.y
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (!isClick) {
                        trackUserAction!!.scroll_times.add(System.currentTimeMillis() - trackUserAction!!.time)
                    }
                    isClick = true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (Math.abs(ev.x - downPoint.x) > touchSlop || Math.abs(ev.y - downPoint.y) > touchSlop) {
                        isClick = false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isClick) {
                        afterAdHasClick = true
                        trackUserAction!!.click_times.add(System.currentTimeMillis() - trackUserAction!!.time)
                    } else {
                        trackUserAction!!.scroll_times.add(System.currentTimeMillis() - trackUserAction!!.time)
                    }
                    isClick = true
                }
            }
        }
        return canTouch
    }

    internal fun injectJs(cb: (() -> Unit)? = null) {
        // requireActivity throws when the fragment is detached, and a finishing activity skips
        // injection.
        val act = requireActivity()
        if (act.isFinishing) {
            return
        }
        // WebView methods must run on the UI thread, so the script load is posted to main
        // whichever path requested it.
        doInMain {
            // script that finds the feed's ad items, removes them and keeps watching the page for new ones
            content_webview.loadUrl(
                "javascript:" +
                        "(function(e){" +
                        "e.linYuanJS={" +
                        "adSign:[\"n-item-ad\"]," +
                        "adList:[]," +
                        "adLen:0," +
                        "screenHeight:e.screen.height," +
                        "screenWidth:e.screen.width," +
                        "ptClickClass:\"\"," +
                        "$:{" +
                        "getStyle:function(e){var t=null;if(window.getComputedStyle){t=window.getComputedStyle(e,null)}else{t=e.currentStyle}return t}," +
                        "copy:function(e){var t=e.constructor==Array?[]:{};for(var n in e){if(typeof e[n]===\"object\"){t[n]=this.copy(e[n])}else{t[n]=e[n]}}return t}," +
                        "indexOf:function(e,t){if(!e||e.length==0){return}if(Array.prototype.indexOf){return e.indexOf(t)}else{for(var n=0;n<e.length;n++){if(e[n]===t)return n}return-1}}," +
                        "on:function(t,e,n){if(t.addEventListener){t.addEventListener(e,n,false)}else{t.attachEvent(\"on\"+e,function(e){return n.call(t,e)},false)}}," +
                        "QRA:function(e){return document.querySelectorAll(e)}," +
                        "QR:function(e){return document.querySelector(e)}," +
                        "stamp:function(){return(new Date).getTime()}," +
                        "toArray:function(e){return Array.prototype.slice.call(e)}," +
                        "getElemPos:function(e){var t={t:0,l:0};var n=\"offsetParent\";var r=\"offsetTop\";var a=\"offsetLeft\";if(e[n]){while(e[n]){t.t+=e[r];t.l+=e[a];e=e[n]}}t.t+=e[r];t.l+=e[a];return{y:t.t,x:t.l}}" +
                        "}," +
                        "getAds:function(){var e=[];var t=this.adSign;for(var n=0;n<t.length;n++){var r=c.$.toArray(c.$.QRA(\".\"+t[n]));for(var a=0;a<r.length;a++){var l=r[a].parentNode.className.indexOf(\"content-loading\")==-1?false:true;if(r[a].className.indexOf(\"wx_hide\")>-1||c.$.getStyle(r[a]).display!==\"none\"){e.push(r[a])}}}this.adList=e;this.adLen=e.length;return e}," +
                        "getRes:function(){}," +
                        "setPhotoHandle:function(e,t,n,r){var a=this;a.photoAdDel(e,t,n,r);var l=c.$.toArray(document.getElementsByClassName(\"slick-arrow\"));var o=document.getElementsByClassName(\"photo-recommend\");if(l.length){for(var i=0;i<l.length;i++){l[i].removeEventListener(\"click\",a.ptDelHandle);l[i].addEventListener(\"click\",a.ptDelHandle)}}document.body.removeEventListener(\"touchmove\",a.photoAdDel);document.body.addEventListener(\"touchmove\",a.photoAdDel);if(o.length){for(var i=0;i<o.length;i++){o[i].removeEventListener(\"scroll\",a.ptDelHandle);o[i].addEventListener(\"scroll\",a.ptDelHandle)}}" +
                        "document.body.onclick=function(e){var t=e.target;var n=[\"BODY\",\"BUTTON\"];var r=[\"news-list\"];function a(e){if(n.indexOf(e.tagName)==-1||e.className.indexOf(\"news-list\")!=-1){var t=e.parentNode;if(e.tagName==\"A\"){if(e.innerText==\"查看详情\"&&t.innerHTML.indexOf(\"广告\")!=-1||e.className.indexOf(\"n-single-ad\")!=-1){event.preventDefault()}}else{a(t)}}}a(t)}" +
                        "}," +
                        "ptDelHandle:function(e){c.photoAdDel()}," +
                        "delHandle:function(e,t,n,r){var a=c;var l=e==1?a.adList:a.reList;var o=l.length;if(!r){if(n==-1){document.body.onscroll=function(){if(e==1){a.getAds();l=a.adList}else{a.getRes();l=a.reList}a.delHandle(e,t,-1,true)}}}n=n==-1?l.length:n+t;n=n>l.length?l.length:n;if(n>0&&o>0){if(e==1){for(var i=t;i<n;i++){if(l[i]){var s=l[i].parentNode;var d=c.$.toArray(l[i].children);s&&s.removeChild(l[i])}else{break}}l.splice(t,n-t)}else{for(var i=t;i<n;i++){var f=l[i];f.style.display=\"none\";f.className+=\" wx_hide\";if(f.parentNode.className.indexOf(\"ad_result\")!=-1)f.parentNode.style.display=\"none\"}l.splice(t,n-t)}}}," +
                        "photoAdDel:function(e,t,n,r){var a=c;a.getAds();e=Number(e)?e:1;t=Number(t)?t:0;n=Number(n)?n:-1;var l=e==1?a.adList:a.reList;var o=l.length;if(!r){if(n==-1){document.body.onscroll=function(){if(e==1){a.getAds();l=a.adList}else{a.getRes();l=a.reList}a.photoAdDel(e,t,-1,true)}}}n=n==-1?l.length:n+t;n=n>l.length?l.length:n;if(n>0&&o>0){if(e==1){for(var i=t;i<n;i++){if(l[i]){var s=l[i].parentNode;if(l[i].className.indexOf(\"photo-n-item-ad\")!=-1){l[i].style.display=\"none\";s.style.display=\"none\"}else{s&&s.removeChild(l[i])}}else{break}}l.splice(t,n-t)}else{for(var i=t;i<n;i++){var d=l[i];d.style.display=\"none\";d.className+=\" wx_hide\";if(d.parentNode.className.indexOf(\"ad_result\")!=-1)d.parentNode.style.display=\"none\"}l.splice(t,n-t)}}}," +
                        "observeNode:function(){console.log(\"调用监听\");var e=document.getElementById(\"app\");var t={attributes:true,childList:true,subtree:true};var n=function(e){console.log(\"mutations\",e,typeof e);for(var t=0;t<e.length;t++){var n=e[t];if(n.type==\"childList\"||n.type==\"attributes\"){c.deleteItem(1,0,-1,false,true);console.log(\"A child node has been added or removed.\");break}}};var r=new MutationObserver(n);r.observe(e,t)}," +
                        "deleteItem:function(e,t,n,r,a){var l=document.getElementById(\"app\");var o=l.children;if(!a){c.observeNode()}if(o.length==1&&o[0].className.indexOf(\"photo\")!=-1){c.setPhotoHandle(e,t,n,r)}else{c.delHandle(e,t,n,r)}}" +
                        "};" +
                        "var c=e.linYuanJS;" +
                        "c.getAds();" +
                        "c.deleteItem(1,0,-1)" +
                        "})(window);"
            )
            // cb runs right after the script load is issued, not after the script has finished.
            cb?.invoke()
        }
    }

    /**
     * These views are built on first access and then kept by the fragment.
     */
    val ibtn_back: ImageView by lazy {
        ImageView(context).apply {
            setBackground(null)
            id = View.generateViewId()
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
        }
    }

    val txt_title: TextView by lazy {
        TextView(context).apply {
            id = View.generateViewId()
            gravity = Gravity.CENTER
            textSize = 17F
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(Color.parseColor("#ff333333"))
        }
    }

    val ibtn_refresh: ImageView by lazy {
        ImageView(context).apply {
            setBackground(null)
            id = View.generateViewId()
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
        }
    }

    /**
     * context!! throws if this is first touched before the fragment is attached.
     */
    val content_webview: BrowserWebView by lazy {
        BrowserWebView(context!!).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * Overlay over the page until logicPageFinished or onPageVisible hides it.
     */
    val loading: FrameLayout by lazy {
        FrameLayout(context!!).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val linear = LinearLayout(this@StarContentFragment.context).apply {
                orientation = LinearLayout.VERTICAL
                addView(ProgressBar(this@StarContentFragment.context))
                addView(TextView(this@StarContentFragment.context).apply {
                    text = "加载中..."
                    setTextColor(Color.parseColor("#FF333333"))
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                })
            }
            addView(
                linear, FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Builds the view in code: a 45 dp bar with back at the left, the title between and
        // refresh at the right. Below it is a FrameLayout in which loading is added after the
        // WebView, so it draws on top.
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(
                RelativeLayout(this@StarContentFragment.context).apply {
                    addView(
                        ibtn_back, RelativeLayout.LayoutParams(
                            dp2px(24),
                            dp2px(24)
                        ).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            marginStart = dp2px(15)
                        }
                    )
                    addView(
                        txt_title,
                        RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ).apply {
                            // Reading ibtn_refresh.id here forces its lazy creation, so its
                            // generated id exists before that view is added below.
                            addRule(RelativeLayout.RIGHT_OF, ibtn_back.id)
                            addRule(RelativeLayout.LEFT_OF, ibtn_refresh.id)
                        }
                    )
                    addView(
                        ibtn_refresh, RelativeLayout.LayoutParams(
                            dp2px(24),
                            dp2px(24)
                        ).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            marginEnd = dp2px(15)
                        }
                    )
                },
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp2px(45)
                )
            )
            addView(
                FrameLayout(this@StarContentFragment.context!!).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    addView(
                        content_webview,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    addView(
                        loading,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                },
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // starNative is always exposed. The reward and interstitial bridges are added only when
        // the host activity implements IAdListener and the matching argument flag is true.
        content_webview.addJavascriptInterface(JsClose(activity!!), "starNative")
        if (activity is IAdListener) {
            if (arguments?.getBoolean("reward", false) == true)
                content_webview.addJavascriptInterface(
                    JsOpen(
                        content_webview,
                        activity as IAdListener,
                        true
                    ), "starNativeRewardedVideoAd"
                )
            if (arguments?.getBoolean("inters", false) == true)
                content_webview.addJavascriptInterface(
                    JsOpen(
                        content_webview,
                        activity as IAdListener,
                        false
                    ), "starNativeInterstitialAd"
                )
        }
        ibtn_back.setImageDrawable(
            BitmapDrawable(context!!.resources, backBitmap)
        )
        ibtn_back.setOnClickListener {
            if (!onBackPressed()) {
                activity?.finish()
            }
        }
        ibtn_refresh.setImageDrawable(
            BitmapDrawable(context!!.resources, refreshBitmap)
        )
        ibtn_refresh.setOnClickListener {
            content_webview.reload()
        }

        // The page title fills the bar, and the same txt_title text goes into ad click reports.
        content_webview.onReceivedTitle = {
            txt_title.text = it
        }

        content_webview.run {
            onPageStart = {
                Logger.e(TAG, "onPageStart: $it")
            }
            // Both onPageVisible and onPageFinished run logicPageFinished; onPageVisible also
            // hides the overlay whatever userStatus is.
            onPageVisible = {
                Logger.e(TAG, "onPageVisible: $it")
                logicPageFinished(it.orEmpty())
                doInMain {
                    loading.visibility = View.GONE
                }
            }
            onPageFinished = {
                Logger.e(TAG, "onPageFinished: $it")
                Logger.e(TAG, "webview.url: ${content_webview.url}")
                logicPageFinished(it.orEmpty())
            }

            // Null arguments become empty strings before they reach the synchronized handlers.
            shouldInterceptRequest = {
                this@StarContentFragment.shouldInterceptRequest(it.orEmpty(), matchRegs, watchRegs)
            }

            shouldOverrideUrlLoading = {
                this@StarContentFragment.shouldOverrideUrlLoading(it.orEmpty())
            }
        }

        // A url argument is loaded at once, before the mode branch below decides what else to
        // load.
        arguments?.getString("url")?.run {
            content_webview.loadUrl(this)
        }

        arguments?.run {
            // Content mode needs a url; a blank or missing one shows a toast and closes the
            // activity.
            if (getBoolean("isContentPage")) {
                isContentPage = true
                val url = getString("url")
                if (url.isNullOrBlank()) {
                    Toast.makeText(context, "Error Url", Toast.LENGTH_SHORT).show()
                    activity?.finish()
                } else {
                    content_webview.loadUrl(url)
                }
            } else {
                // Game mode: page finishes read allow_click, StarContent is initialised off the
                // main thread, and then the game URL is loaded on main with every query value
                // URL-encoded; os_type is always 1.
                needCheckFinishUrlUserStatus = true
                val ext = getString("param")
                val appId = getString("app_id") ?: ""
                doInBackQueue {
                    // activity!! throws if the fragment detached before this background task ran.
                    val act = activity!!
                    StarContent.initialContent(act.application, appId)
                    doInMain {
                        val encodedAppId = URLEncoder.encode(appId)
                        val uid = URLEncoder.encode(CommonInterceptor.uid)
                        val imei = URLEncoder.encode(CommonInterceptor.imei)
                        val androidId = URLEncoder.encode(CommonInterceptor.androidId)
                        val oaid = URLEncoder.encode(CommonInterceptor.oaid)
                        val osType = 1
                        val osVersion = URLEncoder.encode(CommonInterceptor.requestOSVersion())
                        val brand = URLEncoder.encode(Build.BRAND)
                        val model = URLEncoder.encode(Build.MODEL)
                        val packageName = URLEncoder.encode(context!!.packageName)
                        val sdkVersion = URLEncoder.encode(NetConstants.SDK_VERSION)
                        val urlParam = URLEncoder.encode(ext)
                        val encodedQuery =
                            "?app_id=$encodedAppId&uid=$uid&imei=$imei&android_id=$androidId&oaid=$oaid&os_type=$osType&os_version=$osVersion&brand=$brand&model=$model&package_name=$packageName&sdk_version=$sdkVersion&ext=$urlParam"
                        content_webview.loadUrl("${NetConstants.URL_STAR_GAME}${encodedQuery}")
                    }
                }
            }
        }
        content_webview.antiShakeTouchClick()
    }

}
