// Stand-in for Firebase Authentication: the accounts and the signed-in user live in this process.
// Google sign-in takes the account carried by the Google id token; a phone code is "sent" by
// logging it (tag "FirebaseAuthStandIn", the code as the message's last word).
package com.google.firebase.auth

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleIdToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class FirebaseAuth private constructor() {
    private val users = HashMap<String, FirebaseUser>()

    /** The signed-in user, or null until a sign-in. */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Signs in the Google account that the credential's id token carries (the same account keeps its uid). */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // Accepts only this file's token form; real Firebase Auth checks a Google-signed id token.
        val fields = GoogleIdToken.decode((credential as? GoogleAuthCredential)?.idToken)
        val email = fields?.get("email")
            ?: return Tasks.forException(FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed."))
        val user = synchronized(this) {
            // The uid comes from the lowercased email; real Firebase assigns uids itself.
            val uid = UUID.nameUUIDFromBytes("google:${email.lowercase()}".toByteArray()).toString().replace("-", "").take(28)
            users.getOrPut(uid) {
                FirebaseUser(uid, email, fields["display_name"], fields["photo_url"]?.let { Uri.parse(it) })
            }
        }
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    /** Gives [user] the phone number that [credential] proves; the failure when the code is wrong or another user holds it. */
    internal fun linkPhone(user: FirebaseUser, credential: AuthCredential): Exception? = synchronized(this) {
        val phone = (credential as? PhoneAuthCredential)?.let { PhoneAuthProvider.verifiedNumber(it) }
            ?: return FirebaseAuthInvalidCredentialsException("The sms verification code used to create the phone auth credential is invalid.")
        if (users.values.any { it !== user && it.phoneNumber == phone }) {
            return FirebaseException("This credential is already associated with a different user account.")
        }
        user.phoneNumber = phone
        null
    }

    companion object {
        private val theInstance by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = theInstance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?, photoUrl: Uri?) {
    @Volatile
    var photoUrl: Uri? = photoUrl
        private set

    @Volatile
    var phoneNumber: String? = null
        internal set

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> =
        FirebaseAuth.getInstance().linkPhone(this, credential)?.let { Tasks.forException(it) } ?: Tasks.forResult(AuthResult(this))

    fun updatePhoneNumber(credential: PhoneAuthCredential): Task<Void> =
        FirebaseAuth.getInstance().linkPhone(this, credential)?.let { Tasks.forException(it) } ?: Tasks.forResult(null)

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        request.photoUri?.let { photoUrl = it }
        return Tasks.forResult(null)
    }

    /** The user's data is always current here. */
    fun reload(): Task<Void> = Tasks.forResult(null)
}

class AuthResult internal constructor(val user: FirebaseUser?)

abstract class AuthCredential internal constructor()

internal class GoogleAuthCredential(val idToken: String?) : AuthCredential()

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String) : AuthCredential()

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    /** Makes a verification id and a 6-digit code, "sends" the code by logging it, then calls onCodeSent. */
    fun verifyPhoneNumber(
        phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity, callbacks: OnVerificationStateChangedCallbacks,
    ) {
        /**
         * timeout and activity are ignored, and onVerificationCompleted never runs; the real
         * provider may verify without a code.
         */
        val main = Handler(Looper.getMainLooper())
        if (!Regex("\\+[1-9][0-9]{7,14}").matches(phoneNumber)) {
            main.post { callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect.")) }
            return
        }
        val verificationId = UUID.randomUUID().toString()
        val code = "%06d".format(random.nextInt(1_000_000))
        synchronized(pending) { pending[verificationId] = phoneNumber to code }
        Log.i(LOG_TAG, "verification code for $phoneNumber: $code")
        main.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    companion object {
        const val LOG_TAG = "FirebaseAuthStandIn"
        private val theInstance by lazy { PhoneAuthProvider() }
        private val random = SecureRandom()
        // verification id -> (phone number, code)
        private val pending = HashMap<String, Pair<String, String>>()

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = theInstance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential = PhoneAuthCredential(verificationId, smsCode)

        /** The phone number the credential proves, or null when its code does not match. */
        internal fun verifiedNumber(credential: PhoneAuthCredential): String? =
            synchronized(pending) { pending[credential.verificationId] }?.takeIf { it.second == credential.smsCode }?.first
    }
}

class UserProfileChangeRequest private constructor(internal val photoUri: Uri?) {
    class Builder {
        private var photoUri: Uri? = null

        fun setPhotoUri(photoUri: Uri?): Builder = apply { this.photoUri = photoUri }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(photoUri)
    }
}
