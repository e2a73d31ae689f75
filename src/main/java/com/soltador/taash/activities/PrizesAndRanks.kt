/*
 * Shows a screen with a cycling carousel of prizes and a pull-to-refresh list of ranked users,
 * both read from Firestore. onCreate builds the views and adapters first. Then, only when a
 * network is present, it loads prizes and ranks; otherwise it shows a no-internet dialog. Each
 * load is gated by a stored boolean preference, and when that preference is not true a
 * not-available panel is shown instead. Ranks need two chained reads: an app-data document
 * supplies the contest start time, which then filters the users query.
 */
package com.soltador.taash.activities

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.soltador.taash.R
import com.soltador.taash.adapters.PrizeAdapter
import com.soltador.taash.adapters.RankAdapter
import com.soltador.taash.model.PrizesPojo
import com.soltador.taash.model.RanksPojo
import com.soltador.taash.util.BackgroundDrawable
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.NetworkChecker
import com.soltador.taash.util.NoInternetDialog
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs
import com.soltador.taash.util.Toaster

class PrizesAndRanks : AppCompatActivity() {

    /**
     * Created in setupAdapters. Both load methods call notify on the adapters, so setupAdapters
     * must run before any load or a lateinit access error is thrown.
     */
    private lateinit var prizesAdapter: PrizeAdapter
    /**
     * Passed to PrizeAdapter in setupAdapters. loadPrizes refills this same list in place and then
     * tells the carousel to redraw.
     */
    val prizes = ArrayList<PrizesPojo>()
    private lateinit var ranksAdapter: RankAdapter
    /**
     * Passed to RankAdapter. Every path through loadRanks clears it before refilling, so a refresh
     * replaces the rows rather than appending to the previous ones.
     */
    val ranks = ArrayList<RanksPojo>()
    /**
     * Created as a field so it exists before attachBaseContext runs, which happens before
     * onCreate.
     */
    private val localizationDelegate = LocalizationActivityDelegate(this)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.prizes_and_ranks)
        // The order here is needed: the views exist after setContentView, the adapters are set up
        // next, and only then can the loads call notifyDataSetChanged on them.
        setupViews()
        setupAdapters()
        if (NetworkChecker.isConnected(this)) {
            loadPrizes()
            loadRanks()
        } else {
            NoInternetDialog.showNoInternetDialog(this)
        }

        (findViewById<SwipeRefreshLayout>(R.id.sl_ranks)).setColorSchemeResources(
            R.color.color_first,
            R.color.color_second,
            R.color.color_third
        )
        (findViewById<SwipeRefreshLayout>(R.id.sl_ranks)).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            // A swipe reloads only the ranks; prizes are loaded once, in onCreate.
            override fun onRefresh() {
                if (NetworkChecker.isConnected(applicationContext)) {
                    loadRanks()
                } else {
                    (findViewById<SwipeRefreshLayout>(R.id.sl_ranks)).isRefreshing = false
                    // The refresh spinner was turned off just before this, so it does not keep
                    // spinning behind the dialog.
                    NoInternetDialog.showNoInternetDialog(this@PrizesAndRanks)
                }
            }
        })

        (findViewById<AppCompatImageView>(R.id.iv_back)).setBackgroundResource(
            ThemeAttrs.getSelectableBackgroundRes(
                this
            )
        )
        (findViewById<AppCompatImageView>(R.id.iv_back)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                SoundManager.playSound(this@PrizesAndRanks, 0)
                // The overridden onBackPressed below picks the exit animation from the same
                // fromTime extra.
                onBackPressed()
            }
        })
    }

    /**
     * Resets the ranks area to a loading state first: spinner on, card hidden and list emptied.
     * The card becomes visible again only after a complete, successful parse of the users query.
     */
    private fun loadRanks() {
        (findViewById<SwipeRefreshLayout>(R.id.sl_ranks)).isRefreshing = true
        (findViewById<CardView>(R.id.cv_ranks)).visibility = View.GONE
        ranks.clear()
        ranksAdapter.notifyDataSetChanged()
        (findViewById<LinearLayout>(R.id.ll_ranks_not_available)).visibility = View.GONE
        // When the can_see_ranks flag is not true, no Firestore read is made and only the
        // not-available panel is shown.
        if (!Preferences(this@PrizesAndRanks).getBoolean("can_see_ranks")) {
            ranks.clear()
            ranksAdapter.notifyDataSetChanged()
            (findViewById<SwipeRefreshLayout>(R.id.sl_ranks)).isRefreshing = false
            (findViewById<CardView>(R.id.cv_ranks)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.ll_ranks_not_available)).visibility = View.VISIBLE
        } else {
            (findViewById<LinearLayout>(R.id.ll_ranks_not_available)).visibility = View.GONE
            // The contest start time decides which users belong to the current ranking
            FirebaseFirestore.getInstance().collection("app_data").document("data").get().addOnCompleteListener(object :
                    OnCompleteListener<DocumentSnapshot> {
                    // Called whether the read succeeded, failed or was cancelled, so each outcome
                    // is handled inside this method.
                    override fun onComplete(appDataTask: Task<DocumentSnapshot>) {
                        if (appDataTask.isSuccessful) {
                            // Selects users whose current_contest equals the app_data
                            // contest_start_time, sorted by points from highest down and capped at
                            // ranks_limit. For example, with a limit of 10 and 25 matching users,
                            // the 10 highest scorers come back, and the leader sits at index 0 of
                            // ranks.
                            FirebaseFirestore.getInstance().collection("all_users").whereEqualTo(
                                "current_contest",
                                appDataTask.result!!.getTimestamp("contest_start_time")
                            ).orderBy("points", Query.Direction.DESCENDING).limit(
                                Preferences(this@PrizesAndRanks).getInt("ranks_limit")
                            ).get().addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                                override fun onComplete(it: Task<QuerySnapshot>) {
                                    if (it.isSuccessful) {
                                        (findViewById<SwipeRefreshLayout>(R.id.sl_ranks)).isRefreshing =
                                            false
                                        // Every field is force-unwrapped, so a document without
                                        // name, photo or points throws a NullPointerException,
                                        // which the catch below handles.
                                        try {
                                            ranks.clear()
                                            it.result!!.forEach { doc ->
                                                ranks.add(
                                                    RanksPojo(
                                                        doc.getString("name")!!,
                                                        doc.getString("photo")!!,
                                                        doc.getLong("points")!!
                                                    )
                                                )
                                            }
                                            // This is the only place where the ranks card is made
                                            // visible again.
                                            ranksAdapter.notifyDataSetChanged()
                                            (findViewById<CardView>(R.id.cv_ranks)).visibility =
                                                View.VISIBLE
                                        } catch (e: Exception) {
                                            (findViewById<SwipeRefreshLayout>(R.id.sl_ranks)).isRefreshing =
                                                false
                                            // On a parse failure the card stays hidden, since it
                                            // was set to GONE before the request and is only shown
                                            // after a full successful parse, and a toast says so.
                                            ranks.clear()
                                            Toaster.showShortToast(this@PrizesAndRanks, getString(R.string.went_wrong), 3)
                                        }
                                    } else {
                                        (findViewById<SwipeRefreshLayout>(R.id.sl_ranks)).isRefreshing =
                                            false
                                        ranks.clear()
                                        ranksAdapter.notifyDataSetChanged()
                                        // Code -109 marks a failed users query; -103 below marks a
                                        // failed app_data read, in which case the users query was
                                        // never sent.
                                        Toaster.showShortToast(
                                            this@PrizesAndRanks,
                                            getString(R.string.went_wrong) + "\nCode -109",
                                            3
                                        )
                                    }
                                }

                            })
                        } else {
                            (findViewById<SwipeRefreshLayout>(R.id.sl_ranks)).isRefreshing = false
                            ranks.clear()
                            ranksAdapter.notifyDataSetChanged()
                            Toaster.showShortToast(
                                this@PrizesAndRanks,
                                getString(R.string.went_wrong) + "\nCode -103",
                                3
                            )
                        }

                        // This check runs after the success/failure branch. A cancelled task also
                        // reports isSuccessful as false, so on cancellation the -103 toast and
                        // this generic toast are both shown.
                        if (appDataTask.isCanceled) {
                            ranks.clear()
                            ranksAdapter.notifyDataSetChanged()
                            Toaster.showShortToast(
                                this@PrizesAndRanks,
                                getString(R.string.went_wrong),
                                3
                            )
                        }
                    }

                })

        }
    }

    /**
     * Applies the generated background to the three containers, tints the status bar and picks the
     * back icon. It only sets views, so it can run before the adapters exist.
     */
    private fun setupViews() {
        (findViewById<LinearLayout>(R.id.ll_prizes_and_ranks)).background =
            BackgroundDrawable.createBackground(this)
        (findViewById<HorizontalInfiniteCycleViewPager>(R.id.cvp)).background =
            BackgroundDrawable.createBackground(this)
        (findViewById<FrameLayout>(R.id.fl_ranks)).background =
            BackgroundDrawable.createBackground(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Takes the stored color string and scales it by 0.9 for the status bar.
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse. This
            // runs only on API 21 and above, where statusBarColor is available.
            window.statusBarColor = ColorUtils.scaleColor(
                Color.parseColor(
                    Preferences(this).getString("color")
                ), 0.9f
            )
        }

        // The fromTime extra pairs this icon with the exit animation chosen in onBackPressed: the
        // back arrow goes with a sideways slide, the down arrow with a slide down.
        if (intent.getBooleanExtra("fromTime", false)) {
            (findViewById<AppCompatImageView>(R.id.iv_back)).setImageResource(R.drawable.back_arrow)
        } else {
            (findViewById<AppCompatImageView>(R.id.iv_back)).setImageResource(R.drawable.down_arrow)
        }
    }

    /**
     * Empties the carousel and shows the progress bar before the flag check. In every outcome the
     * progress bar is hidden again.
     */
    private fun loadPrizes() {
        prizes.clear()
        (findViewById<HorizontalInfiniteCycleViewPager>(R.id.cvp)).notifyDataSetChanged()
        (findViewById<ProgressBar>(R.id.pb_prizes)).visibility = View.VISIBLE
        (findViewById<LinearLayout>(R.id.ll_prizes_not_available)).visibility = View.GONE
        // When can_see_prizes is not true, no Firestore read is made and the not-available panel
        // is shown.
        if (!Preferences(this@PrizesAndRanks).getBoolean("can_see_prizes")) {
            (findViewById<ProgressBar>(R.id.pb_prizes)).visibility = View.GONE
            prizes.clear()
            prizesAdapter.notifyDataSetChanged()
            (findViewById<LinearLayout>(R.id.ll_prizes_not_available)).visibility = View.VISIBLE
        } else {
            (findViewById<LinearLayout>(R.id.ll_prizes_not_available)).visibility = View.GONE
            // Ordered by the number field ascending, so prizes numbered 3, 1 and 2 appear as 1, 2,
            // 3 in the carousel.
            FirebaseFirestore.getInstance().collection("prizes").orderBy("number", Query.Direction.ASCENDING).get().addOnCompleteListener(object :
                    OnCompleteListener<QuerySnapshot> {
                    override fun onComplete(it: Task<QuerySnapshot>) {
                        if (it.isSuccessful) {
                            (findViewById<ProgressBar>(R.id.pb_prizes)).visibility = View.GONE
                            try {
                                prizes.clear()
                                // A document missing any of the five fields throws on its
                                // force-unwrap. The catch then empties the list with no toast,
                                // unlike the ranks path.
                                it.result!!.forEach { doc ->
                                    prizes.add(
                                        PrizesPojo(
                                            doc.getString("title")!!, doc.getString("color")!!,
                                            doc.getString("prize")!!, doc.getLong("number")!!,
                                            doc.getString("rank")!!
                                        )
                                    )
                                }
                                (findViewById<HorizontalInfiniteCycleViewPager>(R.id.cvp)).notifyDataSetChanged()
                            } catch (e: Exception) {
                                (findViewById<ProgressBar>(R.id.pb_prizes)).visibility = View.GONE
                                prizes.clear()
                            }
                        } else {
                            (findViewById<ProgressBar>(R.id.pb_prizes)).visibility = View.GONE
                            prizes.clear()
                            // The failure path notifies the adapter, while the success path
                            // notifies the cycle view pager itself.
                            prizesAdapter.notifyDataSetChanged()
                            Toaster.showShortToast(
                                this@PrizesAndRanks,
                                getString(R.string.went_wrong) + "\nCode -108",
                                3
                            )
                        }
                    }

                })
        }
    }

    private fun setupAdapters() {
        // The inflater is passed to PrizeAdapter along with the shared prizes list.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        prizesAdapter = PrizeAdapter(
            this@PrizesAndRanks,
            prizes, inflater
        )
        (findViewById<HorizontalInfiniteCycleViewPager>(R.id.cvp)).setInterpolator(
            OvershootInterpolator()
        )
        (findViewById<HorizontalInfiniteCycleViewPager>(R.id.cvp)).setAdapter(prizesAdapter)


        (findViewById<RecyclerView>(R.id.rv_ranks)).layoutManager =
            LinearLayoutManager(this@PrizesAndRanks)
        // The RecyclerView gets its layout manager first, then this adapter, which is backed by
        // the shared ranks list.
        ranksAdapter = RankAdapter(ranks, this@PrizesAndRanks)
        (findViewById<RecyclerView>(R.id.rv_ranks)).adapter = ranksAdapter
        ranksAdapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // The default onBackPressed finishes the activity. overridePendingTransition must come
        // after that finish for the exit animation to apply.
        super.onBackPressed()
        if (intent.getBooleanExtra("fromTime", false)) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
        } else {
            // Used when the screen was opened without fromTime: the old activity stays in place
            // while this one slides down, matching the down-arrow icon.
            overridePendingTransition(R.anim.stay, R.anim.slide_down)
        }
    }
}
