/*
 * Opens a URL passed in the launching intent inside a WebView, showing the intent's title in the
 * header. onCreate reads the extras, then setupAndLoadWebView turns the swipe-refresh spinner on
 * and loads the page. PageLoadClient turns the spinner off when the page finishes or a request
 * fails, and it checks connectivity each time a page starts. Pull-to-refresh and the back key both
 * consult NetworkChecker: when offline, refresh shows the no-internet dialog and back closes the
 * screen. Views are reached through findCachedView, so setContentView must run first.
 */
package com.soltador.taash.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.soltador.taash.R
import com.soltador.taash.util.BackgroundDrawable
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.NetworkChecker
import com.soltador.taash.util.NoInternetDialog
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs

class WebViewActivity : AppCompatActivity() {
    private val localizationDelegate = LocalizationActivityDelegate(this)
    /**
     * Overwritten from the intent in loadIntentExtras; getStringExtra returns null when the extra
     * is absent, hence the nullable type.
     */
    private var title: String? = ""
    private var url: String? = ""

    // View cache to avoid repeated findViewById calls
    private var viewCache: HashMap<Int, View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view)
        (findCachedView(R.id.sl_web_view) as SwipeRefreshLayout).setColorSchemeResources(
            R.color.color_first,
            R.color.color_second,
            R.color.color_third,
        )
        // The extras must be read before setupAndLoadWebView, which loads the url field.
        loadIntentExtras()
        setupAndLoadWebView()
        (findCachedView(R.id.sl_web_view) as SwipeRefreshLayout).setOnRefreshListener {
            // A refresh reruns the whole setup, so the cache is cleared and the same url is
            // reloaded; when offline, the spinner that the gesture started is turned off at once.
            if (NetworkChecker.isConnected(this)) {
                setupAndLoadWebView()
            } else {
                (findCachedView(R.id.sl_web_view) as SwipeRefreshLayout).isRefreshing = false
                NoInternetDialog.showNoInternetDialog(this@WebViewActivity)
            }
        }
        (findCachedView(R.id.iv_back) as AppCompatImageView).setOnClickListener {
            SoundManager.playSound(this, 0)
            onBackPressed()
        }
    }

    private fun loadIntentExtras() {
        title = intent.getStringExtra("title")
        url = intent.getStringExtra("url")
        (findCachedView(R.id.tv_title_web_view) as AppCompatTextView).text = title
        (findCachedView(R.id.ll_web_view) as LinearLayout).background =
            BackgroundDrawable.createBackground(this)
        (findCachedView(R.id.iv_back) as AppCompatImageView).setBackgroundResource(
            ThemeAttrs.getSelectableBackgroundRes(
                this,
            ),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Here the stored color is scaled by 0.8 for the status bar; Color.parseColor throws
            // if the stored string is not a valid color.
            window.statusBarColor = ColorUtils.scaleColor(Color.parseColor(Preferences(this).getString("color")), 0.8f)
        }
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean {
        // Only the back key's down event is handled here; returning true consumes it, so
        // onBackPressed and its slide transition do not run on this path.
        if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            // Example: when online with two pages in history, back returns to the first page; when
            // offline, back finishes the activity even though history exists.
            if (NetworkChecker.isConnected(this)) {
                if ((findCachedView(R.id.web_view) as WebView).canGoBack()) {
                    (findCachedView(R.id.web_view) as WebView).goBack()
                } else {
                    finish()
                }
            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupAndLoadWebView() {
        (findCachedView(R.id.sl_web_view) as SwipeRefreshLayout).isRefreshing = true
        (findCachedView(R.id.web_view) as WebView).webViewClient = PageLoadClient()
        (findCachedView(R.id.web_view) as WebView).requestFocus()
        (findCachedView(R.id.web_view) as WebView).settings.loadsImagesAutomatically = true
        (findCachedView(R.id.web_view) as WebView).clearCache(true)
        (findCachedView(R.id.web_view) as WebView).settings.javaScriptEnabled = true
        (findCachedView(R.id.web_view) as WebView).settings.builtInZoomControls = true
        (findCachedView(R.id.web_view) as WebView).settings.displayZoomControls = false
        (findCachedView(R.id.web_view) as WebView).setInitialScale(1)
        (findCachedView(R.id.web_view) as WebView).settings.loadWithOverviewMode = true
        (findCachedView(R.id.web_view) as WebView).settings.useWideViewPort = true
        (findCachedView(R.id.web_view) as WebView).webChromeClient = WebChromeClient()
        (findCachedView(R.id.web_view) as WebView).loadUrl(url!!)
    }

    /**
     * An inner class, so its callbacks can reach the activity's cached views and its connectivity
     * check.
     */
    private inner class PageLoadClient : WebViewClient() {
        override fun onPageFinished(
            view: WebView,
            url: String?,
        ) {
            super.onPageFinished(view, url)
            (findCachedView(R.id.sl_web_view) as SwipeRefreshLayout).isRefreshing = false
        }

        /**
         * The spinner stops for any failed request, subresources included, even if the main page
         * is still loading.
         */
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest?,
            error: WebResourceError?,
        ) {
            (findCachedView(R.id.sl_web_view) as SwipeRefreshLayout).isRefreshing = false
            // Replaces the page's error view with a blank page. This callback fires for any failed
            // resource request, so only a failed main page is replaced.
            if (request?.isForMainFrame == true) view.loadUrl("about:blank")
        }

        override fun onPageStarted(
            view: WebView?,
            url: String?,
            favicon: Bitmap?,
        ) {
            super.onPageStarted(view, url, favicon)
            // Each time a page starts loading while offline, the spinner is stopped and the
            // no-internet dialog is shown.
            stopRefreshIfOffline()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super so the finishing activity uses the right-side slide instead of the
        // default exit animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is swapped for the delegate's context before super sees it, so
        // resources resolve in the delegate's locale.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase))
    }

    private fun stopRefreshIfOffline() {
        if (!NetworkChecker.isConnected(this)) {
            (findCachedView(R.id.sl_web_view) as SwipeRefreshLayout).isRefreshing = false
            NoInternetDialog.showNoInternetDialog(this)
        }
    }

    // Cached view lookup helper
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // getOrPut treats a null value as absent, so an id missing from the layout is looked up
        // again on every call and the callers' casts throw.
        return viewCache!!.getOrPut(viewId) {
            findViewById<View>(viewId)
        }
    }
}
