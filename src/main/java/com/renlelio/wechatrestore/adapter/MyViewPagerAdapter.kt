/*
 * Supplies a ViewPager with fragments from a list that setFragmentList replaces wholesale; getItem
 * indexes that list directly and getCount reports its size, so an empty list shows no pages.
 */
package com.renlelio.wechatrestore.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class MyViewPagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager) {
    private var fragments: List<Fragment> = ArrayList()

    fun setFragmentList(list: List<Fragment>) {
        fragments = list
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
