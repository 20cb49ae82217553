package com.example.chamtn2025cs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.chamtn2025cs.fragment.ImagePagerFragment
import com.example.chamtn2025cs.model.Score

/**
 * The full view of the reviewed sheets: hosts ImagePagerFragment, which opens on the page that
 * ImagePagerFragment.currentPosition holds.
 */
class ReviewFullActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_full)
        // After a recreation the fragment manager restores the pager itself.
        if (savedInstanceState == null) {
            @Suppress("UNCHECKED_CAST")
            val scores = intent.getSerializableExtra(SCORES) as ArrayList<Score>
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ImagePagerFragment.newInstance(scores))
                .commit()
        }
    }

    companion object {
        private const val SCORES = "scores"

        /**
         * Builds the intent with the same SCORES key that onCreate reads.
         */
        fun newInstance(context: Context, scores: ArrayList<Score>): Intent {
            return Intent(context, ReviewFullActivity::class.java).putExtra(SCORES, scores)
        }
    }
}
