/*
 * Shows the game rules as HTML text in a scrolling view, picking the Hindi or English rules stored
 * in Preferences by the saved "language" value. onCreate sets the layout before anything else,
 * because applyColors, loadRulesText and the back-button wiring all reach their views through
 * findCachedView, which calls findViewById. Colors come from the stored "color" string and the
 * shared background drawable. The localization delegate wraps the base context before onCreate
 * runs. Leaving the screen plays a sound and slides out with the right-side transition.
 */
package com.soltador.taash.activities

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.google.firebase.firestore.ListenerRegistration
import com.soltador.taash.R
import com.soltador.taash.util.BackgroundDrawable
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.HtmlUtils
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs
import android.content.Context

class Rules : AppCompatActivity() {
    private val localizationDelegate = LocalizationActivityDelegate(this)
    private var rulesListener: ListenerRegistration? = null

    // View cache to avoid repeated findViewById calls
    private var viewCache: HashMap<Int, View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rules)
        applyColors()
        loadRulesText()

        val tvRules = findCachedView(R.id.tv_rules) as AppCompatTextView
        // ScrollingMovementMethod lets the text view scroll its own content when the rules are
        // longer than the view.
        tvRules.movementMethod = ScrollingMovementMethod()
        (findCachedView(R.id.iv_back) as AppCompatImageView).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this))
        (findCachedView(R.id.iv_back) as AppCompatImageView).setOnClickListener {
            SoundManager.playSound(this, 0)
            onBackPressed()
        }
    }

    private fun loadRulesText() {
        // TextUtils.equals is null-tolerant, so a missing language takes neither branch; any value
        // other than "hi" or "en" also leaves the layout's default text in place.
        if (TextUtils.equals(Preferences(this).getString("language"), "hi")) {
            (findCachedView(R.id.tv_rules) as AppCompatTextView).text =
                HtmlUtils.fromHtml(Preferences(this).getString("rules_in_hindi"))
        } else if (TextUtils.equals(Preferences(this).getString("language"), "en")) {
            (findCachedView(R.id.tv_rules) as AppCompatTextView).text =
                HtmlUtils.fromHtml(Preferences(this).getString("rules_in_english"))
        }
    }

    private fun applyColors() {
        (findCachedView(R.id.ll_rules) as LinearLayout).setBackgroundColor(Color.parseColor(Preferences(this).getString("color")))
        // statusBarColor exists only from API 21 (LOLLIPOP), so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar uses the stored color passed through ColorUtils.scaleColor with
            // factor 0.9; Color.parseColor throws IllegalArgumentException if the stored string is
            // not a valid color.
            window.statusBarColor = ColorUtils.scaleColor(Color.parseColor(Preferences(this).getString("color")), 0.9f)
        }
        (findCachedView(R.id.ll_rules) as LinearLayout).background = BackgroundDrawable.createBackground(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ColorUtils.scaleColor(Color.parseColor(Preferences(this).getString("color")), 0.9f)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super so the finishing activity uses trans_right_in/trans_right_out instead
        // of the default exit animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }

    override fun onStop() {
        super.onStop()
        try {
            // The safe call skips removal when no listener is held, and any exception is swallowed
            // so onStop always completes.
            rulesListener?.remove()
        } catch (e: Exception) {
            // Ignore
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is replaced by the delegate's context before super sees it, so strings
        // and layouts resolve in the delegate's locale.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase))
    }

    // Cached view lookup helper
    fun findCachedView(viewId: Int): View? {
        // Created lazily on the first lookup.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // getOrPut stores the first lookup per id, but it treats a null value as absent, so an id
        // not in the layout is looked up again on every call and the callers' non-null casts
        // throw.
        return viewCache!!.getOrPut(viewId) {
            findViewById<View>(viewId)
        }
    }
}
