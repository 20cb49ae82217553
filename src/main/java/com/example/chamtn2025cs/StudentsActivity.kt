/*
 * Shows the students of one classroom, which arrives through the launching intent, and lets the
 * user add students by importing the first sheet of an Excel workbook. The floating button opens a
 * dialog whose only option starts a document picker. onActivityResult passes the picked file to
 * readTextFromUri, which checks its MIME type and picks the XSSF or HSSF reader. importXLSX turns
 * the rows into "SBD;name" strings, and import parses those into Student objects and saves them
 * through ClassroomDB. The students list and adapter are shared state: reloadData refills the list
 * in place, while resetAdapter replaces both after an import.
 */
package com.example.chamtn2025cs

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.example.chamtn2025cs.adapter.StudentsAdapter
import com.example.chamtn2025cs.database.ClassroomDB
import com.example.chamtn2025cs.model.Classroom
import com.example.chamtn2025cs.model.Student
import com.example.chamtn2025cs.utils.GradeUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.CaptureActivity

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class StudentsActivity : AppCompatActivity() {
    private lateinit var classroom : Classroom
    /**
     * Starts as an empty list in onCreate; resetAdapter later swaps in the list returned by the
     * database, which may be null.
     */
    private var students: ArrayList<Student>? = null
    private var adapter : StudentsAdapter? = null
    private lateinit var lvStudents: ListView
    private lateinit var tv_empty : TextView
    val gradeUtils = GradeUtils

    companion object{
        const val CLASSROOM = "classroom"
        /**
         * The request codes let onActivityResult tell the image picker, the file picker and the
         * scanner results apart.
         */
        const val PICK_IMAGE = 10093
        const val READ_REQ = 104
        const val REQUEST_CODE_UPDATE = 1001
        /**
         * Used twice: as the picker filter in importFromFile and as the list of accepted types in
         * readTextFromUri.
         */
        val mimeTypes = arrayOf(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // xlsx
            "application/vnd.ms-excel", // .xls
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_students)

        // The cast throws if the extra is missing or is not a Classroom. classroom must be set
        // here because reloadData and import use its id.
        classroom =  intent.getSerializableExtra(CLASSROOM) as Classroom
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = classroom.name
        }
        students = ArrayList()
        // The adapter keeps this same list object, so reloadData's clear and addAll show up after
        // notifyDataSetChanged without a new adapter.
        adapter = StudentsAdapter(this, students!!)

        val fab = findViewById<FloatingActionButton>(R.id.btnAdd)
        fab.bringToFront()
        fab.setOnClickListener {
            showShareDialog()
        }

        lvStudents = findViewById(R.id.lvStudents)
        lvStudents.adapter = adapter
        lvStudents.setOnItemClickListener { _, _, _, _ ->
        }

        tv_empty = findViewById(R.id.tv_empty)

        // Runs after tv_empty is found, because reloadData sets its visibility.
        reloadData()
    }
    private fun reloadData() {
        // load danh sách học sinh

        val studentsList = ClassroomDB.getInstance(this).getStudentsByClassroomId(classroom.id)?: return
        // Reached only when the query returned a list; a null result returns early and leaves the
        // list and the empty label as they were.
        students?.clear()
        students?.addAll(studentsList)
        adapter?.notifyDataSetChanged()

        // hiển thị nếu rỗng
        tv_empty.visibility = if (students.isNullOrEmpty()) View.VISIBLE else View.GONE
    }



    private fun showShareDialog() {
        val dialog = AlertDialog.Builder(this)
        val option = arrayOf<CharSequence>(
            getString(R.string.import_file),
        )
        dialog.setTitle(R.string.add_new_student)
            .setItems(option) { dialog, which ->
                dialog.cancel()
                // which is the index into option, and index 0 is the only entry, the file import.
                when (which) {
                    0 -> importFromFile()
                }
            }
            .setNegativeButton(R.string.cancel) { dialog, which ->
                dialog.cancel()
            }
        dialog.show()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in onCreate arrives as android.R.id.home; finishing returns to
            // the previous screen.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }




    private fun importFromFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        startActivityForResult(intent, READ_REQ)
    }

    private fun pickImage() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_IMAGE)
    }

    private fun scanQRCode() {
        try {
            val intentIntegrator = IntentIntegrator(this@StudentsActivity)
            intentIntegrator.setPrompt("Scan")
            intentIntegrator.setBeepEnabled(true)
            intentIntegrator.setDesiredBarcodeFormats("QR_CODE")
            intentIntegrator.setCaptureActivity(CaptureActivity::class.java)
            intentIntegrator.setOrientationLocked(true)
            intentIntegrator.setBarcodeImageEnabled(true)
            intentIntegrator.initiateScan()
        } catch (ignored: Throwable) {
        }
    }




    private fun callImport(result: String) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for request codes that are not the scanner's, so picker
        // results fall through to the code below.
        val scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (scanningResult != null && scanningResult.contents != null) {
            val contents = scanningResult.contents.toString()
            callImport(contents)
            return
        }
        val returnUri = data?.data
        // A cancelled pick, or a result with no URI, is ignored.
        if (resultCode == RESULT_OK && returnUri != null) {
            when (requestCode) {
                PICK_IMAGE -> handleImage(returnUri)
                READ_REQ -> readTextFromUri(returnUri)
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleImage(returnUri: Uri) {
        try {
            // scan QR code
            val bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(returnUri))
            // One ARGB int per pixel; for example, a 100 by 80 image needs 8000 ints.
            val intArray = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(intArray, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, intArray)
            val bitmap1 = BinaryBitmap(HybridBinarizer(source))
            val reader = QRCodeReader()
            val result = reader.decode(bitmap1)
            callImport(result.text)
        } catch (e: Throwable) {
            // Reached when no QR code is found, when decoding fails, or when the stream cannot be
            // decoded into a bitmap.
            Toast.makeText(this, getString(R.string.qr_invalid), Toast.LENGTH_LONG).show()
        }
    }

    private fun readTextFromUri(returnUri: Uri) {
        val mimeType = contentResolver.getType(returnUri)
        // getType can return null, which is not in mimeTypes, so a file of unknown type is
        // rejected with the toast.
        if (mimeType !in mimeTypes) {
            Toast.makeText(
                this@StudentsActivity,
                R.string.csv_invalid,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        try {
            // .xls files are read with HSSF (type 2) and .xlsx files with XSSF (type 1). Any error
            // thrown while reading ends the import without a message.
            if (mimeType == "application/vnd.ms-excel") {
                importXLSX(returnUri, 2) // đỗi với đuôi xls
            } else {
                importXLSX(returnUri, 1) // đuôi xlsx
            }
        } catch (e: Throwable) {
        }
    }

    // đọc excel
    private fun importXLSX(pathToExcel: Uri, WB_Type: Int) {
        // Đuôi xlsx thì là 1, đuối xls thì là 2
        val inputStream = contentResolver.openInputStream(pathToExcel)
        // If the provider gives no stream, nothing is imported.
        if (inputStream == null) {
            return
        }
        inputStream.use { inputStream ->
            val workbook: Workbook = if (WB_Type == 1) XSSFWorkbook(inputStream) else HSSFWorkbook(inputStream)
            // Only the first sheet is read.
            val sheet = workbook.getSheetAt(0)
            val importList = ArrayList<String>()
            var fCell: Cell?
            var cell: Cell?
            var result: String
            val formatter = DataFormatter()
            for (row in sheet) {
                fCell = row.getCell(0)
                // Reading stops at the first row whose column 0 is missing or empty, so rows after
                // a gap are never imported.
                if (fCell == null || fCell.toString().isEmpty()) {
                    break
                } else {
                    val contactImports = StringBuilder()
                    // cột 0: SBD, cột 1: tên
                    for (i in 0..1) {
                        cell = row.getCell(i)
                        // A missing cell counts as an empty string; a numeric SBD such as 12 comes
                        // out as the text "12".
                        result = cell?.let { formatter.formatCellValue(it) } ?: ""
                        // DataFormatter shows the cell as the sheet does; a ".0" that its format
                        // leaves is still cut. A value like 12.5 keeps its decimals.
                        if (result.endsWith(".0")) {
                            result = result.removeSuffix(".0")
                        }
                        // A blank cell adds no part and no separator, so a row holding only an SBD
                        // becomes "123" with no ";".
                        if (result.isBlank()) {
                            continue
                        }
                        if (contactImports.isNotEmpty()) {
                            contactImports.append(";")
                        }
                        contactImports.append(result)
                    }
                    // For example, SBD 5 and name An give "5;An". Every row is added, including
                    // the header row.
                    importList.add(contactImports.toString())
                }
            }
            import(importList)
        }
    }


    private fun import(resultStudents: ArrayList<String>) {
        try {
            val studentList = ArrayList<Student>()
            // dòng đầu tiên là tiêu đề
            for (i in 1 until resultStudents.size) {
                val list = arrayListOf(
                    resultStudents[i]
                )
                if (list.isNotEmpty()) {
                    // Each row string is "SBD;name", the two parts joined by ";". A row with a
                    // blank cell has no ";" and is skipped; the other rows are still saved.
                    val cT = ArrayList(resultStudents[i].split(";"))
                    if (cT.size < 2) continue
                    val studentNumber = cT[0].trim()
                    // Only the second part is used, so a name that contains ";" is cut at that
                    // point.
                    val name = cT[1].trim()
                    studentList.add(Student(studentNumber, name))
                }
            }
            println("Dung")
            if(studentList.isNotEmpty())
            {
                println("Dung")
                // The database is called only when at least one row parsed into a student.
                ClassroomDB.getInstance(this).updateClassroomWithStudents(classroom.id, studentList)
                // The classroom list reloads its student counts on this result.
                setResult(RESULT_OK)

            }

            // Runs even when nothing was saved, so the list shows whatever the database now holds.
            resetAdapter()
        } catch (e: Exception) {
           // An exception here also skips resetAdapter, so the list is not refreshed.
           Log.e("StudentsActivity", "Lỗi xảy ra trong import: ${e.message}")
        }
    }

    private fun resetAdapter() {
        // Unlike reloadData, this builds a new list and a new adapter instead of refilling the old
        // ones.
        this.students = ClassroomDB.getInstance(this).getStudentsByClassroomId(classroom.id)
        if (this.students != null) {
            this.adapter = StudentsAdapter(this, this.students!!)
            lvStudents.adapter = adapter
            adapter!!.notifyDataSetChanged()
        }
        tv_empty.visibility = if (students.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

}
