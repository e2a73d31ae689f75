package com.soltador.taash.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.soltador.taash.model.WinnersPojo
import com.soltador.taash.winners.TopThreeWinnersFragment

/**
 * Always exposes exactly three pages, so subList must hold at least three items or getItem throws
 * IndexOutOfBoundsException.
 */
class TabsPagerAdapter(fm: FragmentManager, private val subList: List<WinnersPojo>) :
    FragmentPagerAdapter(fm) {

    override fun getItem(i: Int): Fragment {
        return when (i) {
            0 -> TopThreeWinnersFragment.newInstance(subList[0])
            1 -> TopThreeWinnersFragment.newInstance(subList[1])
            2 -> TopThreeWinnersFragment.newInstance(subList[2])
            else -> TopThreeWinnersFragment.newInstance(subList[0])
        }
    }

    override fun getCount(): Int {
        return 3
    }

}
