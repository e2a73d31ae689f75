/*
 * Gives every View read-only properties for the winners model layout. Callers read them on an
 * inflated view of that layout, and each read searches the receiver's subtree with findViewById
 * again.
 */
package kotlinx.android.synthetic.main.model_winners.view

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import de.hdodenhof.circleimageview.CircleImageView
import jp.shts.android.library.TriangleLabelView
import com.soltador.taash.R

// View properties of the layout, as the removed kotlin-android-extensions plugin generated them.
val View.cv_prize_status: CardView get() = findViewById(R.id.cv_prize_status)
val View.tv_prize_status: TextView get() = findViewById(R.id.tv_prize_status)
val View.iv_pic_top_rank: CircleImageView get() = findViewById(R.id.iv_pic_top_rank)
val View.tv_prize: TextView get() = findViewById(R.id.tv_prize)
val View.tv_points: TextView get() = findViewById(R.id.tv_points)
val View.tv_name_top_rank: TextView get() = findViewById(R.id.tv_name_top_rank)
/**
 * The declared TriangleLabelView type must match the widget the layout puts under this id, or the
 * read throws.
 */
val View.rank: TriangleLabelView get() = findViewById(R.id.rank)
