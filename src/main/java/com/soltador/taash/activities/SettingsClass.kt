/*
 * Shows the settings screen: a RecyclerView of menu titles built from string resources, plus the
 * app name and version filled in by VersionInfo. onCreate sets the layout first, since every later
 * step reaches its views through findCachedView. populateMenu builds the title list and hands it,
 * together with the activity, to SettingsAdapter, which renders the rows. The
 * "how_to_play_enabled" preference decides whether one extra entry appears. Back navigation plays
 * a sound and slides out with the right-side transition.
 */
package com.soltador.taash.activities

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.soltador.taash.R
import com.soltador.taash.adapters.SettingsAdapter
import com.soltador.taash.util.BackgroundDrawable
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs
import com.soltador.taash.util.VersionInfo
import android.content.Context

class SettingsClass : AppCompatActivity() {
    private val localizationDelegate = LocalizationActivityDelegate(this)
    private lateinit var adapter: SettingsAdapter
    /**
     * Owned by the activity and shared with the adapter by reference; populateMenu clears and
     * refills it.
     */
    private val menuItems = ArrayList<String>()

    // View cache to avoid repeated findViewById calls
    private var viewCache: HashMap<Int, View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings)
        applyColors()
        populateMenu()

        (findCachedView(R.id.iv_back) as AppCompatImageView).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this))
        (findCachedView(R.id.iv_back) as AppCompatImageView).setOnClickListener {
            SoundManager.playSound(this, 0)
            onBackPressed()
        }

        VersionInfo.showAppInfo(
            this,
            findCachedView(R.id.tv_app_name) as AppCompatTextView,
            findCachedView(R.id.tv_version_number) as AppCompatTextView
        )
    }

    private fun populateMenu() {
        // Clearing first keeps a repeated call from appending a second copy of every entry.
        menuItems.clear()
        menuItems.add(getString(R.string.language))
        // With the flag false the list holds seven entries instead of eight, and every item after
        // "language" moves up one position, so anything reading rows by index sees different
        // positions.
        if (Preferences(this).getBoolean("how_to_play_enabled")) {
            menuItems.add(getString(R.string.how_to_play))
        }
        menuItems.add(getString(R.string.about))
        menuItems.add(getString(R.string.share))
        menuItems.add(getString(R.string.rate))
        menuItems.add(getString(R.string.first_match))
        menuItems.add(getString(R.string.last_match))
        menuItems.add(getString(R.string.contact_us))
        // A LinearLayoutManager created with only a context lays the rows out vertically.
        val layoutManager = LinearLayoutManager(this)
        (findCachedView(R.id.rv_settings) as RecyclerView).layoutManager = layoutManager
        adapter = SettingsAdapter(menuItems, this)
        (findCachedView(R.id.rv_settings) as RecyclerView).adapter = adapter
        adapter.notifyDataSetChanged()
    }

    private fun applyColors() {
        (findCachedView(R.id.ll_settings) as LinearLayout).background = BackgroundDrawable.createBackground(this)
        // statusBarColor exists only from API 21; the tint is the stored color scaled by 0.9, and
        // Color.parseColor throws if the stored string is not a valid color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ColorUtils.scaleColor(Color.parseColor(Preferences(this).getString("color")), 0.9f)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super so the finishing activity uses the right-side slide instead of the
        // default exit animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is swapped for the delegate's context before super sees it, so the menu
        // strings resolve in the delegate's locale.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase))
    }

    // Cached view lookup helper
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // getOrPut treats a null value as absent, so an id missing from the layout is looked up
        // again on every call and the following cast throws.
        return viewCache!!.getOrPut(viewId) {
            findViewById<View>(viewId)
        }
    }
}
