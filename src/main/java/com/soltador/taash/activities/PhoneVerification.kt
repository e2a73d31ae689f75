/*
 * Runs a two-step phone check. The user types a 10 or 11 character number, and the send button
 * asks Firebase to text a code to it with a +91 prefix. The same button later turns the typed
 * six-character code into a credential. Two flags set by the text watchers and the verification
 * callbacks, isMobileValid and isOtpValid, decide what a click does, and verificationId carries
 * the id from onCodeSent to getCredential. The intent extra fromAdapter picks the ending: true
 * changes the signed-in user's number and spends one stored update chance, false links the number
 * to the current account and restarts the app.
 */
package com.soltador.taash.activities

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.jaychang.st.SimpleText
import com.soltador.taash.R
import com.soltador.taash.dialogs.ContestSettingsSync
import com.soltador.taash.util.AppRestarter
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.LoadingDialog
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.Toaster
import kotlinx.android.synthetic.main.phone_verification.*
import java.util.concurrent.TimeUnit

class PhoneVerification : AppCompatActivity() {
    /**
     * Assigned in onCreate before the click listener is set, so it exists before any
     * verifyPhoneNumber call can use it.
     */
    private lateinit var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    /**
     * The click handler reads these flags. isMobileValid tracks the number field and isOtpValid
     * tracks the code step. verificationId stays empty until onCodeSent stores one and goes back
     * to empty in resetMobileInput.
     */
    private var isMobileValid = false
    private var isOtpValid = false
    private var verificationId = ""
    private lateinit var progress: LoadingDialog

    /**
     * Created as a field because attachBaseContext runs before onCreate and already needs the
     * delegate.
     */
    private val localizationDelegate = LocalizationActivityDelegate(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_verification)
        tintStatusBar()
        progress = LoadingDialog(this)
        progress.setup(false)
        // The button starts faded because neither field holds valid input yet.
        cb_send_otp.setColor(ContextCompat.getColor(this,R.color.fade))
        et_mobile_number.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val length = s.trim().length
                // Only trimmed lengths of 10 or 11 count as valid. For example, 9876543210 has 10
                // characters and lights the button, while 987654321 has 9 and fades it.
                if (10 > length || 11 < length) {
                    isMobileValid = false
                    cb_send_otp.setColor(ContextCompat.getColor(this@PhoneVerification,R.color.fade))
                } else {
                    isMobileValid = true
                    // Color.parseColor throws IllegalArgumentException if the stored "color"
                    // string is not a color it can parse, so that preference must hold one.
                    cb_send_otp.setColor(Color.parseColor(Preferences(this@PhoneVerification).getString("color")))
                }
            }
        })
        et_otp.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Exactly six trimmed characters are accepted. Five or seven fade the button again
                // and clear isOtpValid.
                if (s.trim().length == 6) {
                    isOtpValid = true
                    cb_send_otp.setColor(Color.parseColor(Preferences(this@PhoneVerification).getString("color")))
                } else {
                    isOtpValid = false
                    cb_send_otp.setColor(ContextCompat.getColor(this@PhoneVerification,R.color.fade))
                }
            }
        })
        mCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            }

            // Each failure closes the loading dialog. Bad-number and rate-limit errors get their
            // own messages, and any other error shows its raw message and is logged.
            override fun onVerificationFailed(e: FirebaseException) {
                progress.dismiss()
                if (e is FirebaseAuthInvalidCredentialsException) {
                    Toaster.showLongToast(this@PhoneVerification, getString(R.string.invalid_mobile_number), 3)
                } else if (e is FirebaseTooManyRequestsException) {
                    Toaster.showLongToast(this@PhoneVerification, getString(R.string.requested_too_many_times), 3)
                } else {
                    Toaster.showLongToast(this@PhoneVerification, "" + e.message, 3)
                    Log.d("Number", "onVerificationFailed", e)
                }
            }

            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken
            ) {
                // The id passed here is stored so that a later click can pair it with the typed
                // code in getCredential. The screen then switches to code entry.
                progress.dismiss()
                this@PhoneVerification.isOtpValid = true
                this@PhoneVerification.verificationId = verificationId
                showOtpInput()
            }
        }
        // The same button first sends the code, then verifies the entered code
        cb_send_otp.setOnClickListener {
            // The number branch runs first. If a user is signed in and their current number
            // already equals +91 plus the typed digits, no code is requested.
            if (this.isMobileValid) {
                if (FirebaseAuth.getInstance().currentUser != null) {
                    val s = "+91${et_mobile_number.text!!.trim()}"
                    // TextUtils.equals accepts nulls, so a user with no phone number yet counts as
                    // different and goes on to request a code.
                    if (TextUtils.equals(s, FirebaseAuth.getInstance().currentUser!!.phoneNumber)) {
                        Toaster.showShortToast(this@PhoneVerification, getString(R.string.number_should_different), 0)
                    } else {
                        progress.show()
                        // Requests a code with a 60 second timeout. The result arrives later
                        // through mCallbacks, not as a return value.
                        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                            "+91${et_mobile_number.text!!.trim()}",
                            60,
                            TimeUnit.SECONDS,
                            this@PhoneVerification,
                            this@PhoneVerification.mCallbacks
                        )
                    }
                } else {
                    // With nobody signed in there is no current number to compare, so the code is
                    // requested straight away.
                    progress.show()
                    PhoneAuthProvider.getInstance().verifyPhoneNumber(
                        "+91${et_mobile_number.text!!.trim()}",
                        60,
                        TimeUnit.SECONDS,
                        this@PhoneVerification,
                        this@PhoneVerification.mCallbacks
                    )
                }
            }

            // This runs in the same click right after the number branch. onCodeSent arrives
            // asynchronously, so the code step normally happens on a later click, once six
            // characters are typed.
            if (this.isOtpValid) {
                progress.show()
                // Callers that set fromAdapter get a number change. Every other caller gets a link
                // of the phone to the account.
                val fromAdapter = intent.getBooleanExtra("fromAdapter", false)
                if (fromAdapter) {
                    updateMobileNumber(
                        PhoneAuthProvider.getCredential(
                            this@PhoneVerification.verificationId,
                            et_otp.text!!.trim().toString()
                        )
                    )
                } else {
                    linkCredential(
                        PhoneAuthProvider.getCredential(
                            verificationId,
                            et_otp.text!!.trim().toString()
                        )
                    )
                }
            }
        }
    }

    private fun showOtpInput() {
        Toaster.showLongToast(this, getString(R.string.please_wait_while_generate_code), 0)
        tv_change_mobile_number.visibility = View.VISIBLE
        this.setChangeNumberLink("${getString(R.string.enter_the_code_sent_to_you)} +91${et_mobile_number.text.toString().trim()}. ${getString(R.string.change)}")
        isMobileValid = false
        tv_otp.text = getString(R.string.verify_code)
        et_mobile_number.visibility = View.GONE

        et_otp.visibility = View.VISIBLE
        et_mobile_number.setText("")
        et_otp.setText("")
        tv_country_code.visibility = View.GONE
        tv_country_name.text = getString(R.string.enter_code)
    }

    /**
     * Puts the screen back into number entry. Both flags and the stored verification id are
     * cleared, so an old id cannot be paired with a new code.
     */
    private fun resetMobileInput() {
        tv_change_mobile_number.visibility = View.GONE
        isMobileValid = false
        isOtpValid = false
        verificationId = ""
        tv_otp.text = getString(R.string.send_code)
        et_mobile_number.visibility = View.VISIBLE
        et_otp.visibility = View.GONE
        et_otp.setText("")
        et_mobile_number.setText("")
        tv_country_code.visibility = View.VISIBLE
        tv_country_name.text = getString(R.string._in)
    }
    /**
     * Adds the phone credential to the signed-in user, who must not be null here. The loading
     * dialog closes before either outcome is handled.
     */
    private fun linkCredential(authCredential: PhoneAuthCredential) {
        FirebaseAuth.getInstance().currentUser!!.linkWithCredential(authCredential)
            .addOnCompleteListener { linkTask ->
                progress.dismiss()
                if (linkTask.isSuccessful) {
                    // Reloads the user after a successful link. Both outcomes show the verified
                    // message and restart the app, but a failed reload signs the user out first.
                    FirebaseAuth.getInstance().currentUser!!.reload().addOnCompleteListener(object :
                        OnCompleteListener<Void?> {
                        override fun onComplete(task: Task<Void?>) {
                            if (task.isSuccessful) {
                                Toaster.showLongToast(this@PhoneVerification, getString(R.string.mobile_number_verified), 1)
                                AppRestarter.restartApp(this@PhoneVerification)
                            } else {
                                Toaster.showLongToast(
                                    this@PhoneVerification,
                                    getString(R.string.mobile_number_verified),
                                    1
                                )
                                FirebaseAuth.getInstance().signOut()
                                AppRestarter.restartApp(this@PhoneVerification)
                            }
                        }
                    })
                } else {
                    // The code field is cleared on every link failure. A wrong code maps to one
                    // message, and any other error is matched on its message text.
                    et_otp.setText("")
                    if (linkTask.exception is FirebaseAuthInvalidCredentialsException) {
                        Toaster.showLongToast(this@PhoneVerification, getString(R.string.invalid_code), 3)
                    } else {
                        // Matches the Firebase error text, so a change in that wording would send
                        // this case to the generic message below.
                        if (linkTask.exception!!.message!!.contains("This credential is already associated with a different user account")) {
                            Toaster.showLongToast(this@PhoneVerification, getString(R.string.phone_number_already_used), 0)
                        } else {
                            Toaster.showLongToast(this@PhoneVerification, "" + linkTask.exception!!.message, 3)
                        }
                    }
                }
            }
    }
    /**
     * Reads the user's all_users document, saves it through ContestSettingsSync, and allows the
     * phone change only while mobile_number_update_chances is above zero.
     */
    private fun updateMobileNumber(credential: PhoneAuthCredential) {
        val usersCollection = FirebaseFirestore.getInstance().collection("all_users")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        usersCollection.document(uid).get().addOnCompleteListener { userTask ->
            if (userTask.isSuccessful) {
                ContestSettingsSync.saveUserData(this,userTask.result!!)
                // The !! means a document without this field throws here instead of being treated
                // as zero.
                val mobileUpdateLimit = userTask.result!!.getLong("mobile_number_update_chances")!!
                // The number may only be changed while update chances remain
                if (mobileUpdateLimit > 0) {
                    FirebaseAuth.getInstance().currentUser!!.updatePhoneNumber(credential).addOnCompleteListener {
                        progress.dismiss()
                        if (it.isSuccessful) {
                            Toaster.showLongToast(this@PhoneVerification, getString(R.string.mobile_number_changed), 1)
                            val oldLimit = userTask.result!!.getLong("mobile_number_update_chances")!!
                            val map = mapOf("mobile_number_update_chances" to (oldLimit-1L))
                            FirebaseFirestore.getInstance().collection("all_users").document(
                                FirebaseAuth.getInstance().currentUser!!.uid).update(map)
                            // The Firestore update is started without waiting for its result
                            // before the screen closes.
                            onBackPressed()
                        } else if (it.exception is FirebaseAuthInvalidCredentialsException) {
                            Toaster.showLongToast(this@PhoneVerification, getString(R.string.invalid_code), 3)
                        } else if (it.exception!!.message!!.contains(
                                "This credential is already associated with a different user account"
                            )) {
                            Toaster.showLongToast(this@PhoneVerification, getString(R.string.phone_number_already_used), 3)
                        } else {
                            Toaster.showLongToast(this@PhoneVerification, "" + it.exception!!.message, 3)
                        }
                    }
                } else {
                    // No chances are left, so Firebase Auth is not called and the number stays
                    // unchanged.
                    progress.dismiss()
                    Toaster.showLongToast(this@PhoneVerification, getString(R.string.can_not_update_mobile_number), 3)
                }
            } else {
                // The user document could not be read, so the typed code is cleared and nothing is
                // changed.
                progress.dismiss()
                et_otp.setText("")
                Toaster.showShortToast(this@PhoneVerification, getString(R.string.went_wrong), 3)
            }
        }
    }

    /**
     * Window.statusBarColor exists only from Lollipop on, so older devices keep their default bar.
     * The stored color is scaled by 0.8 through ColorUtils.scaleColor.
     */
    private fun tintStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor =
                ColorUtils.scaleColor(Color.parseColor(Preferences(this).getString("color")), 0.8f)
        }
    }
    /**
     * Picks the exit animation from the same fromAdapter extra that chose the flow: left
     * animations for the number-change path, right ones otherwise. A successful number change also
     * exits through here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val fromAdapter = intent.getBooleanExtra("fromAdapter", false)
        if (fromAdapter) {
            this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        } else {
            this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
        }
    }

    /**
     * Wraps the base context so the locale chosen by the localization library applies to this
     * screen's resources.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase))
    }
    /**
     * Colors the first occurrence of the localized change word in blue and makes it clickable, so
     * that tapping it goes back to number entry through resetMobileInput.
     */
    private fun setChangeNumberLink(text:String){
        val styledText: SimpleText = SimpleText.from(text)
            .first(getString(R.string.change))
            .textColor(R.color.blue)
            .onClick(tv_change_mobile_number) { _, _, _ ->
                resetMobileInput()
            }
        tv_change_mobile_number.text = styledText
    }
}
