/*
 * Lists the classrooms that ClassroomDB returns for the grade given by GradeUtils.kickOut, newest
 * first by creation date. onCreate wires the add button, a tap on an item (opens StudentsActivity
 * and reloads on RESULT_OK) and a long press (delete option), then loads the list. The
 * `classrooms` field is the shared backing list. Creating or deleting a classroom writes to
 * ClassroomDB, changes that list, then rebuilds the adapter from a fresh sorted copy. Dates are
 * stored as "yyyy-MM-dd HH:mm:ss" strings and parsed back to milliseconds for sorting.
 */
package com.example.chamtn2025cs

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.chamtn2025cs.adapter.ClassroomsAdapter
import com.example.chamtn2025cs.database.ClassroomDB
import com.example.chamtn2025cs.databinding.NewClassroomBinding
import com.example.chamtn2025cs.model.Classroom
import com.example.chamtn2025cs.utils.GradeUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class ClassroomsActivity : AppCompatActivity() {
    /**
     * Unsorted backing list; the adapter always gets a sorted copy, so ListView positions do not
     * match indexes here, which is why delete looks the item up through the adapter.
     */
    private var classrooms = arrayListOf<Classroom>()
    private lateinit var lvClassrooms: ListView
    private lateinit var tv_empty: TextView
    private lateinit var newClassroomLauncher: ActivityResultLauncher<Intent>
    private var adapter: ClassroomsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classroom)
        var actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Các lớp học"
        }

        tv_empty = findViewById(R.id.tv_empty)

        // Shared by the item click to open StudentsActivity; only a RESULT_OK return triggers a
        // full reload from ClassroomDB.
        newClassroomLauncher =
            this.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) {
                if (it.resultCode == RESULT_OK) {
                    loadClassrooms()
                }
            }
        val btnAdd = findViewById<FloatingActionButton>(R.id.btnAdd)
        btnAdd.bringToFront()
        btnAdd.setOnClickListener {
            newClassroom()
        }
        lvClassrooms = findViewById<ListView>(R.id.lvClassrooms)

        lvClassrooms.setOnItemClickListener { parent, view, position, id ->
            val cls = parent.getItemAtPosition(position) as Classroom
            val intent = Intent(this, StudentsActivity::class.java)
            // Classroom travels as an Intent extra, so it must be Serializable or Parcelable.
            intent.putExtra("classroom", cls)
            newClassroomLauncher.launch(intent)
        }

        lvClassrooms.setOnItemLongClickListener { parent, view, position, id ->
            showOption(position)
            // Returning true consumes the long press so the normal item click does not also fire.
            true
        }
        loadClassrooms()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadClassrooms() {
        // A null from kickOut stops loading and leaves the list and adapter untouched.
        val selectedGrade =
            GradeUtils.kickOut(this) ?: return
        // A null result from the database becomes an empty list.
        classrooms = (ClassroomDB.getInstance(this).getAllClassrooms(selectedGrade) ?: arrayListOf())

        // This local copy shadows the field. Passing o2 before o1 gives descending order, e.g.
        // 11:00 is listed before 10:00. A null parse counts as Long.MAX_VALUE, so such entries
        // sort first.
        val classrooms = classrooms.sortedWith { o1, o2 ->
            compareValues(
                o2.date.let { parseDate(it) } ?: Long.MAX_VALUE,
                o1.date.let { parseDate(it) } ?: Long.MAX_VALUE)
        }

        // `this.classrooms` is the field, which has the same contents as the sorted copy.
        tv_empty.visibility = if (this.classrooms.isEmpty()) View.VISIBLE else View.GONE
        adapter = ClassroomsAdapter(this, classrooms)
        lvClassrooms.adapter = adapter
    }

    private fun newClassroom() {
        val binding = NewClassroomBinding.inflate(layoutInflater)
        val editClassroomName = binding.edtClassroomName
        // Drops backslash, /, +, ~, ^, %, @ and * from typed or pasted text. For a paste of "A/B"
        // (start 0, end 3) the builder gets "AB", whose length 2 is not 3, so "AB" replaces the
        // input. Returning null keeps the input unchanged.
        editClassroomName.filters = arrayOf(InputFilter { source, start, end, _, _, _ ->
            val string = StringBuilder()
            for (i in start..end - 1) {
                val oneChar = source[i].toString()
                if (!oneChar.matches(Regex("[\\\\/+~^%@*]"))) {
                    string.append(source[i])
                }
            }
            if (string.length == end - start) null else string.toString()
        })

        val builder = AlertDialog.Builder(this)
        builder.setView(binding.root)
        builder.setMessage(getString(R.string.new_classroom))
        builder.setPositiveButton(
            R.string.ok,
            DialogInterface.OnClickListener { dialogInterface, which ->
                dialogInterface.cancel()
                // The dialog is cancelled before validation, so an empty name still closes it and
                // the user must open it again.
                val className = editClassroomName.text.toString()
                // Uses the same pattern as parseDate so the stored date can be parsed back for
                // sorting.
                val createdAt =
                    SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.getDefault()
                    ).format(Date()).toString()
                val classId = UUID.randomUUID().toString()
                val newClassroom = Classroom(
                    id = classId,
                    name = className,
                    numberOfStudents = 0,
                    date = createdAt,
                    students = null,
                    quizId = null
                )
                // An empty name shows the error and creates nothing.
                if (TextUtils.isEmpty(editClassroomName.text)) {
                    Toast.makeText(this, R.string.error_classroom_name, Toast.LENGTH_LONG).show()
                    return@OnClickListener
                }
                val firebaseUser = FirebaseAuth.getInstance().currentUser
                // Kiểm tra nếu chưa đăng nhập
                if (firebaseUser == null ) {
                    // With no current user, the code signs out, opens LoginActivity and finishes
                    // this screen so Back does not return to it.
                    FirebaseAuth.getInstance().signOut()
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                else {
                    // Writes to the database first, then to the in-memory list, then rebuilds the
                    // sorted adapter.
                    ClassroomDB.getInstance(this).addClassroom(firebaseUser.uid, newClassroom)
                    classrooms.add(newClassroom)

                                    updateAdapterWithSortedClassrooms()

                }

                // Runs after the null-user branch too; after a successful add the adapter is
                // already the new one.
                adapter?.notifyDataSetChanged()
            })
        builder.setNegativeButton(
            R.string.cancel
        ) { dialogInterface, which ->
            dialogInterface.cancel()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Returns epoch milliseconds. Any exception yields the current time, so an unreadable date
     * sorts as if just created. Null comes back only when parse itself returns null.
     */
    private fun parseDate(date: String): Long? {
        try {
            return SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault()
            ).parse(date)?.time
        } catch (e: Throwable) {
            return Date().time
        }
    }

    private fun showOption(position: Int) {
        // The single entry has index 0, which is the only index that leads to delete.
        val items = arrayOf<String>("Xoá")
        val builder = AlertDialog.Builder(this)

        builder.setItems(
            items
        ) { dialog, which ->
            dialog.cancel()
            if (which == 0) {
                delete(position)
            }
        }
        builder.setNegativeButton(
            R.string.cancel
        ) { dialog, which ->
            dialog.cancel()
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun delete(position: Int) {
        // Xoá class khỏi db
        val classroom = adapter!!.getItem(position) ?: return
        val builder = AlertDialog.Builder(this)

        builder.setMessage("Xác nhận xoá lớp học!")
        builder.setPositiveButton(R.string.ok) { dialog, which ->
            dialog.cancel()

            ClassroomDB.getInstance(this).deleteClassroom(classroom.id)
            // Removes the first element equal to the chosen classroom.
            classrooms.remove(classroom)
            tv_empty.visibility = if (classrooms.isEmpty()) View.VISIBLE else View.GONE

            updateAdapterWithSortedClassrooms()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, which ->
            dialog.cancel()
        }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Unlike loadClassrooms, null parse results are not replaced here. compareValues treats null
     * as smallest, so with the reversed arguments those entries sort last.
     */
    private fun updateAdapterWithSortedClassrooms() {
        val sortedClassrooms = classrooms.sortedWith { o1, o2 ->
            compareValues(
                o2.date.let { parseDate(it) },
                o1.date.let { parseDate(it) }
            )
        }

        adapter = ClassroomsAdapter(this, sortedClassrooms)
        lvClassrooms.adapter = adapter
        tv_empty.visibility = if (classrooms.isEmpty()) View.VISIBLE else View.GONE
    }
}
