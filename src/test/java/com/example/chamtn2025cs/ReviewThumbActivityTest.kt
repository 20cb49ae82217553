/*
 * Drives ReviewThumbActivity and ReviewFullActivity under Robolectric against the app's real
 * databases and saved pictures. Each test first stores sheets with scan(), then start() opens the
 * list screen and waits for its background load before finishing the lifecycle. The tests then
 * read rows back through rows(), change spinners with select(), and trigger menu and action-mode
 * items. They check the list, the started intents and, through saved(), what the databases still
 * hold. Each action is followed by idle() or waitFor(), so posted and background work has run
 * before the asserts.
 */
package com.example.chamtn2025cs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.example.chamtn2025cs.database.ClassroomDB
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ReportDB2025
import com.example.chamtn2025cs.database.ScoreDB2025
import com.example.chamtn2025cs.fragment.ImagePagerFragment
import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.Classroom
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.model.Student
import com.example.chamtn2025cs.utils.GradeUtils
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.zip.ZipFile
import org.apache.commons.lang3.StringUtils
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics mode gives Bitmap real pixel storage, so eraseColor and the saved pictures hold
 * actual image data.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewThumbActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so each test gets a fresh random quiz id that keys
     * every row scan() and start() write and every query made here.
     */
    private val quiz = Quiz(UUID.randomUUID().toString(), "Đề ôn", 0, 1, 3, 40, 0.25, 32, 0.1, 0.25, 0.5, 1.0, 6, 0.5, "")
    // key ids in the opposite order of the codes' names, so sorting by code can't pass by sorting ids
    private val code101 = "f" + UUID.randomUUID()
    private val code102 = "0" + UUID.randomUUID()

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps each authority's folders in a static map, and every test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Saves a sheet as the scan screens do (three part rows, its answers, its picture). */
    private fun scan(keyId: String, stdCode: String, vararg parts: String): String {
        // fileName is random and only passed along; the picture and the returned name both use
        // nameStudent, which is what the share and delete asserts look for.
        val fileName = UUID.randomUUID().toString()
        val nameStudent = "$stdCode-${UUID.randomUUID()}"
        for ((i, part) in parts.withIndex()) {
            // Each part string is saved as its own row with type 1, 2 or 3 by position. The list's
            // mark is their sum after '=', e.g. 2.0 + 1.0 + 1.5 = 4.5 for the sheet with code 12.
            ScoreDB2025.getInstance(context).saveResult(quiz.id, keyId, fileName, nameStudent, part, stdCode, i + 1)
        }
        ReportDB2025.getInstance(context).saveQuestionAnswer(quiz.id, keyId, fileName, nameStudent,
            arrayListOf(Answer(true, 1)), arrayListOf(), null, stdCode)
        GradeUtils.saveBitmap(context, nameStudent, Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        // Pauses so each sheet is saved at a later moment than the one before it.
        Thread.sleep(5)
        return nameStudent
    }

    private fun start(): ReviewThumbActivity {
        // Maps both random key ids to the codes the spinner and rows show; nothing else in these
        // tests saves them.
        KeyCodeDB.getInstance(context).save(quiz.id, code101, "101")
        KeyCodeDB.getInstance(context).save(quiz.id, code102, "102")
        val intent = Intent(context, ReviewThumbActivity::class.java).putExtra("quiz", quiz)
        // The first list loads in the background; the app means it to arrive before the list is
        // reloaded on resume and by the spinners, so the test lets it.
        val controller = Robolectric.buildActivity(ReviewThumbActivity::class.java, intent).create()
        // Only create() has run at this point. At least one sheet must be scanned first, or the
        // count stays 0 and waitFor fails the test.
        waitFor { controller.get().requireViewById<ListView>(R.id.lv_result).adapter.count > 0 }
        // The rest of the lifecycle runs only after the first load, then pending main-thread work
        // is drained.
        return controller.start().postCreate(null).resume().visible().get().also { idle() }
    }

    /**
     * Runs main-looper tasks due within one second of fake time, delayed ones included.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Waits up to 20 s for work on other threads, running what they post to the main thread. */
    private fun waitFor(done: () -> Boolean) {
        // 1000 tries with 20 ms sleeps give the 20 s limit; assertTrue fails the test once the
        // countdown reaches zero.
        var tries = 1000
        while (!done()) {
            assertTrue(--tries > 0)
            Thread.sleep(20)
            idle()
        }
    }

    private fun rows(activity: Activity): List<String> {
        val list = activity.requireViewById<ListView>(R.id.lv_result)
        return (0 until list.adapter.count).map { i ->
            val row = list.adapter.getView(i, null, list)
            // Hidden views are dropped, so a row reads "Mã đề: 101 Điểm: 3.0 SBD: 30" until names
            // are shown, and then gains the name in front.
            listOf(R.id.tv_name, R.id.tv_code, R.id.tv_score, R.id.tv_std_code)
                .map { row.requireViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }
                .joinToString(" ") { it.text }
        }
    }

    private fun select(activity: Activity, spinner: Int, position: Int) {
        // idle() lets the work posted by the selection listener run before the rows are read.
        activity.requireViewById<Spinner>(spinner).setSelection(position)
        idle()
    }

    @Test
    fun listsSheetsWithSummedMarksFiltersSortsAndShowsNames() {
        // Scanned in the order 12, 07, 30; the unsorted list shows them newest first.
        scan(code101, "12", "8=2.0", "4=1.0", "2=1.5")
        scan(code102, "07", "20=5.0", "8=2.0", "3=1.5")
        scan(code101, "30", "10=2.5", "0=0.0", "1=0.5")
        val activity = start()
        assertEquals(listOf("Mã đề: 101 Điểm: 3.0 SBD: 30", "Mã đề: 102 Điểm: 8.5 SBD: 07",
            "Mã đề: 101 Điểm: 4.5 SBD: 12"), rows(activity))

        // Position 1 keeps only code 101; position 0 shows every code again.
        select(activity, R.id.spn_quiz_code, 1)
        assertEquals(listOf("Mã đề: 101 Điểm: 3.0 SBD: 30", "Mã đề: 101 Điểm: 4.5 SBD: 12"), rows(activity))
        select(activity, R.id.spn_quiz_code, 0)
        // Sort position 3 orders by mark, highest first: 8.5, 4.5, 3.0.
        select(activity, R.id.spn_sort, 3)
        assertEquals(listOf("8.5", "4.5", "3.0"), rows(activity).map { it.substringAfter("Điểm: ").substringBefore(" ") })

        val classroomId = UUID.randomUUID().toString()
        // Student "7" is matched to the sheet with SBD "07", so after the switch that row gains
        // the name Lan despite the leading zero.
        ClassroomDB.getInstance(context).addClassroom("u", Classroom(classroomId, "10A", 1, "", arrayListOf(Student("7", "Lan")), quiz.id))
        shadowOf(activity).clickMenuItem(R.id.menu_toggle_view)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as Switch).isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Lan Mã đề: 102 Điểm: 8.5 SBD: 07", rows(activity)[0])
        // Sort position 2 orders by the code shown, so both 101 sheets come before 102.
        select(activity, R.id.spn_sort, 2)
        assertEquals(listOf("101", "101", "102"), rows(activity).map { it.substringAfter("Mã đề: ").substringBefore(" ") })
    }

    /** What is left of the quiz's sheets: their pictures' names in every part's rows and the report. */
    private fun saved(): List<List<String?>> = (1..3).map { type ->
        ScoreDB2025.getInstance(context).getListFileNameByType(quiz.id, type).map { it.nameStudent }
    } + listOf(ReportDB2025.getInstance(context).getQuestionAnswers(quiz.id).map { it.fileNameStudent })

    @Test
    fun fullViewSwipesSharesAndDeletesTheCurrentSheet() {
        val first = scan(code101, "12", "8=2.0", "4=1.0", "2=1.5")
        val second = scan(code102, "07", "20=5.0", "8=2.0", "3=1.5")
        val activity = start()
        val list = activity.requireViewById<ListView>(R.id.lv_result)
        // The list shows second then first, so position 1 opens first's picture; the started
        // intent is then replayed into ReviewFullActivity.
        list.performItemClick(list.getChildAt(1), 1, 1)
        val intent = shadowOf(activity).nextStartedActivity
        val full = Robolectric.buildActivity(ReviewFullActivity::class.java, intent).setup().get()
        idle()
        val pager = full.requireViewById<ViewPager>(R.id.view_pager)
        assertEquals(1, pager.currentItem)
        // The pager's first child is a loaded page showing a picture.
        assertNotNull((pager.getChildAt(0) as ImageView).drawable)

        // Paging to 0 moves to second and must update the static
        // ImagePagerFragment.currentPosition.
        pager.currentItem = 0
        idle()
        assertEquals(0, ImagePagerFragment.currentPosition)
        shadowOf(full).clickMenuItem(R.id.share)
        // The chooser wraps the send intent; its stream uri ends in the current sheet's picture
        // name.
        val share = shadowOf(full).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("$second.png", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)

        // Deleting removes the current sheet's rows from all four lists along with its picture,
        // leaving one page.
        shadowOf(full).clickMenuItem(R.id.delete)
        idle()
        assertEquals(1, pager.adapter!!.count)
        assertEquals(List(4) { listOf(first) }, saved())
        assertNull(GradeUtils.getFilePNG(context, second))

        // With the last sheet deleted too, share has nothing to send.
        shadowOf(full).clickMenuItem(R.id.delete)
        idle()
        shadowOf(full).clickMenuItem(R.id.share)
        assertNull(shadowOf(full).nextStartedActivity)
    }

    @Test
    fun selectedSheetsShareAsImagesZipAndPdfCopyAndDelete() {
        val kept = scan(code101, "12", "8=2.0", "4=1.0", "2=1.5")
        val a = scan(code102, "07", "20=5.0", "8=2.0", "3=1.5")
        val b = scan(code101, "30", "10=2.5", "0=0.0", "1=0.5")
        val activity = start()
        val list = activity.requireViewById<ListView>(R.id.lv_result)
        // List order is b, a, kept, so checking rows 0 and 1 selects b and a.
        list.setItemChecked(0, true)
        list.setItemChecked(1, true)
        // Calls the activity's action-mode item handler directly, passing no mode.
        fun action(id: Int) = activity.onActionItemClicked(null, RoboMenuItem(id))
        fun share(option: Int): Intent {
            action(R.id.share)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, 0)
            var chooser: Intent? = null
            // The chooser start arrives from other threads' work, so it is polled for rather than
            // read once.
            waitFor { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
            return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
        }
        fun sharedFile(option: Int) =
            File(context.filesDir, "QuizMarker2025/" + share(option).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)

        val images = share(0).getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("$b.png", "$a.png"), images.map { it.lastPathSegment })
        ZipFile(sharedFile(1)).use { zip -> assertEquals(setOf("$b.png", "$a.png"), zip.entries().toList().map { it.name }.toSet()) }
        // The PDF holds one page per selected sheet.
        Loader.loadPDF(sharedFile(2)).use { assertEquals(2, it.numberOfPages) }

        action(R.id.copy)
        // Copy writes the selected pictures under external storage, in a folder named after the
        // quiz with its accents stripped.
        val folder = File(Environment.getExternalStorageDirectory(), "QuizMarker2025/" + StringUtils.stripAccents(quiz.name))
        assertEquals(setOf("$b.png", "$a.png"), folder.list()!!.toSet())

        action(R.id.delete)
        // Deleting the two selected sheets leaves only kept in the databases and one row in the
        // list.
        assertEquals(List(4) { listOf(kept) }, saved())
        assertNull(GradeUtils.getFilePNG(context, a))
        assertEquals(1, rows(activity).size)
    }
}
