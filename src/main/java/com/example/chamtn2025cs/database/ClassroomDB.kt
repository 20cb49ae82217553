/*
 * Stores classrooms in one SQLite table, grouped by user id, with each classroom's student list
 * kept as a JSON string made by Gson. getInstance hands out one shared helper, and each method
 * opens writableDatabase or readableDatabase as it needs. On a schema version change, onUpgrade
 * rebuilds the table from the column string in data and copies over the columns that both layouts
 * share. Classrooms read by getAllClassrooms carry no students; getStudentsByClassroomId decodes
 * those separately.
 */
package com.example.chamtn2025cs.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import com.example.chamtn2025cs.model.Classroom
import com.example.chamtn2025cs.model.Student
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ClassroomDB private constructor(context: Context) : SQLiteOpenHelper(context,
    DATABASE_NAME, null,
    DATABASE_VERSION
) {
    /**
     * This one column list both creates the table and, in getTableColumns, decides which old
     * columns survive an upgrade. Existing databases only pick up a change here when
     * DATABASE_VERSION is raised.
     */
    val data = "userId TEXT, id TEXT, name TEXT, date TEXT, numberOfStudents INTEGER, students TEXT, quizId TEXT"

    init {
        // Stores the new object in the companion, so later getInstance calls return it.
        instance = this
    }

    companion object {
        private const val DATABASE_VERSION = 11
        private const val DATABASE_NAME = "classroom.db"
        private const val TABLE_NAME = "classrooms"

        private const val USER_ID = "userId"
        private const val ID = "id"
        private const val QUIZ_ID = "quizId"
        private const val DATE = "date"
        private const val NAME = "name"
        private const val NUMBER_OF_STUDENTS = "numberOfStudents"
        private const val STUDENTS = "students"

        @Synchronized
        fun getInstance(context: Context): ClassroomDB {
            // Because this is synchronized and init sets instance, concurrent first calls build
            // only one helper.
            return instance ?: ClassroomDB(context)
        }

        private var instance: ClassroomDB? = null
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_NAME($data)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The names are read from the old table before the rename, so res holds only the columns
        // both layouts share. For example, an old table without quizId copies the other six
        // columns, and quizId starts as null.
        val res = TextUtils.join(", ", getTableColumns(db, TABLE_NAME))
        // The rename, create, copy and drop must run in this order. The copy reads from the
        // backup, so dropping the backup earlier would lose every row.
        db.execSQL("ALTER TABLE $TABLE_NAME RENAME TO ${TABLE_NAME}_backup")
        db.execSQL("CREATE TABLE $TABLE_NAME($data)")
        db.execSQL("INSERT INTO $TABLE_NAME($res) SELECT $res FROM ${TABLE_NAME}_backup")
        db.execSQL("DROP TABLE ${TABLE_NAME}_backup")
    }

    // Hàm để lấy danh sách tên cột hiện tại của bảng
    private fun getTableColumns(db: SQLiteDatabase, tableName: String): List<String> {
        val columns = mutableListOf<String>()
        // table_info returns one row per column of the table, with the column's name in its name
        // field.
        val cursor = db.rawQuery("pragma table_info($tableName);", null)
        val nameColumnIndex = cursor.getColumnIndex("name")

        while (cursor.moveToNext()) {
            val columnName = if (nameColumnIndex != -1) cursor.getString(nameColumnIndex) else null
            // Only old columns whose whole name is declared in data count as kept.
            if (columnName != null && data.split(",").any { it.trim().substringBefore(" ") == columnName }) {
                columns.add(columnName)
            }
        }
        cursor.close()
        return columns
    }

    fun addClassroom(userId: String, classroom: Classroom) {
        val db = writableDatabase
        val values = ContentValues()
        // numberOfStudents is stored from the Classroom as given, not counted from this list.
        val listStudentString = Gson().toJson(classroom.students)
        values.put(USER_ID, userId)
        values.put(ID, classroom.id)
        values.put(NAME, classroom.name)
        values.put(DATE, classroom.date)
        values.put(NUMBER_OF_STUDENTS, classroom.numberOfStudents)
        values.put(QUIZ_ID, classroom.quizId)
        values.put(STUDENTS, listStudentString)
        // The table has no key constraint, so adding the same id twice leaves two rows. Later
        // updates and deletes by that id then touch both.
        db.insert(TABLE_NAME, null, values)
    }

    fun updateClassroomWithStudents(
        classroomId: String,
        students: ArrayList<Student>
    ){
        val db = writableDatabase
        val values = ContentValues()
        val listStudentString = Gson().toJson(students)
        // The count comes from the same list, which keeps the two columns consistent.
        values.put(NUMBER_OF_STUDENTS, students.size)
        values.put(STUDENTS, listStudentString)
        db.update(TABLE_NAME, values, "$ID=?", arrayOf(classroomId))
    }

    fun updateClassroomWithQuizId(
        classroomId: String,
        quizId: String
    ){
        val db = writableDatabase
        val values = ContentValues()
        values.put(QUIZ_ID, quizId)
        db.update(TABLE_NAME, values, "$ID=?", arrayOf(classroomId))
    }

    fun clearQuizIdForClassroom(quizId: String) {
        val db = writableDatabase
        val values = ContentValues()
        values.putNull(QUIZ_ID) // Đặt quizId thành null cho các lớp có quizId khớp
        // Every classroom linked to the quiz is unlinked, not only the first.
        db.update(TABLE_NAME, values, "$QUIZ_ID=?", arrayOf(quizId))
    }

    fun deleteClassroom(id: String?) {
        val db = this.writableDatabase
        db.delete(TABLE_NAME, "$ID=?", arrayOf(id))
    }

    /**
     * Returns null rather than an empty list when the user has no rows. Rows lacking id, name or
     * date are skipped, and students is left null.
     */
    fun getAllClassrooms(userId: String): ArrayList<Classroom>? {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $USER_ID=?", arrayOf(userId))
        var list: ArrayList<Classroom>? = null
        if (cursor.moveToFirst()) {
            list = ArrayList()
            do {
                val id = cursor.safeGetString(ID)
                val name = cursor.safeGetString(NAME)
                val numberOfStudents = cursor.safeGetInt(NUMBER_OF_STUDENTS)
                val date = cursor.safeGetString(DATE)
                val quizId = cursor.safeGetString(QUIZ_ID)
                if(id != null && name != null && date != null) {
                    list.add(Classroom(id, name, numberOfStudents, date, null, quizId))
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun getStudentsByClassroomId(classroomId: String): ArrayList<Student>? {
        val db = readableDatabase
        val gson = Gson()
        val type = object : TypeToken<List<Student>>() {}.type // Lấy kiểu List<Student>
        val cursor = db.rawQuery("SELECT $STUDENTS FROM $TABLE_NAME WHERE $ID=?", arrayOf(classroomId))
        var list: ArrayList<Student>? = null

        if (cursor.moveToFirst()) {
            val listStudentString = cursor.safeGetString(STUDENTS)
            // Gson writes a null student list as the text null. Both that text and a SQL NULL give
            // an empty list, while an unknown classroom id gives null.
            if (listStudentString != null && listStudentString != "null") {
                val studentsList: List<Student> = gson.fromJson(listStudentString, type)
                list = ArrayList(studentsList)
            } else {
                list = ArrayList()
            }
        }
        cursor.close()
        return list
    }

    fun getClassroomIdFromQuizId(quizId: String): String? {
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT $ID FROM $TABLE_NAME WHERE $QUIZ_ID = ?",
            arrayOf(quizId)
        )
        var classroomId: String? = null
        // Only the first matching row is used when several classrooms share the quiz.
        if (cursor.moveToFirst()) {
            classroomId = cursor.safeGetString(ID)
        }
        cursor.close()
        return classroomId
    }

    /**
     * Returns null when the column is not in the cursor, for example when the query did not select
     * it.
     */
    fun Cursor.safeGetString(columnName: String): String? {
        val index = getColumnIndex(columnName)
        return if (index != -1) getString(index) else null
    }

    /**
     * The default is used only for a missing column; a NULL value is left to getInt.
     */
    fun Cursor.safeGetInt(columnName: String, defaultValue: Int = 0): Int {
        val index = getColumnIndex(columnName)
        return if (index != -1) getInt(index) else defaultValue
    }

    fun Cursor.safeGetDouble(columnName: String, defaultValue: Double = 0.0): Double {
        val index = getColumnIndex(columnName)
        return if (index != -1) getDouble(index) else defaultValue
    }
}
