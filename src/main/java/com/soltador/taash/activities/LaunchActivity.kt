/*
 * Runs the splash screen: after a fixed delay it reads one shared app-data document from
 * Firestore, checks its version number against the installed one, and routes the user onward.
 * Control passes from fetchRemoteData to checkAppVersion, routeAfterVersionCheck,
 * ensureUserDocument, syncUserData and finally goToGameMenu, each step starting the next from an
 * async completion callback. The same app-data snapshot travels down this chain, so a new user
 * document is seeded, and an existing one is reset, from the server's current day and contest
 * values. Every failure along the way ends in showRetrySnackbar, whose action restarts the chain
 * from fetchRemoteData.
 */
package com.soltador.taash.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.soltador.taash.R
import com.soltador.taash.dialogs.ContestSettingsSync
import com.soltador.taash.dialogs.DefaultSettings
import com.soltador.taash.util.AppRestarter
import com.soltador.taash.util.AppVersion
import com.soltador.taash.util.BackgroundDrawable
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.NetworkChecker
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs
import com.soltador.taash.util.Toaster

// Splash screen activity. Fetches app data, checks the app version,
// bootstraps the user document if needed, syncs per-day / per-contest
// chance counters, then launches either Login, PhoneVerification, or
// GameMenuActivity depending on auth + profile state.
class LaunchActivity : AppCompatActivity() {

    /**
     * Built at construction time because attachBaseContext runs before onCreate and already needs
     * it to wrap the base context.
     */
    private val localizationDelegate = LocalizationActivityDelegate(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launch_activity)

        // A Play Services problem does not stop the splash screen: the Boolean result is ignored
        // and anything thrown is swallowed, while a user-resolvable problem still shows the
        // platform's error dialog.
        try {
            checkPlayServices(this)
        } catch (_: Exception) {}

        DefaultSettings.applyDefaults(this)

        val prefs = Preferences(this)
        // On a launch with no language chosen yet, the activity finishes and opens the language
        // chooser, and nothing below runs, including the delayed fetch.
        if (!prefs.getBoolean("languageDone")) {
            goToChooseLanguage()
            return
        }

        findViewById<LinearLayout>(R.id.ll_app_name)
            .startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in))

        applyLayoutBackground()
        SoundManager.loadSounds(this)
        // Network work starts 1500 ms after this call, not here.
        scheduleFetch()

        // One button serves two screens: when the stored is_disabled flag is set (the
        // blocked-account card) it backs out, otherwise it is the update prompt and goes to the
        // store.
        findViewById<AppCompatTextView>(R.id.tv_update).apply {
            setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this@LaunchActivity))
            setOnClickListener {
                if (Preferences(this@LaunchActivity).getBoolean("is_disabled")) onBackPressed()
                else logoutAndOpenStore()
            }
        }
    }

    private fun goToChooseLanguage() {
        finish()
        startActivity(Intent(this, ChooseLanguage::class.java))
    }

    /**
     * Clears the taash preferences file and signs out before opening the store listing; if no app
     * can handle the market link, the exception becomes a toast instead of a crash.
     */
    private fun logoutAndOpenStore() {
        getSharedPreferences("taash", Context.MODE_PRIVATE).edit().clear().apply()
        if (FirebaseAuth.getInstance().currentUser != null) FirebaseAuth.getInstance().signOut()
        try {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$packageName")))
        } catch (e: Exception) {
            Toaster.showShortToast(this, getString(R.string.went_wrong), 3)
        }
    }

    /**
     * Returns false whenever Play Services is unavailable; only a user-fixable result also shows a
     * dialog, and other failures show nothing.
     */
    private fun checkPlayServices(activity: Activity): Boolean {
        val api = GoogleApiAvailability.getInstance()
        val result = api.isGooglePlayServicesAvailable(activity)
        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) api.getErrorDialog(activity, result, 2404).show()
            return false
        }
        return true
    }

    /**
     * Shows the loader, then either asks for a retry when offline or reads app_data/data; on
     * success the snapshot is stored locally through ContestSettingsSync and passed to
     * checkAppVersion. Retry actions call back into this method, so it can run many times in one
     * session.
     */
    private fun fetchRemoteData() {
        findViewById<LottieAnimationView>(R.id.la_launch_activity)
            .visibility = View.VISIBLE
        if (!NetworkChecker.isNetworkAvailable(this)) {
            showRetrySnackbar(getString(R.string.check_internet))
            return
        }
        FirebaseFirestore.getInstance()
            .collection("app_data")
            .document("data")
            .get()
            .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                override fun onComplete(task: Task<DocumentSnapshot>) {
                    if (task.isSuccessful) {
                        ContestSettingsSync.saveContestConfig(this@LaunchActivity, task.result!!)
                        checkAppVersion(task.result!!)
                    } else {
                        showRetrySnackbar(getString(R.string.went_wrong) + "\nCode- 103")
                    }
                    if (task.isCanceled) showRetrySnackbar(getString(R.string.went_wrong))
                }
            })
    }

    /**
     * Only a strictly higher server version blocks the user: with server 12 and installed 12 the
     * flow continues, with server 13 the update card appears.
     */
    private fun checkAppVersion(appData: DocumentSnapshot) {
        val serverVersion = appData.getLong("app_version")!!
        if (serverVersion > AppVersion.getVersionCode(this)) showNewVersionAvailable()
        else routeAfterVersionCheck(appData)
    }

    /**
     * Users with no Firebase session go to Login, signed-in users with a null or blank phone
     * number go to phone verification, and only users with both continue to the Firestore user
     * document.
     */
    private fun routeAfterVersionCheck(appData: DocumentSnapshot) {
        if (FirebaseAuth.getInstance().currentUser == null) {
            finish()
            startActivity(Intent(this, Login::class.java))
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        } else {
            val user = FirebaseAuth.getInstance().currentUser!!
            if (user.phoneNumber.isNullOrBlank()) goToPhoneVerification()
            else ensureUserDocument(appData)
        }
    }

    /**
     * Reads all_users/{uid}: an existing document goes to syncUserData, while a missing one is
     * created, but only while app_data reports is_server_ok.
     */
    private fun ensureUserDocument(appData: DocumentSnapshot) {
        findViewById<LottieAnimationView>(R.id.la_launch_activity)
            .visibility = View.VISIBLE
        val user = FirebaseAuth.getInstance().currentUser!!
        val usersCollection = FirebaseFirestore.getInstance().collection("all_users")
        val userDoc = usersCollection.document(user.uid)
        userDoc.get().addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
            override fun onComplete(task: Task<DocumentSnapshot>) {
                if (task.exception != null) {
                    showRetrySnackbar(getString(R.string.went_wrong) + "\nCode- 102")
                    return
                }
                if (task.result!!.exists()) {
                    syncUserData(appData, task.result!!)
                    return
                }
                // The maintenance check applies only to creating new users; existing users already
                // returned above without it, and the snackbar's OK closes the activity.
                if (!appData.getBoolean("is_server_ok")!!) {
                    findViewById<LottieAnimationView>(R.id.la_launch_activity)
                        .visibility = View.INVISIBLE
                    Snackbar.make(
                        findViewById(R.id.cl_launch_activity),
                        getString(R.string.server_under_maintenance),
                        Snackbar.LENGTH_INDEFINITE
                    ).setAction(getString(R.string.ok)) { finish() }.setActionTextColor(Color.CYAN).show()
                    return
                }
                // The new record starts in the server's current contest and day, with daily
                // counters copied from app_data, so syncUserData on the next launch finds no
                // rollover until the server values change; lifetime_participated starts at 1,
                // which the increment in syncUserData relies on.
                val initial = mapOf(
                    "current_contest"           to appData.getTimestamp("contest_start_time"),
                    "chances_updation_time"     to appData.getTimestamp("date_and_time"),
                    "daily_chances"             to appData.getLong("daily_chances"),
                    "daily_video_chances"       to appData.getLong("daily_video_chances"),
                    "last_played"               to FieldValue.serverTimestamp(),
                    "created_at"                to FieldValue.serverTimestamp(),
                    "uid"                       to user.uid,
                    "email"                     to user.email,
                    "name"                      to user.displayName,
                    "photo"                     to "${user.photoUrl}",
                    "default_photo"             to "${user.photoUrl}",
                    "is_disabled"               to false,
                    "mobile_number_update_chances" to 3,
                    "scratch_cards_left"        to 4,
                    "wallet"                    to 0,
                    "is_used_wallet_today"      to false,
                    "points"                    to 0,
                    "matches_played"            to 0,
                    "lifetime_points"           to 0,
                    "lifetime_played"           to 0,
                    "losses_match"              to 0,
                    "lifetime_losses_match"     to 0,
                    "lifetime_earned"           to 0,
                    "lifetime_participated"     to 1,
                    "lifetime_contest_won"      to 0,
                )
                // After a successful write the app restarts rather than routing directly, so the
                // next launch finds the document and takes the syncUserData path.
                userDoc.set(initial).addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(insertTask: Task<Void>) {
                        if (insertTask.isSuccessful) AppRestarter.restartApp(this@LaunchActivity)
                        else showRetrySnackbar(getString(R.string.went_wrong) + "\nCode- 101")
                    }
                })
            }
        })
    }

    /**
     * Writes the user snapshot to local storage before reading is_disabled from Preferences, then
     * compares the user's stored day and contest markers with app_data to decide which counters to
     * reset before opening the menu.
     */
    private fun syncUserData(appData: DocumentSnapshot, userData: DocumentSnapshot) {
        ContestSettingsSync.saveUserData(this, userData)
        if (Preferences(this).getBoolean("is_disabled")) {
            showAccountBlocked()
            return
        }

        val usersCollection = FirebaseFirestore.getInstance().collection("all_users")
        val user = FirebaseAuth.getInstance().currentUser!!
        val userRef = usersCollection.document(user.uid)

        // Three update maps cover the rollover cases of day only, contest only, or both; resetBoth
        // holds exactly the keys of resetDaily and resetContestOnly together.
        val resetDaily = mapOf(
            "daily_chances"        to appData.getLong("daily_chances"),
            "scratch_cards_left"   to 4,
            "chances_updation_time" to appData.getTimestamp("date_and_time"),
            "daily_video_chances"  to appData.getLong("daily_video_chances"),
        )
        // lifetime_participated goes up by one each time the user is first seen in a new contest,
        // for example 3 becomes 4; all three maps are built before any branch, so this read from
        // the snapshot runs on every call.
        val resetContestOnly = mapOf(
            "points"               to 0,
            "lifetime_participated" to (userData.getLong("lifetime_participated")!! + 1),
            "matches_played"       to 0,
            "losses_match"         to 0,
            "current_contest"      to appData.getTimestamp("contest_start_time"),
        )
        val resetBoth = mapOf(
            "daily_chances"        to appData.getLong("daily_chances"),
            "scratch_cards_left"   to 4,
            "chances_updation_time" to appData.getTimestamp("date_and_time"),
            "matches_played"       to 0,
            "losses_match"         to 0,
            "daily_video_chances"  to appData.getLong("daily_video_chances"),
            "points"               to 0,
            "current_contest"      to appData.getTimestamp("contest_start_time"),
            "lifetime_participated" to (userData.getLong("lifetime_participated")!! + 1),
        )

        // A day counts as changed only when the user's marker is strictly earlier than the
        // server's, for example user 09:00 on day 1 against server 00:00 on day 2; equal
        // timestamps, or a user time later than the server's, mean the counters stay as they are.
        val userChances = userData.getTimestamp("chances_updation_time")!!
        val serverTime = appData.getTimestamp("date_and_time")!!
        val dailyChanged = userChances.compareTo(serverTime) < 0

        if (dailyChanged) {
            val userContest = userData.getTimestamp("current_contest")
            val serverContest = appData.getTimestamp("contest_start_time")!!
            // Timestamps are compared by equality, so any difference from the server's contest
            // start, earlier or later, and a missing current_contest in the user document all
            // count as a new contest.
            if (userContest != serverContest) {
                // Both rolled over at once — new day AND new contest.
                userRef.update(resetBoth).addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (task.isSuccessful) {
                            // Only points_reset is written on this path, although this update also
                            // resets the daily counters.
                            Preferences(this@LaunchActivity).putBoolean("points_reset", true)
                            goToGameMenu()
                        } else showRetrySnackbar(getString(R.string.went_wrong) + "\nCode- 106")
                    }
                })
                return
            }
            userRef.update(resetDaily).addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        Preferences(this@LaunchActivity).putBoolean("chances_updated", true)
                        goToGameMenu()
                    } else showRetrySnackbar(getString(R.string.went_wrong) + "\nCode- 105")
                }
            })
            return
        }

        val userContest = userData.getTimestamp("current_contest")
        val serverContest = appData.getTimestamp("contest_start_time")!!
        // Same day but a different contest resets only contest fields; when neither marker
        // changed, no write happens and the menu opens at once.
        if (userContest != serverContest) {
            userRef.update(resetContestOnly).addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        Preferences(this@LaunchActivity).putBoolean("points_reset", true)
                        goToGameMenu()
                    } else showRetrySnackbar(getString(R.string.went_wrong) + "\nCode- 104")
                }
            })
        } else {
            goToGameMenu()
        }
    }

    /**
     * Reuses the update card and its text views for the blocked message; the button is relabelled
     * close, and its click handler from onCreate sees is_disabled and backs out instead of opening
     * the store.
     */
    private fun showAccountBlocked() {
        findViewById<LottieAnimationView>(R.id.la_launch_activity)
            .visibility = View.INVISIBLE
        findViewById<AppCompatTextView>(R.id.tv_new_version_available).apply {
            visibility = View.VISIBLE
            text = getString(R.string.account_blocked)
        }
        findViewById<AppCompatTextView>(R.id.tv_update).text =
            getString(R.string.close)
        findViewById<CardView>(R.id.cv_update).visibility = View.VISIBLE
    }

    private fun goToPhoneVerification() {
        finish()
        startActivity(Intent(this, PhoneVerification::class.java))
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
    }

    /**
     * Leaves the flow stopped on the update card; the only way forward is the button, which logs
     * out and opens the store.
     */
    private fun showNewVersionAvailable() {
        findViewById<LottieAnimationView>(R.id.la_launch_activity)
            .visibility = View.INVISIBLE
        findViewById<AppCompatTextView>(R.id.tv_new_version_available)
            .visibility = View.VISIBLE
        findViewById<CardView>(R.id.cv_update).visibility = View.VISIBLE
    }

    /**
     * Waits 1500 ms on the main thread; the isFinishing check skips the fetch when the activity
     * has already been closed during the delay, for example by back.
     */
    private fun scheduleFetch() {
        Handler().postDelayed(object : Runnable {
            override fun run() { if (!isFinishing) fetchRemoteData() }
        }, 1500)
    }

    /**
     * The status bar takes the stored theme color scaled by 0.8, only on Lollipop and later where
     * statusBarColor exists; parseColor throws on a string that is not a valid color.
     */
    private fun applyLayoutBackground() {
        findViewById<ConstraintLayout>(R.id.cl_launch_activity)
            .setBackground(BackgroundDrawable.createBackground(this))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val baseColor = Color.parseColor(Preferences(this).getString("color"))
            window.statusBarColor = ColorUtils.scaleColor(baseColor, 0.8f)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase))
    }

    /**
     * Subscribes this device to a messaging topic named by the user's uid before leaving; finish
     * only marks the activity to close, so the calls after it still run.
     */
    private fun goToGameMenu() {
        finish()
        // Subscribe to the user's own notification topic.
        FirebaseMessaging.getInstance()
            .subscribeToTopic(FirebaseAuth.getInstance().currentUser!!.uid)
        startActivity(Intent(this, GameMenuActivity::class.java))
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
    }

    /**
     * Every error path ends here: the loader hides, and Retry restarts from fetchRemoteData rather
     * than from the failed step, so a failed user write repeats the whole chain, version check
     * included.
     */
    private fun showRetrySnackbar(message: String) {
        findViewById<LottieAnimationView>(R.id.la_launch_activity)
            .visibility = View.INVISIBLE
        Snackbar.make(
            findViewById(R.id.cl_launch_activity),
            message,
            Snackbar.LENGTH_INDEFINITE
        ).setAction(getString(R.string.retry)) { fetchRemoteData() }
            .setActionTextColor(Color.CYAN)
            .show()
    }
}
