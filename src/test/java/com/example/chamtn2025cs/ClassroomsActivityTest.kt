/*
 * Drives the classroom and student screens the way a user taps them, then checks what the list
 * views show and what ClassroomDB and ClassroomUtils store. Each test signs in a new user first.
 * Student imports write a real .xlsx or .xls file with Apache POI into the app's files dir and
 * expose it through FileProvider. The content URI goes to StudentsActivity as the result of the
 * picker it launched, and StudentsActivity's result is handed back to ClassroomsActivity, which
 * then refreshes its student count.
 */
package com.example.chamtn2025cs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.example.chamtn2025cs.database.ClassroomDB
import com.example.chamtn2025cs.model.Classroom
import com.example.chamtn2025cs.model.Student
import com.example.chamtn2025cs.other_utils.ClassroomUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ClassroomsActivityTest {
    /**
     * A getter, so every use reads the application Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var uid: String

    @Before
    fun signIn() {
        // The returned id is the signed-in user's, and classrooms added under it are the ones the
        // screens list.
        uid = signInNewUser()
        // FileProvider keeps its roots in a static cache, which would still point at an earlier test's files dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Reaches the classroom list through MainActivity's button, so the screen gets the exact
     * intent MainActivity builds; setup() runs create, start and resume on both.
     */
    private fun openClassrooms(): ClassroomsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.classroomButton).performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(ClassroomsActivity::class.java, intent).setup().get()
    }

    /**
     * Casts to the androidx AlertDialog, so a platform dialog would fail here with
     * ClassCastException.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun clickPositive() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs work the click posted to the main looper, such as a list refresh, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds a fresh row view from the adapter instead of reading laid-out children, so it works
     * even though the list was never measured.
     */
    private fun rowText(list: ListView, position: Int, id: Int): String =
        list.adapter.getView(position, null, list).findViewById<TextView>(id).text.toString()

    private fun addClassroom(screen: ClassroomsActivity, typed: String) {
        // The text is submitted as typed; the screen decides whether to refuse it or clean it.
        screen.findViewById<FloatingActionButton>(R.id.btnAdd).performClick()
        latestDialog().findViewById<EditText>(R.id.edtClassroomName)!!.setText(typed)
        clickPositive()
    }

    /** A sheet with a header row, then one row per student: column 0 the student number, column 1 the name. */
    private fun spreadsheet(name: String, workbook: Workbook, vararg rows: Pair<Any, String>): Uri {
        val sheet = workbook.createSheet()
        // Row 0 is a header; each test's row count equals the data rows alone, so the import never
        // lists it as a student.
        sheet.createRow(0).apply { createCell(0).setCellValue("SBD"); createCell(1).setCellValue("Họ và tên") }
        rows.forEachIndexed { i, (number, student) ->
            sheet.createRow(i + 1).apply {
                // Doubles become numeric cells and any other value is cast to String for a text
                // cell, so the tests can check both kinds of student number; a value of another
                // type throws ClassCastException.
                if (number is Double) createCell(0).setCellValue(number) else createCell(0).setCellValue(number as String)
                createCell(1).setCellValue(student)
            }
        }
        // getUriForFile throws IllegalArgumentException unless the file sits under a root the
        // provider with this authority declares.
        val file = File(app.filesDir, name)
        file.outputStream().use { workbook.write(it) }
        return FileProvider.getUriForFile(app, "com.chamthi.chamtn2025cs.provider", file)
    }

    /** Picks a file for StudentsActivity through its own add button, import option and picker result. */
    private fun import(students: StudentsActivity, uri: Uri) {
        students.findViewById<FloatingActionButton>(R.id.btnAdd).performClick()
        // Option 0 of the add dialog is the file import, which launches the picker for a result.
        latestDialog().listView.performItemClick(null, 0, 0)
        val pick = shadowOf(students).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Answering with the same request intent makes the result count as the reply to the
        // activity's own request.
        shadowOf(students).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun addAndDeleteClassroom() {
        val screen = openClassrooms()
        val list = screen.findViewById<ListView>(R.id.lvClassrooms)
        val empty = screen.findViewById<TextView>(R.id.tv_empty)
        assertEquals(View.VISIBLE, empty.visibility)

        // An empty name is refused with a toast and nothing is added.
        addClassroom(screen, "")
        assertEquals(app.getString(R.string.error_classroom_name), ShadowToast.getTextOfLatestToast())
        addClassroom(screen, "10/A*1")
        assertEquals(1, list.adapter.count)
        // The typed "10/A*1" is stored and shown as "10A1": the slash and asterisk are dropped.
        assertEquals("10A1", rowText(list, 0, R.id.tvName))
        assertEquals("Số học sinh: 0", rowText(list, 0, R.id.tvNumOfStudents))
        assertEquals(View.GONE, empty.visibility)

        // Long-pressing row 0 opens an options list; option 0 leads to a confirmation whose
        // positive button deletes.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        latestDialog().listView.performItemClick(null, 0, 0)
        clickPositive()
        assertEquals(0, list.adapter.count)
        assertEquals(View.VISIBLE, empty.visibility)
        // With no classrooms left, getAllClassrooms returns null rather than an empty list.
        assertNull(ClassroomDB.getInstance(app).getAllClassrooms(uid))
    }

    @Test
    fun importStudentsFromXlsxAndCountThem() {
        ClassroomDB.getInstance(app).addClassroom(uid, Classroom(UUID.randomUUID().toString(), "12B", 0, "2024-05-01 08:00:00", null, null))
        ClassroomDB.getInstance(app).addClassroom(uid, Classroom(UUID.randomUUID().toString(), "12A", 0, "2025-01-02 08:00:00", null, null))
        val classrooms = openClassrooms()
        val list = classrooms.findViewById<ListView>(R.id.lvClassrooms)
        // 12A was added second and has the later date, and it is row 0.
        assertEquals("12A", rowText(list, 0, R.id.tvName))
        assertEquals("2025-01-02 08:00:00", rowText(list, 0, R.id.tvDate))
        list.performItemClick(null, 0, 0)
        val open = shadowOf(classrooms).nextStartedActivityForResult
        // Built from the intent the row click started, StudentsActivity gets the chosen classroom
        // as the "classroom" extra.
        val students = Robolectric.buildActivity(StudentsActivity::class.java, open.intent).setup().get()

        import(students, spreadsheet("a.xlsx", XSSFWorkbook(), 1001.0 to "Nguyễn Văn An", 1002.0 to "Trần Thị Bình", 1003.0 to "Lê Chi"))
        val lvStudents = students.findViewById<ListView>(R.id.lvStudents)
        assertEquals(3, lvStudents.adapter.count)
        // The numeric cell 1001.0 is shown as "1001", without a decimal part.
        assertEquals("1001", rowText(lvStudents, 0, R.id.tvStudentSBD))
        assertEquals("Nguyễn Văn An", rowText(lvStudents, 0, R.id.tvStudentName))
        // the review screen finds a pupil by the student number scanned from the sheet
        val utils = ClassroomUtils(app)
        val stored = utils.getAllStudentsFromClassroomId((open.intent.getSerializableExtra("classroom") as Classroom).id)
        assertEquals("Trần Thị Bình", utils.getStudentNameFromStdCode("1002", stored))
        // an unread student code names nobody, even a pupil whose number isn't numeric
        assertNull(utils.getStudentNameFromStdCode("______", stored + Student("A7", "Lê Văn Cường")))

        // StudentsActivity's own result code goes back to the classroom list, which then counts
        // the three imported students.
        shadowOf(classrooms).receiveResult(open.intent, shadowOf(students).resultCode, null)
        assertEquals("Số học sinh: 3", rowText(list, 0, R.id.tvNumOfStudents))
    }

    @Test
    fun xlsReplacesTheStudentsAndOtherFilesAreRefused() {
        val classroom = Classroom(UUID.randomUUID().toString(), "11B", 0, "2025-01-02 08:00:00", null, null)
        ClassroomDB.getInstance(app).addClassroom(uid, classroom)
        // The classroom starts with one student, so two rows after the import show the file
        // replaced it rather than adding to it.
        ClassroomDB.getInstance(app).updateClassroomWithStudents(classroom.id, arrayListOf(Student("1", "Cũ")))
        val intent = Intent(app, StudentsActivity::class.java).putExtra("classroom", classroom)
        val students = Robolectric.buildActivity(StudentsActivity::class.java, intent).setup().get()

        import(students, spreadsheet("b.xls", HSSFWorkbook(), "07" to "Phạm Dũng", "08" to "Hoàng Em"))
        val lvStudents = students.findViewById<ListView>(R.id.lvStudents)
        assertEquals(2, lvStudents.adapter.count)
        // A text cell keeps its leading zero.
        assertEquals("07", rowText(lvStudents, 0, R.id.tvStudentSBD))

        val text = File(app.filesDir, "c.txt").apply { writeText("SBD;Tên") }
        import(students, FileProvider.getUriForFile(app, "com.chamthi.chamtn2025cs.provider", text))
        // A .txt file is refused with the csv_invalid toast, and the two students stay.
        assertEquals(app.getString(R.string.csv_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals(2, lvStudents.adapter.count)
    }

    @Test
    fun aLongStudentNumberStaysWholeAndARowWithoutANameIsSkipped() {
        val classroom = Classroom(UUID.randomUUID().toString(), "11C", 0, "2025-01-02 08:00:00", null, null)
        ClassroomDB.getInstance(app).addClassroom(uid, classroom)
        val intent = Intent(app, StudentsActivity::class.java).putExtra("classroom", classroom)
        val students = Robolectric.buildActivity(StudentsActivity::class.java, intent).setup().get()

        import(students, spreadsheet("d.xlsx", XSSFWorkbook(), 12345678.0 to "Vũ Giang", 1004.0 to ""))
        val lvStudents = students.findViewById<ListView>(R.id.lvStudents)
        // The row 1004.0 with an empty name is dropped, leaving one student.
        assertEquals(1, lvStudents.adapter.count)
        // 12345678.0 comes out whole, with no exponent or decimal part.
        assertEquals("12345678", rowText(lvStudents, 0, R.id.tvStudentSBD))
    }
}
