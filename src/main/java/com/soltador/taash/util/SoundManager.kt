/*
 * Loads the game's sound effects into one shared SoundPool and plays them by a numeric type code,
 * choosing randomly among the win and loss variants. loadSounds must run before playSound, because
 * the pool is lateinit. Playback happens only when the "soundOn" preference is true.
 */
package com.soltador.taash.util

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build

import com.soltador.taash.R

import java.util.Random

object SoundManager {
    private lateinit var soundPool: SoundPool

    /**
     * Each id holds the sample id returned by load, and stays 0 until loadSounds runs.
     */
    private var clickId = 0
    private var wonSoundOneId = 0
    private var wonSoundTwoId = 0
    private var wonSoundThreeId = 0
    private var wonSoundFourId = 0
    private var cardSoundId = 0
    private var cardSelectId = 0

    private var loseSoundOneId = 0
    private var loseSoundTwoId = 0
    private var dailyChancesId = 0

    fun loadSounds(context: Context) {
        // From Lollipop the builder is used, on older versions the constructor with the music
        // stream; both allow up to ten sounds at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = SoundPool.Builder().setMaxStreams(10).build()
        } else {
            soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 1)
        }

        // Loading is asynchronous, so a play issued right after loadSounds may be silent until its
        // sample is ready.
        clickId = soundPool.load(context, R.raw.click, 1)
        cardSoundId = soundPool.load(context, R.raw.card_s_o, 2)
        cardSelectId = soundPool.load(context, R.raw.card_select, 3)
        loseSoundOneId = soundPool.load(context, R.raw.lose_sound_one, 4)
        loseSoundTwoId = soundPool.load(context, R.raw.lose_sound_two, 4)
        wonSoundOneId = soundPool.load(context, R.raw.won_sound_one, 5)
        wonSoundTwoId = soundPool.load(context, R.raw.won_sound_two, 5)
        wonSoundThreeId = soundPool.load(context, R.raw.won_sound_three, 5)
        wonSoundFourId = soundPool.load(context, R.raw.won_sound_four, 5)
        dailyChancesId = soundPool.load(context, R.raw.got_daily_chances, 1)
    }

    fun playSound(context: Context, soundType: Int) {
        if (Preferences(context).getBoolean("soundOn")) {
            // 0 click, 1 won, 2 lose, 3 card select, 4 card_s_o, 5 daily chances
            when (soundType) {
                // Codes outside 0 to 5 match no branch and play nothing.
                0 -> {
                    // Full left and right volume, priority 1, no loop, normal rate.
                    soundPool.play(clickId, 1f, 1f, 1, 0, 1f)
                }
                1  -> {
                    val wonSoundList = arrayOf(wonSoundOneId, wonSoundTwoId, wonSoundThreeId, wonSoundFourId)
                    // Each win sample has equal chance; for example, nextInt(4) returning 2 plays
                    // wonSoundThreeId.
                    soundPool.play(wonSoundList[Random().nextInt(wonSoundList.count())], 1f, 1f, 1, 0, 1f)
                }
                2 -> {
                    val loseSound = arrayOf(loseSoundOneId, loseSoundTwoId)
                    soundPool.play(loseSound[Random().nextInt(loseSound.count())], 1f, 1f, 1, 0, 1f)
                }
                3 -> {
                    soundPool.play(cardSelectId, 1f, 1f, 1, 0, 1f)
                }
                4 -> {
                    soundPool.play(cardSoundId, 1f, 1f, 1, 0, 1f)
                }
                5 -> {
                    soundPool.play(dailyChancesId, 1f, 1f, 1, 0, 1f)
                }
            }
        }
    }
}
