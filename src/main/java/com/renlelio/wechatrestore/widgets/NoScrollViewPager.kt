/*
 * A ViewPager that ignores touch swipes and switches pages without animation, so only code changes
 * the page.
 */
package com.renlelio.wechatrestore.widgets

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class NoScrollViewPager : ViewPager{
    constructor(context: Context) : super(context) {}

    constructor(context:Context, attrs:AttributeSet) : super(context, attrs) {}

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item, false)
    }

    /**
     * Returning false from both touch methods lets events reach the children and the parents
     * instead of paging.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

}
