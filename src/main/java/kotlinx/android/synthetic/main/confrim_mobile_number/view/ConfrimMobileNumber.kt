/*
 * Gives every View read-only properties for the confirm-mobile-number layout's widgets. Each read
 * runs findViewById on the receiver again, so it must be called on the view that holds these ids.
 */
package kotlinx.android.synthetic.main.confrim_mobile_number.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.soltador.taash.R

// View properties of the layout, as the removed kotlin-android-extensions plugin generated them.
val View.tv_confirm: TextView get() = findViewById(R.id.tv_confirm)
val View.pb_cmn: ProgressBar get() = findViewById(R.id.pb_cmn)
val View.iv_close: ImageView get() = findViewById(R.id.iv_close)
val View.tv_mobile_number_cmn: TextView get() = findViewById(R.id.tv_mobile_number_cmn)
val View.rl_confirm: View get() = findViewById(R.id.rl_confirm)
val View.ll_top: View get() = findViewById(R.id.ll_top)
