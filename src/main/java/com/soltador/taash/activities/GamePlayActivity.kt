package com.soltador.taash.activities

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.firebase.auth.FirebaseAuth
import com.jackpocket.scratchoff.ScratchoffController
import com.soltador.taash.R
import com.soltador.taash.adapters.DeckAdapter
import com.soltador.taash.dialogs.GameDialogs
import com.soltador.taash.dialogs.GameResultHelper
import com.soltador.taash.model.DeckCardPojo
import com.soltador.taash.util.BackgroundDrawable
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs

import java.util.Random

/**
 * The game: one round per screen. "cards_number" cards of the chosen suit ("cardSuitsType") are
 * dealt and one of them is named as the card to find. They are shown face up, then face down and
 * shuffled "animations_on_cards" times, and the player taps one. All cards turn face up with the
 * tapped one highlighted; the right card is a win, any other a loss. GameResultHelper shows the
 * result, updates the server and then calls onGameReady, which returns to the menu.
 */
class GamePlayActivity : AppCompatActivity(), RewardedVideoAdListener {
    /**
     * Ties the chosen language to this screen's context; attachBaseContext passes it to the base
     * context.
     */
    private val localizationDelegate = LocalizationActivityDelegate(this)
    /**
     * Every delayed step of the round goes through this one handler, so onDestroy can drop them
     * all with one call.
     */
    private val handler = Handler()
    private lateinit var mRewardedVideoAd: RewardedVideoAd

    // Ads
    private val adUnitId = "ca-app-pub-0000000000000000/0000000000"

    private lateinit var rvCards: RecyclerView
    private lateinit var tvFindCard: AppCompatTextView
    private lateinit var laConfetti: LottieAnimationView
    private lateinit var laLoading: LottieAnimationView
    private lateinit var cvMsg: CardView
    private lateinit var tvMsg: AppCompatTextView

    // The dealt cards in their current order; every DeckAdapter of the round shows this list.
    private val dealt = ArrayList<DeckCardPojo>()

    /** The dealt cards in the order shown (position = adapter position). */
    val cards: List<DeckCardPojo>
        get() = dealt

    /** The card the player has to find in this round (named in tv_find_card). */
    var cardToFind: DeckCardPojo? = null
        private set

    /** True only while the shuffled face-down cards wait for the player's one pick. */
    var canPick = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.game_play)
        rvCards = findViewById(R.id.rv_cards)
        tvFindCard = findViewById(R.id.tv_find_card)
        laConfetti = findViewById(R.id.la_confetti)
        laLoading = findViewById(R.id.la_loading)
        cvMsg = findViewById(R.id.cv_msg)
        tvMsg = findViewById(R.id.tv_msg)

        // applyTheme looks up rl_game_play, so it must run after setContentView.
        applyTheme()
        SoundManager.loadSounds(this)
        // initAds must run in onCreate: onResume, onPause and onDestroy use the lateinit
        // mRewardedVideoAd and would throw if it were unset.
        initAds()

        findViewById<AppCompatImageView>(R.id.iv_back).setBackgroundResource(
            ThemeAttrs.getSelectableBackgroundRes(this)
        )
        findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener {
            SoundManager.playSound(this, 0)
            onBackPressed()
        }
        // Three columns: 3 cards fill one row, and 4 to 6 cards take two rows.
        rvCards.layoutManager = GridLayoutManager(this, 3)

        // A signed-in player with scratch cards left scratches one first; the dialog starts the
        // round when it closes.
        if (FirebaseAuth.getInstance().currentUser != null &&
            Preferences(this).getInt("scratch_cards_left") > 0
        ) {
            GameDialogs.showScratchCardDialog(this, ScratchoffController(this), ::startGame)
        } else {
            startGame()
        }
    }

    /* ----------------- ROUND ----------------- */
    private fun startGame() {
        // A round always starts locked; only the last shuffle step opens it.
        canPick = false
        // Any value outside 3..6 falls back to 6, including 0 when the key is unset. For example,
        // 8 gives 6.
        val cardsNumber = Preferences(this).getInt("cards_number").let { if (it in 3..6) it else 6 }
        val names = resources.getStringArray(R.array.card_names)
        // The list is reused, not replaced, because every DeckAdapter of the round holds this same
        // list.
        dealt.clear()
        // Ids 1 to 15 are the cards DeckAdapter can show (ace to king, joker, blank).
        for (id in (1..15).shuffled().take(cardsNumber)) {
            dealt.add(DeckCardPojo(names[id - 1], id))
        }
        // dealt is never empty here, because cardsNumber is at least 3.
        val target = dealt[Random().nextInt(dealt.size)]
        cardToFind = target
        tvFindCard.text = getString(R.string.find_the_card, target.name)

        // Faces first (the adapter flips each card from its back to its face), then backs.
        showCards(false, NO_HIGHLIGHT)
        // The faces stay up for FACE_UP_TIME (2.5 s) before the backs and the shuffles.
        handler.postDelayed({
            showCards(true, NO_HIGHLIGHT)
            // "face down and shuffled": at least one shuffle even when the setting is 0 or unset.
            shuffleCards(Preferences(this).getInt("animations_on_cards").coerceAtLeast(1))
        }, FACE_UP_TIME)
    }

    /**
     * Each step is posted SHUFFLE_TIME after the last. With left = 3, picking opens after three
     * shuffles, about 1.5 s later.
     */
    private fun shuffleCards(left: Int) {
        if (left <= 0) {
            canPick = true
            return
        }
        // The shuffle is in place: the adapter shows the same list, so notifyDataSetChanged is
        // enough, and tapped positions follow the new order.
        dealt.shuffle()
        rvCards.adapter?.notifyDataSetChanged()
        SoundManager.playSound(this, 4)
        YoYo.with(Techniques.Shake).duration(SHUFFLE_TIME).playOn(rvCards)
        handler.postDelayed({ shuffleCards(left - 1) }, SHUFFLE_TIME)
    }

    /** faceUp is DeckAdapter's flag: true shows the backs and reports taps, false shows the faces. */
    private fun showCards(faceUp: Boolean, highlightPosition: Int) {
        // A new adapter each time resets every card's flip state and highlight.
        rvCards.adapter = DeckAdapter(
            dealt, this, Preferences(this).getString("cardSuitsType"),
            faceUp, ::onCardClick, highlightPosition
        )
    }

    private fun onCardClick(cardId: Int, position: Int) {
        // Ignores taps while the cards are shown or shuffled, and every tap after the first pick.
        if (!canPick) return
        // Cleared before the delayed reveal, so a quick second tap cannot start a second result.
        canPick = false
        SoundManager.playSound(this, 3)
        showCards(false, position)
        // Ids are unique in the round, so only the target's position wins. A null cardToFind
        // always counts as a loss.
        val won = cardId == cardToFind?.id
        // REVEAL_TIME (1.5 s) keeps all faces visible before the result appears.
        handler.postDelayed({ showResult(won) }, REVEAL_TIME)
    }

    private fun showResult(won: Boolean) {
        if (won) {
            GameResultHelper.showWinResult(
                this, laConfetti, ::onGameReady, cvMsg, tvMsg, laLoading, ::onShowAds
            )
        } else {
            GameResultHelper.showLoseResult(this, ::onGameReady, cvMsg, tvMsg, laLoading, ::onShowAds)
        }
    }

    /** Ends the round: back to the menu, which checks the chances again before the next game. */
    private fun onGameReady() {
        // A player who already left the screen is not sent back a second time.
        if (isFinishing) return
        // Set before finish so the menu sees the flag on its next resume.
        GameMenuActivity.setPendingCheck(true)
        finish()
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }

    /* ----------------- ADS ----------------- */
    private fun initAds() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd.setRewardedVideoAdListener(this)
        loadRewardAd()
    }

    private fun loadRewardAd() {
        mRewardedVideoAd.loadAd(adUnitId, AdRequest.Builder().build())
    }

    /** Counts finished games; an ad is shown once "ad_after_games" games have passed since the last. */
    private fun onShowAds() {
        // For example, with ad_after_games 8 and 7 stored, this game makes 8: the ad shows and the
        // count resets to 0. If the ad is not loaded, the count keeps growing and the ad shows at
        // the first finished game once it is. A value of 0 or unset never shows an ad.
        val games = Preferences(this).getInt("games_since_ad") + 1
        val adAfterGames = Preferences(this).getInt("ad_after_games")
        if (adAfterGames > 0 && games >= adAfterGames && mRewardedVideoAd.isLoaded) {
            Preferences(this).putInt("games_since_ad", 0)
            mRewardedVideoAd.show()
        } else {
            Preferences(this).putInt("games_since_ad", games)
        }
    }

    override fun onRewardedVideoAdClosed() {
        // Loads the next ad as soon as one closes, so a later show finds it loaded.
        loadRewardAd()
    }

    // The game's ad grants nothing; chances for a video are the menu's reward flow.
    override fun onRewarded(rewardItem: RewardItem) {}
    override fun onRewardedVideoAdLoaded() {}
    override fun onRewardedVideoAdOpened() {}
    override fun onRewardedVideoStarted() {}
    override fun onRewardedVideoAdLeftApplication() {}
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {}
    override fun onRewardedVideoCompleted() {}

    /* ----------------- THEME AND LIFECYCLE ----------------- */
    private fun applyTheme() {
        findViewById<RelativeLayout>(R.id.rl_game_play).background =
            BackgroundDrawable.createBackground(this)
        // window.statusBarColor exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Color.parseColor throws on a malformed string, so "color" must hold a value like
            // "#204560".
            window.statusBarColor = ColorUtils.scaleColor(
                Color.parseColor(Preferences(this).getString("color")), 0.9f
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }

    override fun onResume() {
        super.onResume()
        mRewardedVideoAd.resume(this)
    }

    override fun onPause() {
        super.onPause()
        mRewardedVideoAd.pause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending shuffle, reveal and result steps, so none of them runs on a destroyed
        // screen.
        handler.removeCallbacksAndMessages(null)
        mRewardedVideoAd.destroy(this)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase))
    }

    companion object {
        private const val NO_HIGHLIGHT = 16 // DeckAdapter marks no card for 16
        /**
         * Times are in milliseconds.
         */
        private const val FACE_UP_TIME = 2500L
        private const val SHUFFLE_TIME = 500L
        private const val REVEAL_TIME = 1500L
    }
}
