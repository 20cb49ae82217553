/*
 * Lists one quiz's score records, filtered by key code and sorted, and lets the user delete, copy
 * or share the PNG files behind the selected rows. onCreate reads the quiz from the intent and
 * builds the key-code and sort spinners. Both spinners and onResume funnel into resetAdapter,
 * which reads three record types from ScoreDB2025, sums them per row, and refills ReviewAdapter
 * and the scores field together. Multi-choice mode gathers checked rows in mSelected, and the
 * action menu passes that array to delete, copy or the share dialog. Sharing sends image streams,
 * a zip made by ZipManager, or an A4 PDF built with iText in PdfAsyncTask; the zip and PDF paths
 * show progressDialog and close it through their callbacks.
 */
package com.example.chamtn2025cs

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.util.LruCache
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import com.example.chamtn2025cs.adapter.KeyCodeAdapter
import com.example.chamtn2025cs.adapter.ReviewAdapter
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ReportDB2025
import com.example.chamtn2025cs.database.ScoreDB2025
import com.example.chamtn2025cs.fragment.ImagePagerFragment
import com.example.chamtn2025cs.model.KeyCode
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.model.Score
import com.example.chamtn2025cs.utils.GradeUtils
import com.itextpdf.io.image.ImageData
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfWriter
import com.leo618.zip.IZipCallback
import com.leo618.zip.ZipManager

import java.io.File

import kotlin.random.Random

import org.apache.commons.lang3.StringUtils

class ReviewThumbActivity : AppCompatActivity(), AbsListView.MultiChoiceModeListener {

    /**
     * The list behind the rows. It is first filled from type-1 records on a background thread and
     * then replaced by resetAdapter's summed list. Row clicks pass it to ReviewFullActivity, and
     * delete removes entries from it.
     */
    private var scores: ArrayList<Score>? = null

    val gradeUtils: GradeUtils = GradeUtils

    private lateinit var lv_result: ListView
    private lateinit var spn_quiz_code: Spinner
    private lateinit var spn_sort: Spinner
    private lateinit var adapter: KeyCodeAdapter
    private lateinit var quiz: Quiz
    private var sort: Int = 0
    private lateinit var reviewAdapter: ReviewAdapter
    private var progressDialog: ProgressDialog? = null


    /**
     * Checked rows keyed by list position, so unchecking a row removes exactly its entry. It stays
     * valid only while the adapter's order is unchanged.
     */
    private var mSelected: SparseArray<Score> = SparseArray<Score>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_thumb)
        // The launching intent must carry a serializable Quiz under "quiz". Otherwise the cast
        // throws before any view is set up.
        quiz = intent.getSerializableExtra("quiz") as Quiz
        setTitle()
        val works = ArrayList<KeyCode>()
        // An extra first entry, labelled with the "all" string, heads both the adapter's key codes
        // and the spinner. resetAdapter reads an empty keyId as no key-code filter.
        works.add(KeyCode("", "", getString(R.string.all)))
        var keyCodes: ArrayList<KeyCode>? = KeyCodeDB.getInstance(this)
            .getListKeyCode(quiz.id)
        if (keyCodes != null) {
            works.addAll(keyCodes)
        }
        reviewAdapter = ReviewAdapter(this, quiz)
        reviewAdapter.keyCodes = works
        // The quiz stores hasStdCode as an int. Only the value 1 turns on student-code display in
        // the adapter.
        reviewAdapter.hasStdCode = quiz.hasStdCode == 1

        lv_result = findViewById(R.id.lv_result)
        lv_result.adapter = reviewAdapter
        loadScoresInBackground()

        lv_result.setOnItemClickListener { parent, view, position, id ->
            ImagePagerFragment.currentPosition = position
            startActivity(ReviewFullActivity.newInstance(this, scores!!))
        }

        // Modal multiple choice starts an action mode on long press. The callbacks below then
        // track each checked row in mSelected.
        lv_result.choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL
        lv_result.setMultiChoiceModeListener(this)

        adapter = KeyCodeAdapter(this)
        adapter.addAll(works)

        spn_quiz_code = findViewById(R.id.spn_quiz_code)
        spn_quiz_code.adapter = adapter
        spn_quiz_code.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val keyCode: KeyCode? = adapter.getItem(position)
                if (keyCode == null) return
                // A Spinner reports its initial selection once it is laid out. This call can
                // therefore run at startup in addition to the one in onResume.
                resetAdapter(keyCode)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val sortKeyCodes = ArrayAdapter<String>(
            this@ReviewThumbActivity, R.layout.key_code_item,
            android.R.id.text1
        )
        sortKeyCodes.add(getString(R.string.by_defaut))
        sortKeyCodes.add(getString(R.string.by_time))
        sortKeyCodes.add(getString(R.string.by_code))
        sortKeyCodes.add(getString(R.string.by_mark))
        sortKeyCodes.add(getString(R.string.student_code))
        spn_sort = findViewById(R.id.spn_sort)
        spn_sort.adapter = sortKeyCodes
        spn_sort.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                idt: Long
            ) {
                // The position doubles as the sort code used in resetAdapter: 0 default, 1 by
                // time, 2 by key-code name, 3 by mark, 4 by student code. This matches the order
                // of the five strings added above.
                sort = position
                reviewAdapter.sort = sort
                // Changing the sort rebuilds the list for the key code currently chosen in the
                // other spinner. It does not re-sort the rows already shown.
                val keyCode: KeyCode? = adapter.getItem(spn_quiz_code.selectedItemPosition)
                if (keyCode == null) return
                resetAdapter(keyCode)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    private fun loadScoresInBackground() {
        AsyncTask.execute {
            // Type 1 records are read on a worker thread. Only the adapter update is posted back
            // to the UI thread, because views may only be touched there.
            scores = ArrayList(ScoreDB2025.getInstance(this).getListFileNameByType(quiz.id, 1))
            runOnUiThread {
                reviewAdapter.updateScores(scores?: ArrayList())
            }
        }
    }

    private fun loadImageInBackground(fileName: String): Bitmap? {
        val bitmap: Bitmap? = imageCache[fileName]
        if (bitmap == null) {
            AsyncTask.execute {
                val file: File? = gradeUtils.getFilePNG(this, fileName)
                val loaded: Bitmap? = BitmapFactory.decodeFile(file?.absolutePath)
                if (loaded != null) {
                    imageCache.put(fileName, loaded)
                    runOnUiThread {
                        reviewAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        return bitmap
    }

    private fun setTitle() {
        val actionBar: ActionBar? = supportActionBar

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = quiz.name
        }
    }

    private val imageCache: LruCache<String, Bitmap> by lazy {
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 8
        LruCache(cacheSize)
    }

    /**
     * Builds the rows for one key code from three record types, 1, 2 and 3, read either for the
     * whole quiz or for that keyId. The three lists are paired by index, so the i-th entry of each
     * is taken to belong to the same sheet. If their sizes differ, nothing is shown and a short
     * toast appears. Like all callers, this runs the database reads on the calling thread.
     */
    fun resetAdapter(keyCode: KeyCode) {
        var scores: ArrayList<Score>
        if (keyCode.keyId.isEmpty()) {
            scores = ScoreDB2025.getInstance(this@ReviewThumbActivity).getListFileNameByType(quiz.id, 1)
        } else {
            scores = ScoreDB2025.getInstance(this@ReviewThumbActivity)
                .getListFileName(quiz.id, 1, keyCode.keyId)
        }
        var logs: ArrayList<Score>
        if (keyCode.keyId.isEmpty()) {
            logs = ScoreDB2025.getInstance(this@ReviewThumbActivity).getListFileNameByType(quiz.id, 2)
        } else {
            logs = ScoreDB2025.getInstance(this@ReviewThumbActivity)
                .getListFileName(quiz.id, 2, keyCode.keyId)
        }
        var logCheats: ArrayList<Score>
        if (keyCode.keyId.isEmpty()) {
            logCheats = ScoreDB2025.getInstance(this@ReviewThumbActivity).getListFileNameByType(quiz.id, 3)
        } else {
            logCheats = ScoreDB2025.getInstance(this@ReviewThumbActivity)
                .getListFileName(quiz.id, 3, keyCode.keyId)
        }
        if (scores.size == logs.size && logs.size == logCheats.size) {
            val scorelist: ArrayList<Score> = ArrayList()
            for (i in scores.indices) {
                val sc: Score = scores.get(i)
                val log: Score = logs.get(i)
                val logCheat: Score = logCheats.get(i)
                // Each score string goes through extractNumberAfterEqual. A null string becomes
                // empty, and a null result counts as 0.0. For example, results of 6.0, 1.5 and
                // null sum to 7.5.
                val score = (gradeUtils.extractNumberAfterEqual(sc.score ?: "") ?: 0.0) +
                        (gradeUtils.extractNumberAfterEqual(log.score ?: "") ?: 0.0) +
                        (gradeUtils.extractNumberAfterEqual(logCheat.score ?: "") ?: 0.0)

                // The new Score keeps the name, student name, keyId and stdCode of the type-1
                // record. Only the summed score string is replaced, produced by Double.toString,
                // such as "7.5".
                scorelist.add(Score(sc.name, sc.nameStudent, score.toString(), sc.keyId, sc.stdCode))
            }
            when (sort) {
                // Sort 0 keeps database order and sort 1 simply reverses it.
                1 -> scorelist.reverse()
                // Rows are sorted by the display name of their key code. Rows whose keyId has no
                // match give a null name, and sortBy places nulls first.
                2 -> scorelist.sortBy { score -> reviewAdapter.keyCodes.find { it.keyId == score.keyId }?.name }
                // The score string is parsed back to a number so that marks compare numerically.
                // For example, 10.0 sorts before 9.5, which a text comparison would not do.
                3 -> scorelist.sortByDescending { it.score?.toDoubleOrNull() }
                4 -> scorelist.sortBy { it.stdCode }
            }

            // The field and the adapter are updated from the same list. This keeps row positions,
            // selection keys and the list passed to the full view in agreement.
            this.scores = scorelist
            reviewAdapter.clear()
            reviewAdapter.addAll(scorelist)
        } else {
            Toast.makeText(
                this@ReviewThumbActivity,
                "Danh sách scores không khớp số lượng phần tử",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds from the database each time the activity returns to the front, so changes made
        // in other screens, such as the full view, appear here.
        val keyCode: KeyCode? = adapter.getItem(spn_quiz_code.selectedItemPosition)
        if (keyCode == null) return
        resetAdapter(keyCode)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true

        } else if (item.itemId == R.id.menu_toggle_view) {
            showToggleDialog()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showToggleDialog() {
        val builder = AlertDialog.Builder(this)
        val switchView = Switch(this)
        switchView.text = getString(R.string.show_student_name)
        // The switch starts from the adapter's current mode. The new value is applied only if OK
        // is pressed; Cancel leaves the mode unchanged.
        switchView.isChecked = reviewAdapter.viewAsStudentList
        switchView.setPadding(24, 0, 0, 0)

        builder.setTitle("Tuỳ chọn")
            .setView(switchView)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                reviewAdapter.updateViewAsStudentList(switchView.isChecked)
                reviewAdapter.notifyDataSetChanged()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.delete -> {
                // delete, share and copy each finish the mode afterwards, which clears the checks
                // and resets mSelected through onDestroyActionMode.
                delete(mSelected)
                mode?.finish()
            }
            R.id.share -> {
                showDialogShare(mSelected)
                mode?.finish()
            }
            R.id.copy -> {
                copy(mSelected)
                mode?.finish()
            }
            R.id.all -> {
                // Checking every row fires onItemCheckedStateChanged for each one, which fills
                // mSelected. The action mode stays open so another action can follow.
                for (i in 0 until reviewAdapter.getCount()) {
                    lv_result.setItemChecked(i, true)
                }
            }
        }

        return true
    }

    private fun showDialogShare(selected: SparseArray<Score>) {
        val builder = AlertDialog.Builder(this)
        builder.setItems(
            arrayOf(
                getString(R.string.share_file),
                getString(R.string.share_zip),
                getString(R.string.share_pdf)
            )
        ) { dialog, option ->
            dialog.cancel()
            // The option index follows the array order: 0 shares raw images, 1 a zip, 2 a PDF.
            when (option) {
                0 -> {
                    share(selected)
                }

                1 -> {
                    zipFile(selected)
                }

                2 -> {
                    sharePdfFile(selected)
                }
            }
        }

        builder.setNegativeButton(R.string.cancel) { dialog, option ->
            dialog.cancel()
        }

        builder.show()
    }

    private fun copy(selected: SparseArray<Score>) {
        for (i in 0 until selected.size()) {
            val score: Score = selected.valueAt(i)
            // Each selected score must have a nameStudent; a null one throws here. The file is
            // copied under a save location that is given the quiz name with its accents stripped
            // by StringUtils.stripAccents.
            val file: File? = gradeUtils.getFilePNG(this, score.nameStudent!!)
            val fileSave: File? = gradeUtils.getFileSave(this,
                score.nameStudent + ".png", true, StringUtils.stripAccents(quiz.name))
            gradeUtils.copyFile(file, fileSave)
        }
    }

    private fun share(selected: SparseArray<Score>) {
        val count = selected.size()
        val intentBuilder: ShareCompat.IntentBuilder = ShareCompat.IntentBuilder.from(this)
        for (i in 0 until count) {
            val score: Score = selected.valueAt(i)
            val file: File? = gradeUtils.getFilePNG(this, score.nameStudent!!)
            if (file != null) {
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws IllegalArgumentException. Rows without a PNG file are
                // skipped, so the share may carry fewer streams than rows selected.
                val uri = FileProvider.getUriForFile(this, "com.chamthi.chamtn2025cs.provider", file)
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intentBuilder.addStream(uri)
            }
        }

        intentBuilder.setType("image/*")
        val intent = intentBuilder.intent
        // The read-grant flag on the sent intent is what lets the receiving app open the content
        // URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intentBuilder.intent, "Share File"))
    }

    // region share pdf
    interface IPdfCallback {
        fun onStart()
        fun onFinish(success: Boolean)
        fun onProgress(percentDone: Int)
    }

    private fun pdfFile(selected: SparseArray<Score>, callback: IPdfCallback) {
        val task = PdfAsyncTask(selected, callback)
        task.execute()
    }

    private inner class PdfAsyncTask(
        private val selected: SparseArray<Score>,
        private val callback: IPdfCallback
    ) : AsyncTask<Void, Int, Boolean>() {

        /**
         * onPreExecute runs on the UI thread before the background work, so the progress dialog
         * can be shown from onStart.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            callback.onStart()
        }

        override fun doInBackground(vararg voids: Void?): Boolean {
            val files = mutableListOf<File>()
            for (i in 0 until selected.size()) {
                val score: Score = selected.valueAt(i)
                val file: File? = gradeUtils.getFilePNG(this@ReviewThumbActivity, score.nameStudent!!)
                if (file != null) files.add(file)
            }
            val pdfFile: File? = gradeUtils.getFileSave(this@ReviewThumbActivity,
                quiz.name + "_" + Random.nextLong() + ".pdf")
            if (pdfFile != null) {
                try {
                    val writer = PdfWriter(pdfFile)
                    val pdf = com.itextpdf.kernel.pdf.PdfDocument(writer)
                    pdf.defaultPageSize = PageSize.A4
                    val document = com.itextpdf.layout.Document(pdf)

                    val total = files.size
                    for ((index, imageFile) in files.withIndex()) {
                        val data: ImageData = ImageDataFactory.create(imageFile.absolutePath)
                        val img = com.itextpdf.layout.element.Image(data)
                        // Each image is scaled to fit within a full A4 page, keeping its aspect
                        // ratio.
                        img.scaleToFit(PageSize.A4.width, PageSize.A4.height)
                        // Equal top and bottom margins centre the image vertically. For example,
                        // an image scaled to 421 pt tall on an 842 pt page gets margins of 210.5
                        // pt, and the side margins are 0.
                        document.setMargins((PageSize.A4.height - img.imageScaledHeight) / 2, 0f,
                            (PageSize.A4.height - img.imageScaledHeight) / 2, 0f)
                        document.add(img)
                        // update progress (percentage)
                        val percent = ((index + 1) * 100) / total
                        publishProgress(percent)
                        // A new page is added only between images, so the PDF ends without a blank
                        // trailing page.
                        if (index < total - 1) {
                            pdf.addNewPage()
                        }
                    }

                    document.close()
                    // The PDF is shared before the task returns true, so the share chooser opens
                    // before onFinish closes the dialog.
                    shareFile(pdfFile)
                    return true
                } catch (e: Exception) {
                    return false
                }
            }
            return false
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            // publishProgress always sends exactly one value, so only the first element is read. A
            // null value is treated as 0.
            callback.onProgress(values[0] ?: 0)
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            callback.onFinish(result)
        }
    }

    private fun sharePdfFile(selected: SparseArray<Score>) {
        pdfFile(selected, object : IPdfCallback {
            override fun onStart() {
                showProgressPdf()
            }

            override fun onFinish(success: Boolean) {
                close()
                if (!success) {
                    Toast.makeText(
                        this@ReviewThumbActivity,
                        R.string.error_create_pdf_file,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onProgress(percentDone: Int) {
            }
        })
    }
    // endregion

    private fun zipFile(selected: SparseArray<Score>) {
        val list = ArrayList<File>()
        for (i in 0 until selected.size()) {
            val score: Score = selected.valueAt(i)
            val file: File? = gradeUtils.getFilePNG(this, score.nameStudent!!)
            if (file != null) {
                list.add(file)
            }
        }

        // The zip gets a random suffix like the PDF. If getFileSave returns null, no zip is made
        // and no message is shown.
        val file: File? = gradeUtils.getFileSave(this, quiz.name + "_" + Random.nextLong() + ".zip")

        if (file != null) {
            ZipManager.zip(list, file.absolutePath, object : IZipCallback {
                override fun onStart() {
                    showProgressZip()
                }

                override fun onFinish(success: Boolean) {
                    // The dialog is closed before either outcome. On success, the zip is handed to
                    // shareFile; on failure, an error toast appears.
                    close()
                    if (success) {
                        shareFile(file)
                    } else {
                        Toast.makeText(
                            this@ReviewThumbActivity,
                            R.string.error_zip_file,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onProgress(percentDone: Int) {
                }
            })
        }
    }

    private fun shareFile(file: File) {
        val uri = FileProvider.getUriForFile(this, "com.chamthi.chamtn2025cs.provider", file)
        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val intentBuilder: ShareCompat.IntentBuilder = ShareCompat.IntentBuilder.from(this)
        intentBuilder.addStream(uri)
        intentBuilder.setType("*/*")
        val intent = intentBuilder.intent
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intentBuilder.intent, "Share File"))
    }

    private fun showProgressZip() {
        // Any earlier dialog is cancelled first, so at most one progress dialog is held in the
        // field. It is not cancelable, so the user waits for the callback that closes it.
        progressDialog?.cancel()
        progressDialog = ProgressDialog(this)
        progressDialog?.setCancelable(false)
        progressDialog?.setMessage(getString(R.string.ziping))
        progressDialog?.show()
    }

    private fun showProgressPdf() {
        progressDialog?.cancel()
        progressDialog = ProgressDialog(this)
        progressDialog?.setCancelable(false)
        progressDialog?.setMessage(getString(R.string.creating_pdf))
        progressDialog?.show()
    }

    private fun close() {
        // Nothing is cancelled once the activity is finishing.
        if (isFinishing) {
            return
        }
        progressDialog?.cancel()
    }

    private fun delete(selected: SparseArray<Score>) {
        for (i in 0 until selected.size()) {
            val score: Score = selected.valueAt(i)
            // Records are removed from both ScoreDB2025 and ReportDB2025 by name, and the files by
            // nameStudent.
            ScoreDB2025.getInstance(this).deleteFile(score.name)
            ReportDB2025.getInstance(this).deleteFile(score.name)
            score.nameStudent?.let { gradeUtils.delete(this, it) }
            score.nameStudent?.let { gradeUtils.delete(this, it) }
            // This removes the exact Score object the adapter handed out. That object came from
            // the list resetAdapter stored in scores.
            scores?.remove(score)
        }

        // The adapter is refilled from the trimmed list, so the remaining rows keep the same
        // relative order.
        if (scores != null) {
            reviewAdapter.clear()
            reviewAdapter.addAll(scores!!)
            reviewAdapter.notifyDataSetChanged()
        }
    }

    override fun onItemCheckedStateChanged(
        mode: ActionMode?,
        position: Int,
        id: Long,
        checked: Boolean
    ) {
        if (checked) {
            // The Score is taken from the adapter at check time. The entry therefore keeps the
            // row's data even if the rows change before the action runs.
            mSelected.put(position, reviewAdapter.getItem(position))
        } else {
            mSelected.remove(position)
        }
        // The action-mode title shows the current count of checked rows through a formatted string
        // resource.
        mode?.title = getString(R.string.selected, mSelected.size())
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.menuInflater?.inflate(R.menu.context, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        // A new array is assigned rather than clearing the old one. showDialogShare still holds
        // the previous array and only reads it after the user picks an option, which happens after
        // mode.finish has run.
        mSelected = SparseArray<Score>()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options_menu, menu)
        return true
    }

}
