/*
 * Serves one ImageFragment page per Score in answer, built on demand through the child fragment
 * manager of the hosting fragment.
 */
package com.example.chamtn2025cs.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.example.chamtn2025cs.fragment.ImageFragment
import com.example.chamtn2025cs.model.Score

class ImagePagerAdapter(fragment: Fragment, private val answer: ArrayList<Score>) :
    FragmentStatePagerAdapter(
        fragment.childFragmentManager
    ) {
    override fun getCount(): Int {
        return answer.size
    }

    override fun getItem(position: Int): Fragment {
        return ImageFragment.newInstance(answer[position])
    }

    /**
     * POSITION_NONE makes the pager drop and rebuild every page after notifyDataSetChanged.
     */
    override fun getItemPosition(any: Any): Int {
        return POSITION_NONE
    }
}
