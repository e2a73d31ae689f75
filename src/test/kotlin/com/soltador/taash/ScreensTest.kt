/*
 * Robolectric tests of the Settings, Rules and WebViewActivity screens. splash chooses a language,
 * seeds the contest with overrides and runs the splash, so those settings are stored before each
 * screen is built without an intent. A settings row is reached by scrolling the RecyclerView to
 * its position before fetching its view holder; the row is then clicked and the intent it starts
 * is read. Other tests drive the language popup, change the language preference between two Rules
 * screens, and call the web view's client directly with stub requests.
 */
package com.soltador.taash

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltador.taash.TestSupport.idle
import com.soltador.taash.activities.LaunchActivity
import com.soltador.taash.activities.Rules
import com.soltador.taash.activities.SettingsClass
import com.soltador.taash.activities.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before fun reset() = TestSupport.resetServer()

    /** Runs the splash on the seeded contest so that it saves the contest settings. */
    private fun splash(language: String = "en", vararg contest: Pair<String, Any>): Map<String, Any> {
        TestSupport.languageChosen(language)
        val data = TestSupport.seedContest(*contest)
        TestSupport.runSplash()
        return data
    }

    private fun settings() = Robolectric.buildActivity(SettingsClass::class.java).setup().get()
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.rv_settings)
    private fun row(a: Activity, i: Int): View {
        // Scrolling first ensures the row is laid out, because findViewHolderForAdapterPosition
        // returns null for a position with no bound holder.
        rows(a).scrollToPosition(i); idle(100)
        return rows(a).findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun clickRow(a: Activity, i: Int): Intent? {
        row(a, i).findViewById<View>(R.id.ll_settings_options).performClick(); idle(200)
        return shadowOf(a).nextStartedActivity
    }
    private fun label(a: Activity, i: Int) = row(a, i).findViewById<TextView>(R.id.tv_settings).text.toString()

    @Test fun settingsRowsOpenTheirPages() {
        splash()
        val a = settings()
        // Registers an app for this exact mailto intent in the test package manager, so the
        // contact row's intent resolves.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@mail.example"))
        shadowOf(a.packageManager).addResolveInfoForIntent(mail,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Mail" } })
        val names = listOf(R.string.language, R.string.about, R.string.share, R.string.rate,
            R.string.first_match, R.string.last_match, R.string.contact_us).map { a.getString(it) }
        // By default there are seven rows in this order. how_to_play adds an eighth row at
        // position 1 and shifts the rest down.
        assertEquals(names, (0 until rows(a).adapter!!.itemCount).map { label(a, it) })
        fun web(i: Int) = clickRow(a, i)!!.let { it.component!!.className to it.getStringExtra("url") }
        assertEquals(WebViewActivity::class.java.name to "https://pages.example/about", web(1))
        val share = clickRow(a, 2)!!
        // Share wraps a send intent in a chooser, and the inner text ends with the Play Store
        // link.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("https://play.google.com/store/apps/details?id=com.soltador.taash"))
        // Rate opens the market URI for the app's package.
        assertEquals("market://details?id=com.soltador.taash", clickRow(a, 3)!!.dataString)
        assertEquals(WebViewActivity::class.java.name to "https://pages.example/terms-and-conditions", web(4))
        assertEquals(WebViewActivity::class.java.name to "https://pages.example/privacy-policy", web(5))
        assertEquals("mailto:contact@mail.example", clickRow(a, 6)!!.dataString)
    }

    @Test fun howToPlayRowOnlyWhenEnabled() {
        val c = splash("en", "how_to_play_enabled" to true)
        val a = settings()
        // Enabling how_to_play_enabled gives eight rows. Row 1 then opens the seeded link with the
        // how_to_play title.
        assertEquals(8, rows(a).adapter!!.itemCount)
        val i = clickRow(a, 1)!!
        assertEquals(c["how_to_play_link"], i.getStringExtra("url"))
        assertEquals(a.getString(R.string.how_to_play), i.getStringExtra("title"))
    }

    @Test fun languageRowSwitchesLanguage() {
        splash()
        val a = settings()
        clickRow(a, 0)
        val popup = shadowOf(TestSupport.app).latestPopupWindow
        val rv = popup.contentView.findViewById<RecyclerView>(R.id.rv_select_language)
        // Two languages are offered, and English is marked at first.
        assertEquals(2, rv.adapter!!.itemCount)
        fun row(i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.iv_language_select).visibility)
        assertEquals(View.INVISIBLE, row(1).findViewById<View>(R.id.iv_language_select).visibility)
        // Tapping the language already chosen leaves the popup open. Tapping the other row stores
        // hi and restarts at LaunchActivity.
        row(0).performClick(); idle(200)
        assertTrue(popup.isShowing)
        row(1).performClick(); idle(200)
        assertEquals("hi", TestSupport.prefs.getString("language"))
        assertEquals(LaunchActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun rulesShowChosenLanguage() {
        splash("hi")
        // A new Rules screen is built for each check, so each one reads the language stored at
        // that moment.
        fun rules() = Robolectric.buildActivity(Rules::class.java).setup().get()
            .findViewById<TextView>(R.id.tv_rules).text.toString()
        assertEquals("पत्ता याद रखें, फेंटते समय उस पर नज़र रखें, फिर उसे छुएँ।", rules().trim())
        // Changing the preference directly, without running the splash, is enough for the next
        // Rules screen to show English.
        TestSupport.prefs.putString("language", "en")
        assertEquals("Remember the card, follow it while the cards are shuffled, then tap it.", rules().trim())
    }

    @Test fun webPageLoadsUrl() {
        splash()
        val intent = Intent(TestSupport.app, WebViewActivity::class.java)
            .putExtra("url", "https://pages.example/about").putExtra("title", "About")
        val a = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals("https://pages.example/about", shadowOf(a.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals("About", a.findViewById<TextView>(R.id.tv_title_web_view).text.toString())
        // A failed image leaves the page; a failed page is replaced by a blank one.
        val view = a.findViewById<WebView>(R.id.web_view)
        // A minimal request stub in which only isForMainFrame varies. Both requests use the same
        // image URL.
        fun request(main: Boolean) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://pages.example/logo.png")
            override fun isForMainFrame() = main
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // An error on a request that is not the main frame leaves the last loaded URL unchanged.
        shadowOf(view).webViewClient.onReceivedError(view, request(false), null)
        assertEquals("https://pages.example/about", shadowOf(view).lastLoadedUrl)
        shadowOf(view).webViewClient.onReceivedError(view, request(true), null)
        assertEquals("about:blank", shadowOf(view).lastLoadedUrl)
    }
}
