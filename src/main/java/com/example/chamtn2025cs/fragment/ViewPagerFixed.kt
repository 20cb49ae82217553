package com.example.chamtn2025cs.fragment

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The pager of fragment_pager. A zoomable page can hand ViewPager a multi-touch event whose
 * pointer index is out of range; ViewPager then throws, so such an event is dropped instead.
 */
class ViewPagerFixed @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // Only this event is dropped; the following events reach the pager as usual.
            false
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // Not intercepting leaves the event with the child page.
            false
        }
    }
}
