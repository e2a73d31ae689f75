/*
 * Lets the user choose English or Hindi on a screen styled from stored preferences. English is
 * checked at start, and the radio group keeps the current choice in a local variable while
 * relabelling the continue text to match. Pressing the circle button saves the choice, gives it to
 * the localization delegate, calls the app restarter and sets the languageDone flag.
 */
package com.soltador.taash.activities

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView

import at.markushi.ui.CircleButton

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate

import com.soltador.taash.R
import com.soltador.taash.util.AppRestarter
import com.soltador.taash.util.BackgroundDrawable
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.Preferences

class ChooseLanguage : AppCompatActivity() {
    private val localizationDelegate = LocalizationActivityDelegate(this)

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.choose_language)
        applyLayoutStyle()

        // Defaults to "en" to match the pre-checked English button, so continuing without touching
        // the group stores "en".
        var language = "en"
        val cont = findViewById<AppCompatTextView>(R.id.tv_continue)
        cont.text = "Continue"
        val radioButton = findViewById<AppCompatRadioButton>(R.id.rb_eng)
        radioButton.isChecked = true

        val rbg = findViewById<RadioGroup>(R.id.rb_group)
        rbg.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.rb_eng) {
                language = "en"
                val cont = findViewById<AppCompatTextView>(R.id.tv_continue)
                cont.text = "Continue"
            } else {
                val cont = findViewById<AppCompatTextView>(R.id.tv_continue)
                cont.text = "आगे बढ़ें"
                language = "hi"
            }
        }

        val cb = findViewById<CircleButton>(R.id.cb_continue)
        cb.setOnClickListener {
            // The value is stored first and then read back, so the delegate gets the saved
            // preference.
            Preferences(this).putString("language", language)
            localizationDelegate.setLanguage(this, Preferences(this).getString("language"))
            AppRestarter.restartApp(this)
            Preferences(this).putBoolean("languageDone", true)
        }

    }

    private fun applyLayoutStyle() {
        val linearLayout = findViewById<LinearLayout>(R.id.ll_choose_language)
        linearLayout.background = BackgroundDrawable.createBackground(this)
        // The status bar colour can only be set from API 21 (Lollipop), so older devices keep
        // their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The stored "color" string is parsed and scaled by 0.9. Color.parseColor throws if
            // the string is not a valid colour.
            window.statusBarColor = ColorUtils.scaleColor(Color.parseColor(Preferences(this).getString("color")),0.9f)
        }

    }
}
