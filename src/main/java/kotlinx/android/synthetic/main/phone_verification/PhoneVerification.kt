/*
 * Gives every Activity read-only properties for the phone verification layout's widgets. Each read
 * repeats findViewById on the activity's content, so they resolve only while that content holds
 * these ids.
 */
package kotlinx.android.synthetic.main.phone_verification

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import at.markushi.ui.CircleButton
import com.soltador.taash.R

// View properties of the layout, as the removed kotlin-android-extensions plugin generated them.
val Activity.et_otp: EditText get() = findViewById(R.id.et_otp)
val Activity.et_mobile_number: EditText get() = findViewById(R.id.et_mobile_number)
/**
 * Typed as the library's CircleButton, so the layout must hold that widget class under this id.
 */
val Activity.cb_send_otp: CircleButton get() = findViewById(R.id.cb_send_otp)
val Activity.tv_change_mobile_number: TextView get() = findViewById(R.id.tv_change_mobile_number)
val Activity.tv_otp: TextView get() = findViewById(R.id.tv_otp)
val Activity.tv_country_name: TextView get() = findViewById(R.id.tv_country_name)
val Activity.tv_country_code: TextView get() = findViewById(R.id.tv_country_code)
