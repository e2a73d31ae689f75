/*
 * Backs a FragmentPagerAdapter with one TopThreeWinnersFragment per winner, where the page index
 * equals the list index.
 */
package com.soltador.taash.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.soltador.taash.model.WinnersPojo
import com.soltador.taash.winners.TopThreeWinnersFragment

/**
 * Exposes one page for each item of subList, which holds at most the top three.
 */
class TabsPagerAdapter(fm: FragmentManager, private val subList: List<WinnersPojo>) :
    FragmentPagerAdapter(fm) {

    /**
     * Positions 0–2 map to the same list slot, and any other position falls back to slot 0; the
     * pager only asks for positions below getCount.
     */
    override fun getItem(i: Int): Fragment {
        return when (i) {
            0 -> TopThreeWinnersFragment.newInstance(subList[0])
            1 -> TopThreeWinnersFragment.newInstance(subList[1])
            2 -> TopThreeWinnersFragment.newInstance(subList[2])
            else -> TopThreeWinnersFragment.newInstance(subList[0])
        }
    }

    override fun getCount(): Int {
        return subList.size
    }

}
