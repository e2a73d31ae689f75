// Stand-in for Google sign-in (play-services-auth): the account picker is the phone's own screen,
// so the sign-in intent is only started, and the picked account comes back in the result's extras.
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.common.api.GoogleApiClient
import java.net.URLDecoder
import java.net.URLEncoder

class GoogleSignInOptions private constructor(internal val serverClientId: String?, internal val email: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var email = options.email

        fun requestIdToken(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }

        fun requestEmail(): Builder = apply { email = true }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId, email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

/**
 * The account picker. [getSignInIntent] gives an intent with action [ACTION_SIGN_IN]; the answer to it
 * carries the picked account in the extras [EXTRA_EMAIL] ("email", required for success),
 * [EXTRA_DISPLAY_NAME] ("display_name") and [EXTRA_PHOTO_URL] ("photo_url").
 */
class GoogleSignInApi internal constructor() {
    /**
     * The client is ignored here; the real call takes the sign-in options from it.
     */
    fun getSignInIntent(client: GoogleApiClient?): Intent = Intent(ACTION_SIGN_IN)

    fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult {
        val email = data?.getStringExtra(EXTRA_EMAIL)
        if (email.isNullOrBlank()) return GoogleSignInResult(null)
        val token = GoogleIdToken.encode(email, data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_PHOTO_URL))
        return GoogleSignInResult(GoogleSignInAccount(token))
    }

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
        const val EXTRA_EMAIL = "email"
        const val EXTRA_DISPLAY_NAME = "display_name"
        const val EXTRA_PHOTO_URL = "photo_url"
    }
}

class GoogleSignInResult internal constructor(val signInAccount: GoogleSignInAccount?) {
    val isSuccess: Boolean get() = signInAccount != null
}

/** [idToken] carries the account (email, name, photo) on to Firebase Auth. */
class GoogleSignInAccount internal constructor(val idToken: String?)

/** The id token's form: "google-id-token:email=..&display_name=..&photo_url=.." (values URL-encoded). */
internal object GoogleIdToken {
    private const val PREFIX = "google-id-token:"

    /**
     * A real Google id token is a signed JWT; this one is only encoded text.
     */
    fun encode(email: String, displayName: String?, photoUrl: String?): String =
        PREFIX + listOf("email" to email, "display_name" to displayName, "photo_url" to photoUrl)
            .filter { it.second != null }
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }

    /** The fields of a token, or null when it is not one of ours. */
    fun decode(token: String?): Map<String, String>? {
        if (token == null || !token.startsWith(PREFIX)) return null
        return token.removePrefix(PREFIX).split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    }
}
