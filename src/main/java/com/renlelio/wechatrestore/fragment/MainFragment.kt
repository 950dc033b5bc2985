package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.MyViewPagerAdapter
import kotlinx.android.synthetic.main.fragment_main.*

/**
 * The start screen: Home and My pages switched by two bottom tabs.
 */
class MainFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = MyViewPagerAdapter(childFragmentManager)
        adapter.setFragmentList(listOf(HomeFragment.newInstance("", ""), MyFragment.newInstance("", "")))
        mViewPager.adapter = adapter
        mTabGroup.setOnCheckedChangeListener { _, checkedId ->
            mViewPager.currentItem = if (checkedId == R.id.mMyTab) 1 else 0
        }
    }
}
