/*
 * Runs the game's main menu: it reads contest, chance, theme and language settings from
 * Preferences and keeps them current through two Firestore snapshot listeners. The results appear
 * as a theme color, a contest countdown, a daily chances counter and rotating messages. Taps on
 * Play go through startGameFlow, which checks sign-in, network and several stored flags before it
 * starts GamePlayActivity or shows a dialog instead. A rewarded video ad can be shown to earn
 * extra chances. Static companion flags are read and cleared on the next tap or resume, and a
 * chain of guide overlays introduces the buttons on first use.
 */
package com.soltador.taash.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.TextUtils
import android.view.Gravity
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging
import com.soltador.taash.R
import com.soltador.taash.adapters.CardSuitsAdapter
import com.soltador.taash.dialogs.ContestSettingsSync
import com.soltador.taash.dialogs.GameDialogs
import com.soltador.taash.dialogs.GameResultHelper
import com.soltador.taash.model.CardSuitsPojo
import com.soltador.taash.util.BackgroundDrawable
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.DurationFormatter
import com.soltador.taash.util.HtmlUtils
import com.soltador.taash.util.LoadingDialog
import com.soltador.taash.util.NetworkChecker
import com.soltador.taash.util.NoInternetDialog
import com.soltador.taash.util.PopupHelper
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.TextFormatter
import com.soltador.taash.util.ThemeAttrs
import com.soltador.taash.util.Toaster
import com.squareup.picasso.Picasso

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import kotlinx.android.synthetic.main.game_menu.*
import showcase.guide.view.tour.core.DismissMode
import showcase.guide.view.tour.core.GuideBuilder
import showcase.guide.view.tour.core.GuideListener

import java.util.Date

/**
 * Acts as its own RewardedVideoAdListener, so the ad callbacks at the end of the class run on this
 * instance. The lateinit listener and timer fields are checked with isInitialized before every
 * removal, because they may not have been assigned yet.
 */
class GameMenuActivity : AppCompatActivity(), RewardedVideoAdListener {
    /**
     * Ordered cycle walked by cycleCardColor. The stored "color" preference must equal one entry
     * exactly for a tap to move it on; for example, the second entry becomes the third, and the
     * last entry wraps to the first. Every entry is passed to Color.parseColor when the theme is
     * applied.
     */
    private val colorPalette = arrayOf(
        "#204560",
        "#1F5C20",
        "#FF252525",
        "#7E2A4D",
        "#32958D",
        "#7c3235",
        "#612663",
        "#5E5B52"
    )
    /**
     * Registration for the app_data/data document. It is removed in onStop and again before each
     * new registration in observeAppData, so at most one is active at a time.
     */
    private lateinit var appDataListener: ListenerRegistration
    /**
     * Registration for the signed-in user's all_users document, handled the same way as
     * appDataListener.
     */
    private lateinit var userDataListener: ListenerRegistration
    /**
     * Created in initAds from onCreate. onCreate always runs before onResume, so the instance
     * exists by the time onResume, onPause and onDestroy forward lifecycle calls to it.
     */
    private lateinit var mRewardedVideoAd: RewardedVideoAd
    /**
     * Shown while a requested reward ad is still loading. It is dismissed when the ad shows or
     * fails to load.
     */
    private lateinit var progress: LoadingDialog
    /**
     * Self-reposting tick that refreshes the contest countdown. It is paired with timerHandler and
     * replaced on every initTimerAndChances call.
     */
    private lateinit var updater: Runnable
    private lateinit var timerHandler: Handler

    // Ads
    private val adUnitId = "ca-app-pub-0000000000000000/0000000000"

    // Localization
    private val localizationDelegate = LocalizationActivityDelegate(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come first, because every synthetic view accessor used below reads from this
        // layout.
        setContentView(R.layout.game_menu)

        // Any exception here is swallowed, so a bad stored message string cannot stop the menu
        // from being built. The calls to loadMessages in initTimerAndChances and onResume have no
        // such guard.
        try {
            loadMessages()
        } catch (e: Exception) {
        }

        // Apply dynamic theme and status bar
        applyTheme()

        // Initialize timer and daily chances
        initTimerAndChances()

        // Load user profile or sign-in prompt
        initProfileAndMessaging()

        // Tutorial if needed
        checkTutorials()

        // Apply card suit icon
        applySelectedSuitIcon()

        // Observe data
        observeDailyChances()

        // Start menu animations
        scheduleTimerStart()
        // Update UI
        updateSoundIcon()

        // Observe app data (contest settings)
        observeAppData()

        // Initialize ads
        initAds()

        // Init loader UI
        progress = LoadingDialog(this)
        progress.setup(false)

        // Listeners
        iv_sound.setBackgroundResource(
            ThemeAttrs.getSelectableBackgroundRes(this)
        )
        // The sound preference is flipped and the icon refreshed before the click sound is played.
        iv_sound.setOnClickListener(View.OnClickListener {
            toggleSound()
            SoundManager.playSound(this@GameMenuActivity, 0)
        })
        iv_settings.setBackgroundResource(
            ThemeAttrs.getSelectableBackgroundRes(this)
        )
        iv_settings.setOnClickListener(View.OnClickListener {
            SoundManager.playSound(this@GameMenuActivity, 0)
            openSettings()
        })
        // Theme color button
        iv_theme.setBackgroundResource(
            ThemeAttrs.getSelectableBackgroundRes(this)
        )
        iv_theme.setOnClickListener(View.OnClickListener {
            SoundManager.playSound(this@GameMenuActivity, 0)
            cycleCardColor()
        })
        ll_choose_card_suits.setBackgroundResource(
            ThemeAttrs.getSelectableBackgroundRes(this)
        )
        ll_choose_card_suits.setOnClickListener(View.OnClickListener {
            SoundManager.playSound(
                this@GameMenuActivity, 0
            )
            showCardSuitPicker()
        })

        // Profile button
        iv_profile_pic.setOnClickListener(View.OnClickListener {
            SoundManager.playSound(
                this@GameMenuActivity, 0
            )
            onProfileClick()
        })
        tv_user_name.setOnClickListener(View.OnClickListener {
            SoundManager.playSound(
                this@GameMenuActivity, 0
            )
            onProfileClick()
        })

        // Winners
        iv_winners.setOnClickListener(View.OnClickListener {
            SoundManager.playSound(
                this@GameMenuActivity, 0
            )
            openWinners()
        })

        // Help
        iv_help.setOnClickListener(View.OnClickListener {
            SoundManager.playSound(
                this@GameMenuActivity, 0
            )
            openRules()
        })

        // Daily chances info
        ll_daily_chances_home_inside.setOnClickListener(View.OnClickListener {
            SoundManager.playSound(
                this@GameMenuActivity, 0
            )
            // Tapping the counter explains it with a short toast.
            Toaster.showShortToast(this, getString(R.string.your_daily_chances), 0)
        })

        // Prizes
        iv_prizes.setOnClickListener(View.OnClickListener {
            SoundManager.playSound(
                this@GameMenuActivity, 0
            )
            openPrizes(false)
        })

        // Play
        tv_play.setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this))
        // Every gate on starting a game lives in startGameFlow, so this tap only plays the click
        // sound and delegates.
        tv_play.setOnClickListener(View.OnClickListener {
            SoundManager.playSound(
                this@GameMenuActivity, 0
            )
            startGameFlow()
        })

        // Contest time label
        time.setOnClickListener(View.OnClickListener {
            SoundManager.playSound(
                this@GameMenuActivity, 0
            )
            // Opening prizes from the countdown label passes fromTime = true, which adds an intent
            // extra and selects the sideways transition.
            openPrizes(true)
        })
    }

    /* ----------------- ADS ----------------- */
    private fun initAds() {
        // Initializes the ads SDK, takes the shared rewarded-video instance, registers this
        // activity as its listener and starts preloading an ad right away. An ad may therefore
        // already be loaded before the user asks for one.
        MobileAds.initialize(this, adUnitId)
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd.setRewardedVideoAdListener(this)
        loadRewardAd()
    }

    private fun loadRewardAd() {
        // Also called after every ad closes, so the next request has an ad preloading.
        mRewardedVideoAd.loadAd(adUnitId, AdRequest.Builder().build())
    }

    /* ----------------- NAV + FLOW ----------------- */
    private fun startGameFlow() {
        // Checks run in a fixed order and the first one that matches ends the method. Signed-out
        // users skip every check and go straight to the game.
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {
            launchGame()
            return
        }

        // Runs before the network, server and contest checks, so the first tap after
        // setFirstLaunch(true) only shows the maintenance dialog. The
        // flag is cleared right after, so the next tap takes the full path.
        if (firstLaunchPending) {
            GameDialogs.showMaintenanceDialog(this@GameMenuActivity, false)
            firstLaunchPending = false
            return
        }

        // Network is checked before any stored flag, so an offline user sees only the no-internet
        // dialog.
        if (!NetworkChecker.isOnline(this)) {
            NoInternetDialog.showNoInternetDialog(this)
            return
        }

        if (!Preferences(this).getBoolean("is_server_ok")) {
            GameDialogs.showMaintenanceDialog(this@GameMenuActivity, false)
            return
        }

        // Winner announcement takes precedence over the contest-live check. While winners are
        // being announced, the announcement dialog shows even if the contest is not live.
        if (Preferences(this).getBoolean("is_winners_announcing")) {
            GameDialogs.showWinnerAnnouncementDialog(this)
            return
        }

        if (!Preferences(this).getBoolean("is_contest_live")) {
            GameDialogs.showContestNotLiveDialog(this@GameMenuActivity)
            return
        }
        // Example: chances_of_user 0 with video_chances_of_user 2 offers a video for chances, and
        // both at 0 shows the chances-over dialog. chances_of_user 1 or more reaches launchGame
        // whatever the video count is. Negative counts are treated like 0.
        if (Preferences(this).getInt("chances_of_user") < 1 && Preferences(this).getInt(
                "video_chances_of_user"
            ) > 0
        ) {
            // The dialog's callback calls showRewardAd, which does nothing unless rewardPending
            // has been set to true through setRewardPending.
            GameDialogs.showWatchVideoForChancesDialog(this) { showRewardAd() }
            return
        }
        if (Preferences(this).getInt("chances_of_user") < 1 && Preferences(this).getInt(
                "video_chances_of_user"
            ) < 1
        ) {
            GameDialogs.showChancesOverDialog(this@GameMenuActivity)
            return
        }
        launchGame()
    }

    private fun launchGame() {
        // Hides the countdown before leaving. A later updater tick makes it visible again if the
        // contest is still live and has not ended.
        time.setVisibility(View.INVISIBLE)
        val i = Intent(this@GameMenuActivity, GamePlayActivity::class.java)
        startActivity(i)
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
    }

    /**
     * Only the countdown path adds the "fromTime" extra. The prizes button sends no extra and uses
     * the slide-up transition.
     */
    private fun openPrizes(fromTime: Boolean) {
        val i = Intent(this@GameMenuActivity, PrizesAndRanks::class.java)
        if (fromTime) {
            i.putExtra("fromTime", true)
        }
        startActivity(i)
        if (fromTime) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        } else {
            overridePendingTransition(R.anim.slide_up, R.anim.stay)
        }
    }

    /* ----------------- SOUND AND OTHER OPTIONS ----------------- */
    private fun toggleSound() {
        // Flips the stored boolean, then redraws the icon so it matches the new value.
        if (Preferences(this).getBoolean("soundOn")) {
            Preferences(this).putBoolean("soundOn", false)
        } else {
            Preferences(this).putBoolean("soundOn", true)
        }
        updateSoundIcon()
    }

    private fun openWinners() {
        val i = Intent(this@GameMenuActivity, WinnersClass::class.java)
        // Passes the stored last_winners_date through to the winners screen.
        i.putExtra("last_winners_date", Preferences(this).getString("last_winners_date"))
        startActivity(i)
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }

    private fun openRules() {
        val i = Intent(this@GameMenuActivity, Rules::class.java)
        startActivity(i)
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
    }

    private fun onProfileClick() {
        val auth = FirebaseAuth.getInstance()
        // Signed-in users go to Profile. Otherwise this menu is finished and Login opens with no
        // transition animation.
        if (auth.currentUser != null) {
            openProfile()
        } else {
            val i = Intent(this@GameMenuActivity, Login::class.java)
            finish()
            startActivity(i)
            overridePendingTransition(0, 0)
        }
    }

    /* ----------------- CONTEST TIMER + STATUS ----------------- */
    private fun observeAppData() {
        // Signed-out users register nothing, so their contest config is whatever Preferences
        // already holds.
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            // Only signed-in users listen to app_data. Each snapshot stores the contest config,
            // then re-runs initTimerAndChances so the timer and the chance dialogs follow the new
            // values. A registration left from an earlier call is removed first.
            if (this::appDataListener.isInitialized) appDataListener.remove()
            appDataListener =
                FirebaseFirestore.getInstance().collection("app_data").document("data")
                    .addSnapshotListener { documentSnapshot, e ->
                        if (e == null) {
                            // Listen errors and null snapshots are ignored, which leaves the
                            // stored config and the running timer as they were.
                            if (documentSnapshot != null) {
                                ContestSettingsSync.saveContestConfig(this@GameMenuActivity, documentSnapshot)
                                initTimerAndChances()
                            }
                        }
                    }
        }
    }

    /* ----------------- PROFILE AND CHANCES ----------------- */
    private fun openProfile() {
        val i = Intent(this@GameMenuActivity, Profile::class.java)
        startActivity(i)
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }

    private fun observeDailyChances() {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            // The counter row is shown only for signed-in users and hidden otherwise.
            ll_daily_chances_home_inside.setVisibility(View.VISIBLE)
            // The listener keys on the current uid. On a listen error the counter shows "0";
            // otherwise the snapshot is saved through saveUserData before the daily_chances value
            // is shown. A registration left from an earlier call is removed first.
            if (this::userDataListener.isInitialized) userDataListener.remove()
            userDataListener = FirebaseFirestore.getInstance().collection("all_users")
                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                .addSnapshotListener { documentSnapshot, e ->
                    if (e != null) {
                        tv_daily_chances_home.setText("0")
                    } else if (documentSnapshot != null) {
                        ContestSettingsSync.saveUserData(this@GameMenuActivity, documentSnapshot)
                        // getLong returns null when the field is absent, and Kotlin's toString on
                        // null gives the text "null", which the label then shows.
                        tv_daily_chances_home.setText(
                            documentSnapshot.getLong("daily_chances").toString()
                        )
                    }
                }
        } else {
            ll_daily_chances_home_inside.setVisibility(View.GONE)
        }
    }

    /* ----------------- THEME AND SUITS PICKER ----------------- */
    private fun showCardSuitPicker() {
        // The third value of each entry is the same string that applySelectedSuitIcon matches on
        // cardSuitsType.
        val list = arrayListOf(
            CardSuitsPojo(getString(R.string.clubs), R.drawable.ace_of_clubs, "Clubs"),
            CardSuitsPojo(getString(R.string.diamonds), R.drawable.ace_of_diamonds, "Diamonds"),
            CardSuitsPojo(getString(R.string.spades), R.drawable.ace_of_spades, "Spades"),
            CardSuitsPojo(getString(R.string.hearts), R.drawable.ace_of_hearts, "Hearts")
        )
        val ph = PopupHelper(this, R.layout.card_suits_picker_layout)
        ph.setup(true)
        ph.show(Gravity.CENTER)
        val popup = ph.view
        // The popup title takes the current theme color, so the stored color must be parseable
        // here too.
        popup.findViewById<AppCompatTextView>(R.id.tv_choose_card_suit)
            .setTextColor(
                Color.parseColor(
                    Preferences(this).getString("color")
                )
            )
        // Two columns lay the four suits out as a 2 by 2 grid.
        val linearLayoutManager: RecyclerView.LayoutManager = GridLayoutManager(this, 2)
        popup.findViewById<RecyclerView>(R.id.rv_card_suits_type).setLayoutManager(
            linearLayoutManager
        )
        // The adapter gets the popup helper and the menu's own suit image and label views, as well
        // as the list.
        val adapter = CardSuitsAdapter(
            list,
            popup.context,
            ph,
            iv_current_card_suits,
            tv_current_card_suits
        )
        popup.findViewById<RecyclerView>(R.id.rv_card_suits_type)
            .setAdapter(adapter)
        adapter.notifyDataSetChanged()
    }

    /**
     * Linear search for the stored color. If the stored value matches no palette entry, nothing is
     * written and the theme is not reapplied. The return inside the inline run block exits
     * cycleCardColor itself.
     */
    private fun cycleCardColor() {
        run {
            var i = 0
            while (i < colorPalette.size) {
                if (TextUtils.equals(
                        Preferences(this).getString("color"), colorPalette[i]
                    )
                ) {
                    if (i != colorPalette.size - 1) {
                        Preferences(this).putString("color", colorPalette[i + 1])
                    } else {
                        Preferences(this).putString("color", colorPalette[0])
                    }
                    // Reapplies the theme right away so the background, status bar and tinted
                    // icons follow the new color.
                    applyTheme()
                    return
                }
                i++
            }
        }
    }

    /* ----------------- UI AND LABELS ----------------- */
    private fun openSettings() {
        val i = Intent(this@GameMenuActivity, SettingsClass::class.java)
        startActivity(i)
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
    }

    private fun applySelectedSuitIcon() {
        // Any value other than the four names, including a missing one, leaves the image and label
        // the layout already had.
        when (Preferences(this).getString("cardSuitsType")) {
            "Clubs" -> {
                iv_current_card_suits.setImageResource(R.drawable.ace_of_clubs)
                tv_current_card_suits.setText(getString(R.string.clubs))
            }
            "Diamonds" -> {
                iv_current_card_suits.setImageResource(R.drawable.ace_of_diamonds)
                tv_current_card_suits.setText(getString(R.string.diamonds))
            }
            "Spades" -> {
                iv_current_card_suits.setImageResource(R.drawable.ace_of_spades)
                tv_current_card_suits.setText(getString(R.string.spades))
            }
            "Hearts" -> {
                iv_current_card_suits.setImageResource(R.drawable.ace_of_hearts)
                tv_current_card_suits.setText(getString(R.string.hearts))
            }
        }
    }

    /**
     * The signed-out tour always runs first, whether or not a user is signed in. The daily chances
     * step runs only after that tour is done and only for a signed-in user. Only one of the two
     * can start per onCreate.
     */
    private fun checkTutorials() {
        if (!Preferences(this).getBoolean("isTutorialDoneNotLoggedIn")) {
            showProfileTutorial()
        } else if (!Preferences(this).getBoolean("isTutorialDoneLoggedIn")) {
            val auth = FirebaseAuth.getInstance()
            if (auth.currentUser != null) {
                showDailyChancesTutorial()
            }
        }
    }

    /**
     * First step of a chain that goes profile, card suits, winners, prizes, rules. Each step's
     * onDismiss starts the next one. The completion flag is written only when the last step is
     * dismissed, so leaving mid-tour restarts the chain on the next onCreate.
     */
    private fun showProfileTutorial() {
        val typeface = Typeface.createFromAsset(assets, "fonts/dsc.ttf")
        val desc = SpannableString(
            HtmlUtils.fromHtml("<font color='PURPLE'>" + getString(R.string.tut_profile_desc) + "</p>"))
        GuideBuilder(this)
            .setTitle(getString(R.string.tut_profile_title))
            .setTitleTextSize(20)
            .setContentTextSize(18)
            .setContentSpan(desc)
            .setTargetView(iv_profile_pic)
            .setContentTypeface(typeface)
            .setTitleTypeface(typeface)
            .setDismissMode(DismissMode.anywhere)
            .setGuideListener(object : GuideListener {
                // Dismissing this step anywhere moves the tour on to the card suits step.
                override fun onDismiss(view: View) { showCardSuitsTutorial() }
            })
            .build().show()
    }

    private fun showCardSuitsTutorial() {
        val typeface = Typeface.createFromAsset(assets, "fonts/dsc.ttf")
        val desc = SpannableString(
            HtmlUtils.fromHtml("<font color='PURPLE'>" + getString(R.string.tut_card_suits_desc) + "</p>"))
        GuideBuilder(this)
            .setTitle(getString(R.string.tut_card_suits_title))
            .setTitleTextSize(20)
            .setContentTextSize(18)
            .setContentSpan(desc)
            .setTargetView(ll_choose_card_suits)
            .setContentTypeface(typeface)
            .setTitleTypeface(typeface)
            .setDismissMode(DismissMode.anywhere)
            .setGuideListener(object : GuideListener { override fun onDismiss(view: View) { showWinnersTutorial() } })
            .build().show()
    }

    /**
     * Fourth step of the tour, reached from the winners step. It leads to the rules step.
     */
    private fun showPrizesTutorial() {
        val typeface = Typeface.createFromAsset(assets, "fonts/dsc.ttf")
        val desc = SpannableString(
            HtmlUtils.fromHtml("<font color='PURPLE'>" + getString(R.string.tut_prizes_and_ranks_desc) + "</p>"))
        GuideBuilder(this)
            .setTitle(getString(R.string.tut_prizes_and_ranks_title))
            .setTitleTextSize(20)
            .setContentTextSize(18)
            .setContentSpan(desc)
            .setTargetView(ll_prizes_and_ranks_in_menu)
            .setContentTypeface(typeface)
            .setTitleTypeface(typeface)
            .setDismissMode(DismissMode.anywhere)
            .setGuideListener(object : GuideListener { override fun onDismiss(view: View) { showRulesTutorial() } })
            .build().show()
    }

    /**
     * Third step of the tour, reached from the card suits step. It leads to the prizes step.
     */
    private fun showWinnersTutorial() {
        val typeface = Typeface.createFromAsset(assets, "fonts/dsc.ttf")
        val desc = SpannableString(
            HtmlUtils.fromHtml("<font color='PURPLE'>" + getString(R.string.tut_winners_desc) + "</p>"))
        GuideBuilder(this)
            .setTitle(getString(R.string.winners))
            .setTitleTextSize(20)
            .setContentTextSize(18)
            .setContentSpan(desc)
            .setTargetView(ll_winners_in_menu)
            .setContentTypeface(typeface)
            .setTitleTypeface(typeface)
            .setDismissMode(DismissMode.anywhere)
            .setGuideListener(object : GuideListener { override fun onDismiss(view: View) { showPrizesTutorial() } })
            .build().show()
    }

    /**
     * Last step of the tour, reached from the prizes step.
     */
    private fun showRulesTutorial() {
        val typeface = Typeface.createFromAsset(assets, "fonts/dsc.ttf")
        val desc = SpannableString(
            HtmlUtils.fromHtml("<font color='PURPLE'>" + getString(R.string.tut_rules_desc) + "</p>"))
        GuideBuilder(this)
            .setTitle(getString(R.string.rules))
            .setTitleTextSize(20)
            .setContentTextSize(18)
            .setContentSpan(desc)
            .setTargetView(ll_rules_in_menu)
            .setContentTypeface(typeface)
            .setTitleTypeface(typeface)
            .setDismissMode(DismissMode.anywhere)
            .setGuideListener(object : GuideListener {
                override fun onDismiss(view: View) {
                    // The flag is set only here, after the whole chain, and then the how-to-play
                    // dialog may follow.
                    Preferences(this@GameMenuActivity).putBoolean("isTutorialDoneNotLoggedIn", true)
                    showHowToPlayDialog()
                }
            }).build().show()
    }

    private fun showHowToPlayDialog() {
        // Shows the dialog only if the user has not marked it as known and the stored
        // how_to_play_enabled switch is on.
        if (!Preferences(this).getBoolean("user_know_how_to_play")
            && Preferences(this).getBoolean("how_to_play_enabled")
        ) {
            GameDialogs.showHowToPlayDialog(this@GameMenuActivity)
        }
    }

    /**
     * Targets the daily chances row, which observeDailyChances makes visible only for signed-in
     * users. checkTutorials reaches this only for a signed-in user.
     */
    private fun showDailyChancesTutorial() {
        val typeface = Typeface.createFromAsset(assets, "fonts/dsc.ttf")
        val desc = SpannableString(
            HtmlUtils.fromHtml("<font color='PURPLE'>" + getString(R.string.tut_daily_chances) + "</p>"))
        GuideBuilder(this)
            .setTitle(getString(R.string.tut_daily_chances_title))
            .setTitleTextSize(20)
            .setContentTextSize(18)
            .setContentSpan(desc)
            .setTargetView(ll_daily_chances_home_inside)
            .setContentTypeface(typeface)
            .setTitleTypeface(typeface)
            .setDismissMode(DismissMode.targetView)
            .setGuideListener(object : GuideListener {
                // Recording completion here keeps the step from repeating, and it also lets
                // startAnimations play the extra animation on the counter.
                override fun onDismiss(view: View) { Preferences(this@GameMenuActivity).putBoolean("isTutorialDoneLoggedIn", true) }
            }).build().show()
    }

    private fun initProfileAndMessaging() {
        val auth = FirebaseAuth.getInstance()
        // Signed-in users get their photo and name and subscribe to two topics: the shared "taash"
        // topic and one named by their own uid. Signed-out users see the default image and a
        // sign-in label.
        if (auth.currentUser != null) {
            loadProfileUI()
            FirebaseMessaging.getInstance().subscribeToTopic("taash")
            FirebaseMessaging.getInstance().subscribeToTopic(
                FirebaseAuth.getInstance().currentUser!!.uid
            )
        } else {
            iv_profile_pic.setImageResource(R.drawable.user)
            tv_user_name.setText(getString(R.string.sign_in))
        }
        // A new menu has just loaded the profile, so a refresh requested before it is done.
        profileRefreshPending = false
    }

    private fun loadProfileUI() {
        // photoUrl may be null. The user drawable serves as both placeholder and error image, so
        // the view always ends with an image.
        Picasso.with(this@GameMenuActivity)
            .load(
                FirebaseAuth.getInstance().currentUser!!
                    .photoUrl
            )
            .error(R.drawable.user).placeholder(R.drawable.user).into(iv_profile_pic)
        tv_user_name
            .setText(
                TextFormatter.toTitleCase(
                    FirebaseAuth.getInstance().currentUser!!
                        .displayName!!
                )
            )
    }

    private fun initTimerAndChances() {
        // At most one dialog appears per call, and chances_updated wins over points_reset. Each
        // flag is cleared after its dialog is shown, so it shows once. Because this also runs on
        // every app_data snapshot, a flag raised since the last call is shown then.
        if (Preferences(this).getBoolean("chances_updated")) {
            GameDialogs.showChancesUpdatedDialog(this@GameMenuActivity)
            SoundManager.playSound(this, 5)
            Preferences(this).putBoolean("chances_updated", false)
        } else if (Preferences(this).getBoolean("points_reset")) {
            GameDialogs.showPointsResetDialog(this@GameMenuActivity)
            SoundManager.playSound(this, 5)
            Preferences(this).putBoolean("points_reset", false)
        }

        // Start timer updater, after stopping the one an earlier call started
        if (this::timerHandler.isInitialized && this::updater.isInitialized) timerHandler.removeCallbacks(updater)
        timerHandler = Handler()
        // Refreshes the label, then reposts itself 1000 ms later, so the countdown updates once a
        // second until the callbacks are removed.
        updater = Runnable {
            updateTimerLabel()
            timerHandler.postDelayed(updater, 1000)
        }
        // initTimerAndChances runs from onCreate and again on every app_data snapshot. Each run
        // stops the previous pair first, so only one updater ticks; onDestroy stops the last one.
        timerHandler.post(updater)
        loadMessages()
    }

    /* ----------------- TIME AND MESSAGE ----------------- */
    private fun updateTimerLabel() {
        // The countdown is visible only while is_contest_live is true and the current time is
        // before contest_end_time. Example: with an end time 90000 ms ahead, formatDuration
        // receives 90000. A second later it receives about 89000. An end time in the past, or a
        // contest that is not live, hides the label.
        if (Preferences(this).getBoolean("is_contest_live")) {
            val endTime = Preferences(this).getLong("contest_end_time")
            if (Date().time < endTime) {
                time.setVisibility(View.VISIBLE)
                time.setSecondaryText(
                    DurationFormatter.formatDuration(endTime - Date().time)
                )
            } else {
                if (this::timerHandler.isInitialized && this::updater.isInitialized) {
                    timerHandler.removeCallbacks(updater)
                }
                time.setVisibility(View.INVISIBLE)
            }
        } else {
            if (this::timerHandler.isInitialized && this::updater.isInitialized) {
                timerHandler.removeCallbacks(updater)
            }
            time.setVisibility(View.INVISIBLE)
        }
    }

    private fun applyTheme() {
        // Rebuilds the background and recolors the views from the stored "color". Color.parseColor
        // throws IllegalArgumentException on an unparseable string, so that preference must always
        // hold a valid color.
        ll_game_menu.background = BackgroundDrawable.createBackground(this)
        // Window.statusBarColor exists only from Lollipop onward, so older devices keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ColorUtils.scaleColor(
                Color.parseColor(
                    Preferences(this).getString("color")
                ), 0.9f
            )
        }
        tv_play.setTextColor(Color.parseColor(Preferences(this).getString("color")))
        // The MULTIPLY mode combines the theme color with each icon's pixels rather than replacing
        // them.
        iv_winners.setColorFilter(
            Color.parseColor(
                Preferences(this).getString("color")
            ), PorterDuff.Mode.MULTIPLY
        )
        iv_prizes.setColorFilter(
            Color.parseColor(
                Preferences(this).getString("color")
            ), PorterDuff.Mode.MULTIPLY
        )
        iv_help.setColorFilter(
            Color.parseColor(
                Preferences(this).getString("color")
            ), PorterDuff.Mode.MULTIPLY
        )
    }

    private fun loadMessages() {
        // Only the exact value "en" selects msgs_en, and any other language value falls through to
        // msgs_hi. The stored string holds several messages separated by "@". Example: "A@B"
        // becomes two messages. Each one is parsed as HTML and reduced to plain text with
        // toString, so markup styling is dropped before the texts go to tv_msgs.
        if (TextUtils.equals(
                Preferences(this).getString("language"), "en"
            )
        ) {
            val msgs = Preferences(this).getString("msgs_en").split("@")
                .toTypedArray()
            for (i in msgs.indices) {
                msgs[i] = HtmlUtils.fromHtml(msgs[i]).toString()
            }
            tv_msgs.setTexts(msgs)
        } else {
            val msgs = Preferences(this).getString("msgs_hi").split("@")
                .toTypedArray()
            for (i in msgs.indices) {
                msgs[i] = HtmlUtils.fromHtml(msgs[i]).toString()
            }
            tv_msgs.setTexts(msgs)
        }
    }

    /* ----------------- LOCALIZATION ----------------- */
    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context through the localization delegate before the activity uses it, so
        // resource lookups such as getString go through the context the delegate returns.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase))
    }

    private fun startAnimations() {

        // The swing on the play card repeats indefinitely. The countdown slides in once.
        YoYo.with(Techniques.Swing)
            .duration(1500)
            .delay(400)
            .repeat(YoYo.INFINITE)
            .playOn(cv_play)

        YoYo.with(Techniques.SlideInRight)
            .duration(1000)
            .delay(0)
            .playOn(time)

        // The extra animation on the counter plays only after the logged-in tutorial is done and
        // only for a signed-in user, so it never overlaps that guide.
        if (Preferences(this).getBoolean("isTutorialDoneLoggedIn")) {
            val auth = FirebaseAuth.getInstance()
            if (auth.currentUser != null) {
                YoYo.with(Techniques.Tada)
                    .duration(1500)
                    .delay(500)
                    .repeat(1)
                    .playOn(ll_daily_chances_home_inside)
            }

        }
    }

    private fun scheduleTimerStart() {
        // Posts startAnimations 100 ms later on a new Handler. It runs from onCreate and from
        // every onResume.
        Handler().postDelayed({ startAnimations() }, 100)
    }

    /* ----------------- LIFECYCLE ----------------- */
    override fun onResume() {
        super.onResume()

        // Forwards resume to the ad, then reloads sounds and restarts the menu animations.
        mRewardedVideoAd.resume(this)
        SoundManager.loadSounds(this)
        scheduleTimerStart()

        // Registers the listeners again, because onStop removed them. Firestore updates therefore
        // reach the menu only between a resume and the next stop.
        observeAppData()
        observeDailyChances()
        loadMessages()
        // A profile refresh requested from elsewhere runs here once, on the next resume, and the
        // flag is cleared afterwards.
        if (profileRefreshPending) {
            loadProfileUI()
            profileRefreshPending = false
        }
        // A game start requested through setPendingCheck runs here on the next resume, through the
        // same checks as a tap on Play, and is cleared afterwards.
        if (pendingCheck) {
            startGameFlow()
            pendingCheck = false
        }
    }

    override fun onStop() {
        super.onStop()
        // Exceptions during removal are ignored, so stopping the activity always completes.
        try {
            if (this::userDataListener.isInitialized) userDataListener.remove()
            if (this::appDataListener.isInitialized) appDataListener.remove()
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        mRewardedVideoAd.pause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        mRewardedVideoAd.destroy(this)
        // Stops the last updater so it no longer posts ticks after the activity is gone.
        if (this::timerHandler.isInitialized && this::updater.isInitialized) timerHandler.removeCallbacks(updater)
    }

    private fun updateSoundIcon() {
        // Mirrors the stored soundOn value. It is called from onCreate and after every toggle.
        if (Preferences(this).getBoolean("soundOn")) {
            iv_sound.setImageResource(R.drawable.sound_on)
        } else {
            iv_sound.setImageResource(R.drawable.sound_off)
        }
    }

    private fun showRewardAd() {
        // Acts only when a reward has been requested. If the ad is loaded, the flag is cleared and
        // the ad shows at once. Otherwise the progress dialog stays up, and
        // onRewardedVideoAdLoaded calls this again when loading finishes. Clearing the flag before
        // showing means the ad is shown once per request.
        if (rewardPending) {
            progress.show()
            if (mRewardedVideoAd.isLoaded) {
                rewardPending = false
                progress.dismiss()
                mRewardedVideoAd.show()
            }
        }
    }

    /* ----------------- ADs CODE ----------------- */
    override fun onRewardedVideoAdClosed() {
        // Starts loading the next ad as soon as this one closes.
        loadRewardAd()
    }

    override fun onRewardedVideoAdOpened() {}

    override fun onRewardedVideoStarted() {}

    override fun onRewardedVideoAdLoaded() {
        // Also fires for the preload started in initAds. In that case showRewardAd does nothing
        // unless a reward was requested.
        showRewardAd()
    }

    override fun onRewarded(rewardItem: RewardItem) {
        // Runs when the ad reports a reward, and the claim is delegated to GameResultHelper.
        GameResultHelper.claimVideoReward(this)
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        // The progress dialog is always dismissed. The error toast appears and the request is
        // cleared only if a user was waiting for the ad.
        progress.dismiss()
        if (rewardPending) {
            Toaster.showShortToast(this, getString(R.string.went_wrong) + "\nCode- 113", 3)
            rewardPending = false
        }
    }

    override fun onRewardedVideoAdLeftApplication() {}
    override fun onRewardedVideoCompleted() {}

    /**
     * Static flags shared by every instance for the life of the process. The setters are the only
     * way to change them from outside the class. Each flag is consumed and cleared here:
     * firstLaunchPending and rewardPending on the play and ad paths, and pendingCheck and
     * profileRefreshPending in onResume. profileRefreshPending is also cleared in
     * initProfileAndMessaging.
     */
    companion object {
        private var firstLaunchPending = false
        private var pendingCheck = false
        private var rewardPending = false
        private var profileRefreshPending = false

        fun setPendingCheck(value: Boolean) {
            pendingCheck = value
        }

        fun setProfileRefresh(value: Boolean) {
            profileRefreshPending = value
        }

        fun setFirstLaunch(value: Boolean) {
            firstLaunchPending = value
        }

        /**
         * Must be set to true before showRewardAd will show a progress dialog or an ad.
         */
        fun setRewardPending(value: Boolean) {
            rewardPending = value
        }
    }
}
