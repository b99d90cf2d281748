/*
 * Serves a fixed list of fragments to a view pager, with titles matched by position. The titles
 * list needs at least as many entries as the fragments list, or getPageTitle throws.
 */
package com.renlebex.hd501.ui

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class FragmentAdapter(fm: FragmentManager, mFragments: List<Fragment>, mTitles: List<String>) : FragmentStatePagerAdapter(fm) {

    private val mFragments: List<Fragment> = mFragments
    private val mTitles: List<String> = mTitles

    override fun getItem(position: Int): Fragment {

        return mFragments[position]
    }

    override fun getCount(): Int {
        return mFragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {

        return mTitles[position]
    }
}
