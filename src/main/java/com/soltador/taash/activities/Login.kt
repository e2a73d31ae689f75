/*
 * Runs a sign-in screen where Google sign-in is exchanged for a Firebase credential, with options
 * to go to the game menu without signing in, pick a language, or open the terms and privacy pages
 * in a web view. onCreate paints the screen from the stored "color" preference, builds the
 * GoogleApiClient and wires the click listeners. The sign-in tap checks the network and launches
 * Google's sign-in intent with RC_SIGN_IN. onActivityResult then shows a loading dialog and passes
 * a successful account to firebaseAuthWithGoogle, which stores the uid and restarts the app. All
 * view lookups go through findViewCached.
 */
package com.soltador.taash.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.jaychang.st.SimpleText
import com.soltador.taash.R
import com.soltador.taash.dialogs.LanguageSelectDialog
import com.soltador.taash.util.AppRestarter
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.LoadingDialog
import com.soltador.taash.util.NetworkChecker
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs
import com.soltador.taash.util.Toaster

class Login : AppCompatActivity() {

    /**
     * Created lazily by findViewCached and maps a view id to the view found for it.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Set in configureGoogleSignIn during onCreate, before the sign-in button can be tapped, so
     * launchSignInIntent can use it.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Created in the constructor because attachBaseContext runs before onCreate and already needs
     * it.
     */
    private val localizationDelegate = LocalizationActivityDelegate(this)
    /**
     * onActivityResult compares the returned request code with this value to recognise the Google
     * sign-in result.
     */
    private val RC_SIGN_IN: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)

        // Must follow setContentView because it looks up ll_login.
        applyThemeColors()
        configureGoogleSignIn()

        (findViewCached(R.id.bt_google_login) as SignInButton).setOnClickListener {
            attemptSignIn()
        }

        (findViewCached(R.id.tv_continue_without_signing_in) as AppCompatTextView).apply {
            setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this@Login))
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                // Finishing before starting the menu takes Login off the back stack, and
                // overridePendingTransition(0, 0) turns off the switch animation.
                finish()
                val i = Intent(this@Login, GameMenuActivity::class.java)
                startActivity(i)
                overridePendingTransition(0, 0)
            }
        }

        setupPrivacyPolicyText()

        (findViewCached(R.id.tv_language_login) as AppCompatTextView).apply {
            setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this@Login))
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                SoundManager.playSound(this@Login, 0)
                LanguageSelectDialog.showLanguageSelect(this@Login)
            }
        }
    }

    private fun configureGoogleSignIn() {
        // Requesting an ID token for the web client id makes the returned account carry the token
        // that firebaseAuthWithGoogle turns into a Firebase credential.
        val gso = GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle. The lambda is the connection-failure listener, and it only shows a toast.
        googleApiClient = GoogleApiClient
                .Builder(this@Login)
                .enableAutoManage(this@Login) {
                    Toaster.showShortToast(this@Login, getString(R.string.failed_sign_in), 3)
                }
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()
    }

    private fun setupPrivacyPolicyText() {
        // The plain string is set first, and the styled SimpleText replaces it at the end of this
        // method.
        val clickText = getString(R.string.privacy_policies)

        (findViewCached(R.id.tv_privacy_policies) as AppCompatTextView).text = clickText

        // The spans picked by first(first_match) and last(last_match) are coloured with
        // R.color.blue. Each span opens the web view titled with its own matched string.
        val text = SimpleText.from(clickText)
                .first(getString(R.string.first_match))
                .textColor(R.color.blue)
                .onClick(findViewCached(R.id.tv_privacy_policies) as AppCompatTextView) { _, _, _ ->
                    openWebView(getString(R.string.first_match), "https://studio.example/terms-and-conditions")
                }
                .last(getString(R.string.last_match))
                .textColor(R.color.blue)
                .onClick(findViewCached(R.id.tv_privacy_policies) as AppCompatTextView) { _, _, _ ->
                    openWebView(getString(R.string.last_match), "https://studio.example/privacy-policy")
                }

        (findViewCached(R.id.tv_privacy_policies) as AppCompatTextView).text = text
    }

    /**
     * The stored "color" value must be a string that Color.parseColor accepts, such as "#3F51B5",
     * or parseColor throws IllegalArgumentException.
     */
    private fun applyThemeColors() {
        (findViewCached(R.id.ll_login) as LinearLayout).setBackgroundColor(
            Color.parseColor(Preferences(this).getString("color"))
        )

        // Window.statusBarColor exists only from API 21, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ColorUtils.scaleColor(Color.parseColor(Preferences(this).getString("color")), 0.8f)
        }
    }

    private fun attemptSignIn() {
        // When there is no connection the intent is never launched, and only a toast is shown.
        if (!NetworkChecker.isConnected(this)) {
            Toaster.showShortToast(this@Login, getString(R.string.check_internet), 3)
            return
        }
        launchSignInIntent()
    }

    private fun launchSignInIntent() {
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient)
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The loading dialog is shown only for the sign-in result, whose branch dismisses it.
        val dialog = LoadingDialog(this@Login)
        dialog.setup(false)

        if (requestCode == RC_SIGN_IN) {
            dialog.show()
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)

            // A successful result is assumed to carry a non-null signInAccount, which the !!
            // enforces.
            if (result.isSuccess) {
                val account = result.signInAccount!!
                firebaseAuthWithGoogle(account, dialog)
            } else {
                dialog.dismiss()
                Toaster.showShortToast(this@Login, getString(R.string.failed_sign_in), 3)
            }
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount, dialog: LoadingDialog) {
        // The credential is built from the ID token alone, and the access token is passed as null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        // The listener runs asynchronously once Firebase finishes, so the loading dialog stays up
        // until one of its branches dismisses it.
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                dialog.dismiss()
                Toaster.showShortToast(this@Login, getString(R.string.successfully_signed_in), 1)
                // The uid is saved under "uid" before the restart so the restarted app can read
                // it. currentUser is expected to be set after a successful sign-in.
                Preferences(this@Login).putString("uid", (FirebaseAuth.getInstance().currentUser!!.uid))
                AppRestarter.restartApp(this@Login)
            } else {
                dialog.dismiss()
                Toaster.showShortToast(this@Login, getString(R.string.failed_sign_in), 3)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // The slide-out animation is used only when the launching intent set "fromGamePlay" to
        // true; a missing extra counts as false.
        if (intent.getBooleanExtra("fromGamePlay", false)) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets the delegate apply the locale chosen in
        // LanguageSelectDialog to this activity's resources.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase))
    }

    private fun openWebView(title: String, url: String) {
        // WebViewActivity receives the page through the "url" and "title" extras.
        val intent = Intent(this@Login, WebViewActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("title", title)
        startActivity(intent)
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
    }

    // Looks up a view by id once and caches it for later calls.
    fun findViewCached(id: Int): View? {
        // For example, the first call for R.id.ll_login misses the map, calls findViewById and
        // stores the view, so later calls return the stored entry. A null lookup result is stored
        // too, but the null check means it is looked up again on every call.
        if (viewCache == null) viewCache = HashMap()

        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }

        return view
    }
}
