/*
 * Hosts a ViewPager of sheet images over a list of Score records passed in the arguments, with
 * delete and share actions for the page on screen. The companion field currentPosition is shared
 * by every instance. It is read to open on the last selected page and to pick the page whose
 * ImageView becomes the shared element. Deleting removes the record from two databases and the
 * stored file, then refreshes the adapter. Sharing sends the student's PNG through a FileProvider.
 */
package com.example.chamtn2025cs.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ShareCompat
import androidx.core.app.SharedElementCallback
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.example.chamtn2025cs.R
import com.example.chamtn2025cs.adapter.ImagePagerAdapter
import com.example.chamtn2025cs.database.ReportDB2025
import com.example.chamtn2025cs.database.ScoreDB2025
import com.example.chamtn2025cs.model.Score
import com.example.chamtn2025cs.utils.GradeUtils

class ImagePagerFragment : Fragment() {
    private val gradeUtils: GradeUtils = GradeUtils
    private lateinit var viewPager: ViewPager
    /**
     * The list the adapter was built from; delete removes items from it before notifying the
     * adapter.
     */
    private lateinit var answer: ArrayList<Score>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewPager = inflater.inflate(
            R.layout.fragment_pager,
            container, false
        ) as ViewPager

        val arguments = requireArguments()
        // Unchecked cast: the arguments must hold an ArrayList<Score> under FILE_NAME, as
        // newInstance puts it.
        answer = arguments.getSerializable(FILE_NAME) as ArrayList<Score>
        val pagerAdapter = ImagePagerAdapter(this, answer)
        viewPager.setAdapter(pagerAdapter)
        // Because currentPosition outlives each instance, a new pager opens on the page last
        // selected in any earlier one.
        viewPager.setCurrentItem(currentPosition)
        viewPager.addOnPageChangeListener(object :
            ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Kept current so the shared element callback maps the page actually on screen.
                currentPosition = position
            }
        })
        prepareSharedElementTransition()
        // Postponed only on first creation, so the transition waits until a page has set its
        // image and calls startPostponedEnterTransition. After recreation the pager shows at once.
        if (savedInstanceState == null) {
            postponeEnterTransition()
        }
        setHasOptionsMenu(true)
        return viewPager
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete -> {
                try {
                    // Any Throwable from these steps ends the delete at that point without a
                    // message; steps already done stay done, e.g. if the report delete throws, the
                    // score row is already gone but the item stays in the list.
                    val currentItem = viewPager.currentItem
                    val fileSelect = answer[currentItem]
                    // The record's name keys both database deletes, while nameStudent keys the
                    // file removal.
                    ScoreDB2025.getInstance(requireActivity()).deleteFile(fileSelect.name!!)
                    ReportDB2025.getInstance(requireActivity()).deleteFile(fileSelect.name!!)
                    gradeUtils.delete(requireContext(),fileSelect.nameStudent!!)
                    answer.remove(fileSelect)
                    val pagerAdapter = viewPager.adapter as ImagePagerAdapter
                    pagerAdapter.notifyDataSetChanged()
                } catch (ignored: Throwable) {
                }
            }

            R.id.share -> {
                val currentItem = viewPager.currentItem
                val fileSelect = answer.getOrNull(currentItem)
                val file = fileSelect?.let { gradeUtils.getFilePNG(requireContext(), it.nameStudent!!) }
                // Sharing does nothing when every sheet was deleted or no PNG exists for the student.
                if (file != null) {
                    val intentBuilder = ShareCompat.IntentBuilder.from(requireActivity())
                    // The authority string must equal the one the FileProvider is registered
                    // under, or getUriForFile throws IllegalArgumentException.
                    intentBuilder.addStream(
                        FileProvider.getUriForFile(
                            requireActivity(),
                            "com.chamthi.chamtn2025cs.provider",
                            file
                        )
                    )
                    intentBuilder.setType("image/*")
                    // Lets the app chosen in the chooser read the content URI without its own
                    // storage permission.
                    intentBuilder.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(Intent.createChooser(intentBuilder.getIntent(), "Share File"))
                }
            }
        }
        // Fragment's default returns false, so delete and share are not reported as consumed here.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.context, menu)
        // The shared context menu also has all and copy items; they are hidden because only delete
        // and share are handled.
        menu.findItem(R.id.all).isVisible = false
        menu.findItem(R.id.copy).isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Sets the callback that runs when the enter transition maps names to views.
     */
    private fun prepareSharedElementTransition() {
        setEnterSharedElementCallback(
            object : SharedElementCallback() {
                override fun onMapSharedElements(
                    names: MutableList<String>?,
                    sharedElements: MutableMap<String, View>?
                ) {
                    val currentFragment =
                        viewPager.adapter!!.instantiateItem(viewPager, currentPosition) as Fragment
                    // If that page has no view yet, nothing is added and the default mapping
                    // stays.
                    val view = currentFragment.view ?: return

                    // Map the first shared element name to the child ImageView.
                    sharedElements!!.put(names!!.get(0), view.findViewById(R.id.image))
                }
            })
    }

    companion object {
        private const val FILE_NAME: String = "fileName"
        /**
         * Shared by every instance for the life of the process, so it is not tied to one pager's
         * saved state.
         */
        var currentPosition: Int = 0

        /**
         * Passes the list as a Serializable argument, which onCreateView casts back to
         * ArrayList<Score>.
         */
        fun newInstance(answer: ArrayList<Score>): ImagePagerFragment {
            val fragment = ImagePagerFragment()
            val args = Bundle()
            args.putSerializable(FILE_NAME, answer)
            fragment.setArguments(args)
            return fragment
        }
    }
}
