/*
 * Shows a list of setting labels in a RecyclerView and turns a tap on a row into an action. Each
 * click compares the row's label with localized string resources, plays a sound, and then opens
 * the language dialog, an in-app web page, a share chooser, the store listing or an email client.
 * The text color comes from the "color" preference each time a row is bound. The context must be
 * an Activity, because the language dialog and the web page transition cast it to one.
 */
package com.soltador.taash.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.soltador.taash.R
import com.soltador.taash.activities.WebViewActivity
import com.soltador.taash.dialogs.LanguageSelectDialog
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs
import com.soltador.taash.util.Toaster

class SettingsAdapter (
    private val data: ArrayList<String>, private val context: Context
) : RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder>() {
    inner class SettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        fun bind(settings:String){
            itemView.findViewById<AppCompatTextView>(R.id.tv_settings).text = settings
            // Color.parseColor throws if the stored preference is not a color string it can read,
            // so a bad value fails the bind.
            itemView.findViewById<AppCompatTextView>(R.id.tv_settings).setTextColor(Color.parseColor(Preferences(context).getString("color")))
            // The label is looked up from data at click time through adapterPosition, not from the
            // bind-time argument.
            itemView.findViewById<LinearLayout>(R.id.ll_settings_options).setOnClickListener {
                // Items are matched by their displayed (localized) label
                when (data[adapterPosition]) {
                    // A label that matches no branch does nothing; if two resources resolve to the
                    // same text, the first branch listed wins.
                    context.getString(R.string.language) -> {
                        SoundManager.playSound(context, 0)
                        // Throws ClassCastException if the adapter was built with a non-Activity
                        // context.
                        LanguageSelectDialog.showLanguageSelect(context as Activity)
                    }
                    context.getString(R.string.how_to_play) -> {
                        SoundManager.playSound(context, 0)
                        openPage(2)
                    }
                    context.getString(R.string.about) -> {
                        SoundManager.playSound(context, 0)
                        openAboutPage()
                    }
                    context.getString(R.string.share) -> {
                        SoundManager.playSound(context, 0)
                        shareApp()
                    }
                    context.getString(R.string.rate) -> {
                        SoundManager.playSound(context, 0)
                        rateApp()
                    }
                    context.getString(R.string.first_match) -> {
                        SoundManager.playSound(context, 0)
                        openPage(0)
                    }
                    context.getString(R.string.last_match) -> {
                        SoundManager.playSound(context, 0)
                        openPage(1)
                    }
                    context.getString(R.string.contact_us) -> {
                        SoundManager.playSound(context, 0)
                        openContactEmail()
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.settings_model_layout, parent, false)
        // The theme's selectable background is applied once per inflated view, so recycled rows
        // keep it without being reset in bind.
        view.findViewById<LinearLayout>(R.id.ll_settings_options).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(context))
        return SettingsViewHolder(view)
    }
    private fun openContactEmail() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:contact@mail.example")
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Taash Game")

        // With no app able to handle the mailto intent, the tap does nothing and gives no
        // feedback.
        if (emailIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(emailIntent)
        }
    }

    /**
     * Indexes 0 and 1 use fixed URLs, and 2 uses a link stored in Preferences that may be absent,
     * which is why openWebPage accepts a nullable link; any other index does nothing.
     */
    private fun openPage(i: Int) {
        when (i) {
            0 -> {
                val terms = "https://pages.example/terms-and-conditions"
                openWebPage(context.getString(R.string.first_match), terms)
            }
            1 -> {
                val privacyPolicy = "https://pages.example/privacy-policy"
                openWebPage(context.getString(R.string.last_match), privacyPolicy)
            }
            2 -> {
                val howToPlay = Preferences(context).getString("how_to_play_link")
                openWebPage(context.getString(R.string.how_to_play), howToPlay)
            }
        }
    }

    private fun shareApp() {
        try {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            // Example: for package "com.soltador.taash" this yields ".../details?id=com.soltador.taash",
            // appended directly after the share message text.
            val playStoreLink = "https://play.google.com/store/apps/details?id=${context.packageName}"
            val message = context.getString(R.string.share_msg) + playStoreLink
            sendIntent.putExtra(Intent.EXTRA_TEXT, message)
            // The chooser lets the user pick the target app; any exception here is swallowed and
            // the tap does nothing visible.
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_via)))
        } catch (e: Exception) {
        }
    }


    private fun rateApp() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The market scheme needs a store app; without one, startActivity throws and the catch
            // shows a short toast.
            intent.data = Uri.parse("market://details?id=" + context.packageName)
            context.startActivity(intent)
        } catch (e: Exception) {
            Toaster.showShortToast(context, context.getString(R.string.went_wrong), 3)
        }
    }

    private fun openAboutPage() {
        val about = context.getString(R.string.about)
        openWebPage(about, "https://pages.example/about")
    }

    private fun openWebPage(pageTitle: String, pageLink: String?) {
        val intent = Intent(context, WebViewActivity::class.java)
        // WebViewActivity reads the "url" and "title" extras, so these keys must match what that
        // activity expects.
        intent.putExtra("url", pageLink)
        intent.putExtra("title", pageTitle)
        context.startActivity(intent)
        (context as Activity).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
    }
}
