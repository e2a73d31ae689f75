// Stand-in for play-services-base's GoogleApiAvailability and SignInButton: Play services are
// installed and current on this phone, and the sign-in button is a plain button.
// (ConnectionResult is the real one, served by play-services-basement.)
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class GoogleApiAvailability private constructor() {
    /**
     * Always SUCCESS here, unlike the real check of the device's Play services.
     */
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    fun isUserResolvableError(errorCode: Int): Boolean = errorCode in setOf(
        ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
        ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_INVALID,
    )

    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog =
        AlertDialog.Builder(activity).setMessage("Google Play services error $errorCode").create()

    companion object {
        private val theInstance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = theInstance
    }
}

class SignInButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.buttonStyle,
) : Button(context, attrs, defStyleAttr) {
    init {
        if (text.isNullOrEmpty()) text = "Sign in"
    }
}
