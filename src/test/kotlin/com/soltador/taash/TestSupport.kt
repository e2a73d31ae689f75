package com.soltador.taash

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.Auth
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.soltador.taash.activities.LaunchActivity
import com.soltador.taash.util.Preferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.TimeUnit

// Shared steps of the tests: the server, the player and the looper, each through the program's own calls.
object TestSupport {
    /**
     * Getters, so each use reads the current application, preferences and database instead of
     * keeping the first ones.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = Preferences(app)
    val db get() = FirebaseFirestore.getInstance()

    /**
     * Runs main-looper work due within [millis] of looper time. With 0 it runs only what is
     * already due.
     */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Empties the stand-in server (it lives as long as the test JVM) and signs out. */
    fun resetServer() {
        // Clears the two stores by their private field names. If a field is renamed,
        // getDeclaredField throws NoSuchFieldException. A value of any other type is left as it
        // is.
        for (name in listOf("collections", "listeners")) {
            val field = FirebaseFirestore::class.java.getDeclaredField(name).apply { isAccessible = true }
            when (val value = field.get(db)) {
                is MutableMap<*, *> -> value.clear()
                is MutableList<*> -> value.clear()
            }
        }
        // Each test then starts with no player signed in.
        FirebaseAuth.getInstance().signOut()
    }

    /** Seeds the contest document as the README's start does; returns its fields. */
    fun seedContest(vararg changes: Pair<String, Any>): Map<String, Any> {
        val data = ContestSeed.appData(app)
        // Later pairs in [changes] replace the seeded values of the same keys.
        data.putAll(changes)
        db.collection("app_data").document("data").set(data)
        // Lets the write land before the caller reads it back.
        idle()
        return data
    }

    /** Signs a Google account in, the way Login does with the account picker's answer. */
    fun signIn(email: String, name: String = "test player"): FirebaseUser {
        val picked = Intent().putExtra("email", email).putExtra("display_name", name)
            .putExtra("photo_url", "android.resource://${app.packageName}/drawable/user")
        // Throws if the answer holds no account.
        val account = Auth.GoogleSignInApi.getSignInResultFromIntent(picked).signInAccount!!
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
        // Sign-in finishes on the looper. Without this idle, currentUser!! below would throw.
        idle()
        return FirebaseAuth.getInstance().currentUser!!
    }

    /** Sends a code to [number] and returns the verification id with the code that was "sent". */
    fun requestCode(number: String, activity: Activity): Pair<String, String> {
        var id = ""
        PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60, TimeUnit.SECONDS, activity,
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                // Rethrows so that a failed verification fails the test instead of returning an
                // empty id.
                override fun onVerificationFailed(e: FirebaseException) { throw e }
                override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) { id = verificationId }
            })
        // The id arrives through onCodeSent on the looper. Without this idle, "" would be
        // returned.
        idle()
        return id to lastCode()
    }

    /**
     * The last word of the newest log line under that tag. It throws NoSuchElementException if
     * nothing was logged.
     */
    fun lastCode(): String = ShadowLog.getLogsForTag(PhoneAuthProvider.LOG_TAG).last().msg.substringAfterLast(' ')

    /** Links [number] to the signed-in player. */
    fun linkPhone(number: String) {
        // verifyPhoneNumber needs an Activity, so a bare one is built and set up.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (id, code) = requestCode(number, activity)
        FirebaseAuth.getInstance().currentUser!!.linkWithCredential(PhoneAuthProvider.getCredential(id, code))
        idle()
    }

    /** The player's server document as LaunchActivity makes it, in the seeded contest, with [changes]. */
    fun seedUser(user: FirebaseUser, contest: Map<String, Any>, vararg changes: Pair<String, Any?>): MutableMap<String, Any?> {
        val data = mutableMapOf<String, Any?>(
            "current_contest" to contest["contest_start_time"], "chances_updation_time" to contest["date_and_time"],
            "daily_chances" to contest["daily_chances"], "daily_video_chances" to contest["daily_video_chances"],
            "last_played" to FieldValue.serverTimestamp(), "uid" to user.uid, "email" to user.email,
            "name" to user.displayName, "photo" to "${user.photoUrl}", "default_photo" to "${user.photoUrl}",
            "is_disabled" to false, "mobile_number_update_chances" to 3L, "scratch_cards_left" to 0L, "wallet" to 0L,
            "points" to 0L, "matches_played" to 0L, "lifetime_points" to 0L, "lifetime_played" to 0L,
            "losses_match" to 0L, "lifetime_losses_match" to 0L, "lifetime_earned" to 0L,
            "lifetime_participated" to 1L, "lifetime_contest_won" to 0L,
        )
        // [changes] replace the defaults above, and can also add fields.
        data.putAll(changes)
        db.collection("all_users").document(user.uid).set(data)
        idle()
        return data
    }

    fun userDoc(uid: String): Map<String, Any?> {
        var fields: Map<String, Any?> = emptyMap()
        db.collection("all_users").document(uid).get().addOnSuccessListener { snap ->
            fields = USER_FIELDS.associateWith { snap[it] }
        }
        idle()
        return fields
    }

    private val USER_FIELDS = listOf("points", "matches_played", "losses_match", "daily_chances", "daily_video_chances",
        "scratch_cards_left", "photo", "lifetime_participated", "lifetime_contest_won", "lifetime_earned",
        "current_contest", "chances_updation_time", "mobile_number")

    /** A signed-in player with [phone] linked, past the first start. */
    fun player(email: String, phone: String, name: String = "test player"): FirebaseUser {
        languageChosen()
        // linkPhone reads currentUser!!, so signIn must come first.
        val user = signIn(email, name)
        linkPhone(phone)
        return user
    }

    /** Runs the splash, which saves the contest and player settings; returns the screen it started. */
    fun runSplash(): Intent? {
        val splash = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Gives the splash's work two seconds of looper time before the started screen is read.
        // The result is null if nothing was started.
        idle(2000)
        return shadowOf(splash).nextStartedActivity
    }

    /** Marks the first start done (language chosen), as ChooseLanguage leaves it. */
    fun languageChosen(language: String = "en") {
        prefs.putString("language", language)
        prefs.putBoolean("languageDone", true)
    }
}
