/*
 * Shows a ranked winners list read from Firestore, with the top three in an auto-scrolling pager
 * and everyone else in a RecyclerView. onCreate sets up the adapter first and then calls
 * loadWinners, which clears all three lists, checks a preference gate and queries the winners
 * collection. The callback fills allWinners and splits it into topThree and restWinners, but
 * nothing is shown until the Lottie animation ends and onAnimationEnd calls refreshWinnersList.
 * Pull-to-refresh runs loadWinners again and is disabled while the animation plays.
 */
package com.soltador.taash.activities

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.github.demono.AutoScrollViewPager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.soltador.taash.R
import com.soltador.taash.adapters.TabsPagerAdapter
import com.soltador.taash.adapters.WinnersAdapter
import com.soltador.taash.model.WinnersPojo
import com.soltador.taash.util.BackgroundDrawable
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.NetworkChecker
import com.soltador.taash.util.NoInternetDialog
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator

class WinnersClass : AppCompatActivity() {

    /**
     * This same list instance is handed to WinnersAdapter, so it must only be cleared and
     * refilled, never reassigned, or the adapter would keep showing the old list.
     */
    private val restWinners = ArrayList<WinnersPojo>()
    /**
     * Filled with at most three entries and handed to TabsPagerAdapter each time showTopThree
     * runs.
     */
    private val topThree = ArrayList<WinnersPojo>()
    /**
     * Holds the query result in ascending rank order; the top-three and rest lists are both sliced
     * from it.
     */
    private val allWinners = ArrayList<WinnersPojo>()
    private lateinit var adapter: WinnersAdapter
    private val localizationDelegate = LocalizationActivityDelegate(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.winners)

        applyStatusBarColor()
        setupHeader()
        // Must run before loadWinners, because loadWinners calls notifyDataSetChanged on the
        // lateinit adapter and would throw if it were still unset.
        setupRecyclerView()

        if (NetworkChecker.isNetworkAvailable(this)) {
            loadWinners()
        } else {
            NoInternetDialog.showNoInternetDialog(this)
        }

        findViewById<SwipeRefreshLayout>(R.id.sl_winners).setColorSchemeResources(
            R.color.color_first, R.color.color_second, R.color.color_third
        )

        findViewById<SwipeRefreshLayout>(R.id.sl_winners).setOnRefreshListener {
            if (NetworkChecker.isNetworkAvailable(this)) {
                loadWinners()
            } else {
                // loadWinners is skipped on this path, so the spinner that the swipe started has
                // to be stopped here.
                findViewById<SwipeRefreshLayout>(R.id.sl_winners).isRefreshing = false
                NoInternetDialog.showNoInternetDialog(this)
            }
        }

        findViewById<AppCompatImageView>(R.id.iv_back_winners).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this))
        findViewById<AppCompatImageView>(R.id.iv_back_winners).setOnClickListener {
            SoundManager.playSound(this, 0)
            onBackPressed()
        }
        // The animation sits between data arriving and data appearing: the lists are filled in the
        // Firestore callback but only drawn when the animation ends.
        findViewById<LottieAnimationView>(R.id.lottie_winners).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // Blocking swipe while the animation plays keeps a second loadWinners from
                // clearing the lists before onAnimationEnd shows them.
                findViewById<SwipeRefreshLayout>(R.id.sl_winners).isEnabled = false
            }

            override fun onAnimationEnd(animation: Animator) {

                findViewById<LottieAnimationView>(R.id.lottie_winners).visibility = View.GONE
                // This is the only place a successful load becomes visible.
                refreshWinnersList()
                findViewById<SwipeRefreshLayout>(R.id.sl_winners).isEnabled = true

            }

            override fun onAnimationCancel(animation: Animator) {
                findViewById<LottieAnimationView>(R.id.lottie_winners).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    @SuppressLint("SetTextI18n")
    private fun setupHeader() {
        // The date is appended whenever the intent carries any extras, read from the
        // "last_winners_date" key.
        if (intent.extras != null) findViewById<AppCompatTextView>(R.id.tv_top).text = getString(R.string.winners) + " | " + intent.getStringExtra("last_winners_date")
        else findViewById<AppCompatTextView>(R.id.tv_top).text = getString(R.string.winners)
        findViewById<LinearLayout>(R.id.ll_winners).background = BackgroundDrawable.createBackground(this)
    }

    /**
     * Resets the screen to an empty, refreshing state, then either shows the "announced shortly"
     * panel or queries Firestore and fills allWinners.
     */
    private fun loadWinners() {
        allWinners.clear()
        topThree.clear()
        restWinners.clear()
        findViewById<RelativeLayout>(R.id.cl_top_three).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rv_recent_winners).visibility = View.GONE
        // The lists were just emptied, so the adapter must be told, or the RecyclerView could bind
        // rows from an empty restWinners.
        adapter.notifyDataSetChanged()

        findViewById<AppCompatTextView>(R.id.tv_no_records_found).visibility = View.GONE

        findViewById<SwipeRefreshLayout>(R.id.sl_winners).isRefreshing = true
        findViewById<LinearLayout>(R.id.ll_winners_announcement_processing).visibility = View.GONE

        // When the "can_see_winners" flag is false no query is made; the processing panel is shown
        // instead, tinted with the stored theme color.
        if (!Preferences(this).getBoolean("can_see_winners")) {
            findViewById<SwipeRefreshLayout>(R.id.sl_winners).isRefreshing = false
            allWinners.clear()
            restWinners.clear()
            topThree.clear()
            adapter.notifyDataSetChanged()
            findViewById<LinearLayout>(R.id.ll_winners_announcement_processing).visibility = View.VISIBLE
            // Color.parseColor throws on a string it cannot parse, so the stored "color"
            // preference must hold a valid color string.
            findViewById<AppCompatTextView>(R.id.tv_winners_announced_shortly).setTextColor(Color.parseColor(Preferences(this).getString("color")))
        } else {
            findViewById<LinearLayout>(R.id.ll_winners_announcement_processing).visibility = View.GONE
            // Sorting by rank ascending puts the lowest rank value at index 0, which the slicing
            // below relies on to pick the top three.
            FirebaseFirestore.getInstance().collection("winners").document("recent_winners").collection("data")
                .orderBy("rank", Query.Direction.ASCENDING).get()
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (task.exception == null) {
                        // Every field read below uses !!, so one document missing a field, or
                        // holding a null in it, throws. The catch below then drops every winner
                        // already added, not just the bad document, and shows the empty state.
                        if (!task.result!!.isEmpty) {
                            // The spinner stops as soon as a non-empty result arrives, before any
                            // document is parsed.
                            findViewById<SwipeRefreshLayout>(R.id.sl_winners).isRefreshing = false
                            try {
                                for (document in task.result!!) {
                                    allWinners.add(
                                        WinnersPojo(
                                            document.getString("name")!!,
                                            document.getString("photo")!!,
                                            (document.get("points") as Number?)!!,
                                            document.getLong("prize")!!,
                                            document.getString("uid")!!,
                                            document.getLong("prize_status")!!,
                                            document.getLong("rank")!!
                                        )
                                    )
                                }
                                // Starting the animation here defers display to onAnimationEnd.
                                findViewById<LottieAnimationView>(R.id.lottie_winners).playAnimation()
                                findViewById<LottieAnimationView>(R.id.lottie_winners).visibility = View.VISIBLE

                                // Everyone after the first three goes to the list
                                for (i in 3 until allWinners.size) {
                                    restWinners.add(allWinners[i])
                                }

                                // The first three, or as many as there are, go to the pager
                                for (i in 0 until minOf(3, allWinners.size)) {
                                    topThree.add(allWinners[i])
                                }
                            } catch (e: Exception) {
                                allWinners.clear()
                                topThree.clear()
                                restWinners.clear()
                                findViewById<RelativeLayout>(R.id.cl_top_three).visibility = View.GONE
                                findViewById<SwipeRefreshLayout>(R.id.sl_winners).isRefreshing = false
                                findViewById<AppCompatTextView>(R.id.tv_no_records_found).visibility = View.VISIBLE
                            }
                        } else {
                            // An empty collection is shown the same way as a failed query: no
                            // pager, an empty list and the "no records" text.
                            findViewById<RelativeLayout>(R.id.cl_top_three).visibility = View.GONE
                            allWinners.clear()
                            topThree.clear()
                            restWinners.clear()
                            adapter.notifyDataSetChanged()
                            findViewById<SwipeRefreshLayout>(R.id.sl_winners).isRefreshing = false
                            findViewById<AppCompatTextView>(R.id.tv_no_records_found).visibility = View.VISIBLE
                        }
                    } else {
                        // A query error leaves the lists empty and shows the "no records" text
                        // rather than an error message.
                        findViewById<RelativeLayout>(R.id.cl_top_three).visibility = View.GONE
                        allWinners.clear()
                        restWinners.clear()
                        topThree.clear()
                        adapter.notifyDataSetChanged()
                        findViewById<SwipeRefreshLayout>(R.id.sl_winners).isRefreshing = false
                        findViewById<AppCompatTextView>(R.id.tv_no_records_found).visibility = View.VISIBLE
                    }
                })
        }
    }

    /**
     * Builds a new pager adapter from topThree every time it is called, then binds the dots
     * indicator and starts auto-scrolling.
     */
    private fun showTopThree() {
        findViewById<RelativeLayout>(R.id.cl_top_three).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.cl_top_three).background = BackgroundDrawable.createBackground(this)

        try {
            // If this throws, the pager keeps whatever adapter it had before, and the indicator
            // and auto-scroll below still run against it.
            findViewById<AutoScrollViewPager>(R.id.vp_top_three).adapter = TabsPagerAdapter(supportFragmentManager, topThree)
        } catch (e: Exception) {
        }
        findViewById<SpringDotsIndicator>(R.id.indicator).setViewPager(findViewById<AutoScrollViewPager>(R.id.vp_top_three))
        findViewById<AutoScrollViewPager>(R.id.vp_top_three).startAutoScroll()
    }

    private fun applyStatusBarColor() {
        // Window.statusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The stored theme color is passed to ColorUtils.scaleColor with a factor of 0.9
            // before being used for the status bar.
            window.statusBarColor = ColorUtils.scaleColor(Color.parseColor(Preferences(this).getString("color")), 0.9f)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so the exit uses the left-slide animations in place of the default
        // transition.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
    }

    private fun setupRecyclerView() {
        // The adapter is bound to restWinners while that list is still empty, and it picks up
        // later contents through notifyDataSetChanged.
        findViewById<RecyclerView>(R.id.rv_recent_winners).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rv_recent_winners).layoutManager = LinearLayoutManager(this)
        adapter = WinnersAdapter(restWinners, this)
        findViewById<RecyclerView>(R.id.rv_recent_winners).adapter = adapter
        adapter.notifyDataSetChanged()
    }

    override fun attachBaseContext(base: Context) {
        // The localization delegate wraps the base context before the activity uses it, so
        // resources resolve in the language it selects.
        super.attachBaseContext(localizationDelegate.attachBaseContext(base))
    }

    /**
     * The list is made visible even when restWinners is empty; the pager appears only when at
     * least one winner exists.
     */
    private fun refreshWinnersList() {
        findViewById<RecyclerView>(R.id.rv_recent_winners).visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
        // With zero winners the pager stays hidden, as loadWinners left it.
        if (topThree.isNotEmpty()) {
            showTopThree()
        }
    }
}
