/*
 * Lists the scores of one quiz, one row per Score. Each row shows the student either as a text
 * name looked up from the quiz's classroom or as a cropped image of the name area on the answer
 * sheet. The caller must assign keyCodes before any row is bound, and should set hasStdCode and
 * the view mode beforehand too. updateScores replaces the whole list and redraws it. A ViewHolder
 * kept in each row's tag holds its views, so recycled rows skip the findViewById lookups.
 */
package com.example.chamtn2025cs.adapter

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.example.chamtn2025cs.R
import com.example.chamtn2025cs.database.ClassroomDB
import com.example.chamtn2025cs.model.KeyCode
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.model.Score
import com.example.chamtn2025cs.model.Student
import com.example.chamtn2025cs.other_utils.ClassroomUtils
import com.example.chamtn2025cs.utils.GradeUtils

class ReviewAdapter(context: Context, private val quiz: Quiz)
    : ArrayAdapter<Score>(context, 0) {

    val gradeUtils = GradeUtils
    val classroomUtils = ClassroomUtils(context)
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val imageCache = LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt())
    var hasStdCode = false
    lateinit var keyCodes: ArrayList<KeyCode>
    var viewAsStudentList = false
    var sort = 0

    /**
     * Holds one row's child views so they are looked up only once, when the row is inflated.
     */
    private class ViewHolder {
        lateinit var imvName: ImageView
        lateinit var tvName: TextView
        lateinit var tvCode: TextView
        lateinit var tvScore: TextView
        lateinit var tvStdCode: TextView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup):
            View {
        lateinit var holder: ViewHolder
        val view: View

        // A null convertView means there is no recycled row, so one is inflated and its holder is
        // stored in the tag; otherwise that tag is read back.
        if (convertView == null) {
            holder = ViewHolder()
            view = layoutInflater.inflate(R.layout.review_item, parent, false)
            holder.imvName = view.findViewById(R.id.imv_name)
            holder.tvName = view.findViewById(R.id.tv_name)
            holder.tvCode = view.findViewById(R.id.tv_code)
            holder.tvScore = view.findViewById(R.id.tv_score)
            holder.tvStdCode = view.findViewById(R.id.tv_std_code)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        // The non-null assertion relies on the list calling this only with positions below the
        // item count.
        val item = getItem(position)!!
        if (viewAsStudentList) {
            holder.imvName.visibility = View.GONE
            holder.tvName.visibility = View.VISIBLE

            // Every bind queries the database for the classroom and its students; a null classroom
            // id gives an empty list, so the name falls back to item.nameStudent.
            val db = ClassroomDB.getInstance(context)
            val classroomId = db.getClassroomIdFromQuizId(quiz.id)
            val stdList = classroomId?.let { classroomUtils.getAllStudentsFromClassroomId(it) }
            val studentName = classroomUtils
                .getStudentNameFromStdCode(item.stdCode, stdList ?: emptyList())
            holder.tvName.text = studentName ?: item.nameStudent
        } else {
            holder.imvName.visibility = View.VISIBLE
            holder.tvName.visibility = View.GONE

            // In image mode nameStudent is read as an image path; when it is null no bitmap is set
            // on this row.
            item.nameStudent?.let { imagePath ->
                // Forms 6..9 use the horizontal QM6 crop
                val nameBitmap = if (quiz.form in 6..9) {
                    gradeUtils.getThumbnailCropQM6Hor(context, imagePath)
                } else {
                    gradeUtils.getThumbnailCrop(context, imagePath)
                }
                holder.imvName.setImageBitmap(nameBitmap)
            }
        }

        holder.tvScore.text = String.format("%s: %s", context.getString(R.string.mark), item.score)
        holder.tvStdCode.text = String.format("%s: %s", context.getString(R.string.student_code), item.stdCode)
        val keyId = item.keyId
        // getKeyCode returns null for an unknown keyId, and String.format then prints "null" as
        // the code.
        holder.tvCode.text = String.format("%s: %s", context.getString(R.string.quiz_code), getKeyCode(keyId))
        if (hasStdCode){
            holder.tvStdCode.visibility = View.VISIBLE
        } else {
            holder.tvStdCode.visibility = View.GONE
        }

        return view
    }

    /**
     * Replaces all rows with newScores and then redraws the list.
     */
    fun updateScores(newScores: List<Score>) {
        clear()
        addAll(newScores)
        notifyDataSetChanged()
    }

    /**
     * Scans keyCodes in order and returns the name of the first entry whose keyId equals the
     * argument, or null when none matches.
     */
    private fun getKeyCode(it: String?): String? {
        keyCodes.forEach { keyCode ->
            if (it == keyCode.keyId) {
                return keyCode.name
            }
        }
        return null
    }

    /**
     * Only stores the flag and does not call notifyDataSetChanged, so rows that are already shown
     * change only when they are next bound.
     */
    fun updateViewAsStudentList(isList: Boolean) {
        viewAsStudentList = isList
    }
}
