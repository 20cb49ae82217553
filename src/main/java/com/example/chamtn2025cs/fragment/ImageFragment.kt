/*
 * Shows one student's sheet image as a single page of the image pager. newInstance stores the
 * Score's nameStudent in the arguments. onCreateView reads it back, uses it as the ImageView's
 * transition name so the parent's shared element mapping can match it, and loads the thumbnail
 * through GradeUtils. It then lets the parent pager start its postponed enter transition.
 */
package com.example.chamtn2025cs.fragment

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.example.chamtn2025cs.databinding.FragmentImageBinding
import com.example.chamtn2025cs.model.Score
import com.example.chamtn2025cs.utils.GradeUtils

class ImageFragment : Fragment() {
    private val gradeUtils: GradeUtils = GradeUtils
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val binding = FragmentImageBinding.inflate(inflater, container, false)

        val arguments = requireArguments()
        val nameStudent = arguments.getString(KEY_IMAGE_RES)
        // View.transitionName exists only from API 21, so older devices skip it and get no shared
        // element name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.image.transitionName = nameStudent
        }

        if (nameStudent != null) {
            // When the name is null or no thumbnail is returned, the ImageView keeps whatever the
            // layout gives it.
            val thumbnail: Bitmap? = gradeUtils.getThumbnail(requireContext(),nameStudent)
            if (thumbnail != null) {
                binding.image.setImageBitmap(thumbnail)
            }
        }
        // The image is in place, so the pager's postponed enter transition may run.
        parentFragment?.startPostponedEnterTransition()

        return binding.root
    }

    companion object {
        /**
         * Holds the student name string, written by newInstance and read in onCreateView.
         */
        private const val KEY_IMAGE_RES = "position"

        fun newInstance(drawableRes: Score): ImageFragment {
            val result = ImageFragment()
            val args = Bundle()
            args.putString(KEY_IMAGE_RES, drawableRes.nameStudent)
            result.arguments = args
            return result
        }
    }
}
