/*
 * Stores quiz definitions per user in one SQLite table, with one row per quiz holding its section
 * count, question counts per part and per-question scores. Callers get the shared helper through
 * getInstance. They insert with addQuiz, remove by quiz id with deleteQuiz, and read a user's
 * quizzes back with getAllQuizzes, which rebuilds Quiz objects through the null-tolerant cursor
 * readers at the end of the class. The column list in data is the single schema definition: it is
 * used to create the table and, on a version bump, to decide which old columns survive the
 * rebuild.
 */
package com.example.chamtn2025cs.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import com.example.chamtn2025cs.model.Quiz

/**
 * The private constructor forces creation through getInstance; SQLiteOpenHelper opens the database
 * file lazily on the first writableDatabase or readableDatabase access.
 */
class QuizDB private constructor(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * These column definitions go straight into CREATE TABLE, and getTableColumns parses the same
     * text by splitting on commas and taking each piece's first word as the name, so every entry
     * must stay in "name TYPE" form separated by commas.
     */
    val data = "userId TEXT, id TEXT, name TEXT, date TEXT, numberOfSection  INTEGER, numberOfQuestionPart1  INTEGER,scorePerOnePart1 REAL, numberOfQuestionPart2  INTEGER, scorePerOnePart21 REAL, scorePerOnePart22 REAL," +
            "scorePerOnePart23 REAL, scorePerOnePart24 REAL, numberOfQuestionPart3 INTEGER, scorePerOnePart3 REAL,  hasStdCode  INTEGER, form INTEGER"

    init {
        // This fills the cache that getInstance reads, since getInstance itself only constructs
        // and never assigns instance.
        instance = this
    }

    companion object {
        private const val DATABASE_NAME = "quiz.db"
        /**
         * Raising this number makes the next open call onUpgrade, which rebuilds the table from
         * data.
         */
        private const val DATABASE_VERSION = 10
        private const val TABLE_NAME = "quizzes"
        private const val ID = "id"
        private const val NAME = "name"
        private const val FORM = "form"
        private const val HAS_STD_CODE = "hasStdCode"
        private const val NUMBER_OF_SECTION = "numberOfSection"
        private const val NUMBER_OF_QUESTION_PART1 = "numberOfQuestionPart1"
        private const val NUMBER_OF_QUESTION_PART2 = "numberOfQuestionPart2"
        private const val NUMBER_OF_QUESTION_PART3 = "numberOfQuestionPart3"
        private const val SCORE_PER_ONE_PART1 = "scorePerOnePart1"
        private const val SCORE_PER_ONE_PART21 = "scorePerOnePart21"
        private const val SCORE_PER_ONE_PART22 = "scorePerOnePart22"
        private const val SCORE_PER_ONE_PART23 = "scorePerOnePart23"
        private const val SCORE_PER_ONE_PART24 = "scorePerOnePart24"
        private const val SCORE_PER_ONE_PART3 = "scorePerOnePart3"
        private const val USER_ID = "userId"
        private const val DATE = "date"
        private var instance: QuizDB? = null
        @Synchronized
        fun getInstance(context: Context): QuizDB {
            // @Synchronized on the companion keeps two threads from both constructing a helper on
            // the first call.
            return instance ?: QuizDB(context)
        }
    }
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_NAME($data)")
    }

    /**
     * The table is rebuilt the same way whatever oldVersion and newVersion are, so columns removed
     * from data lose their values and newly added columns start as NULL.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The column list must be read here, while the table still has its original name and
        // before the rename below.
        val cols = getTableColumns(db, TABLE_NAME).let { TextUtils.join(", ", it) }
        db.execSQL("ALTER TABLE $TABLE_NAME RENAME TO ${TABLE_NAME}_backup")
        db.execSQL("CREATE TABLE $TABLE_NAME($data)")
        // Example: if the old table had userId, id, name and an extra column oldCol, cols is
        // "userId, id, name", and oldCol's values are discarded along with the backup.
        db.execSQL("INSERT INTO $TABLE_NAME($cols) SELECT $cols FROM ${TABLE_NAME}_backup")
        db.execSQL("DROP TABLE ${TABLE_NAME}_backup")
    }

    // Columns of the existing table that are still part of the current schema
    private fun getTableColumns(db: SQLiteDatabase, tableName: String): List<String> {
        val columns = mutableListOf<String>()
        val c = db.rawQuery("pragma table_info($tableName);", null)
        val nameIndex = c.getColumnIndex("name")
        while (c.moveToNext()) {
            if (nameIndex != -1) {
                // The check compares against each column name declared in data, so only old
                // columns whose whole name is in the current schema pass.
                c.getString(nameIndex).takeIf { name -> data.split(",").any { it.trim().substringBefore(" ") == name } }?.let { columns.add(it) }
            }
        }
        c.close()
        return columns
    }
    /**
     * Each call inserts a new row; data declares no key or UNIQUE constraint, so adding the same
     * quiz twice stores two rows, and insert's -1 failure result is not checked.
     */
    fun addQuiz(userId:String, quiz: Quiz) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(USER_ID, userId)
            put(ID, quiz.id)
            put(NAME, quiz.name)
            put(DATE, quiz.date)
            put(NUMBER_OF_SECTION, quiz.numberOfSection)
            put(NUMBER_OF_QUESTION_PART1, quiz.numberOfQuestionPart1)
            put(SCORE_PER_ONE_PART1, quiz.scorePerOnePart1)
            put(NUMBER_OF_QUESTION_PART2, quiz.numberOfQuestionPart2)
            put(SCORE_PER_ONE_PART21, quiz.scorePerOnePart21)
            put(SCORE_PER_ONE_PART22, quiz.scorePerOnePart22)
            put(SCORE_PER_ONE_PART23, quiz.scorePerOnePart23)
            put(SCORE_PER_ONE_PART24, quiz.scorePerOnePart24)
            put(NUMBER_OF_QUESTION_PART3, quiz.numberOfQuestionPart3)
            put(SCORE_PER_ONE_PART3, quiz.scorePerOnePart3)
            put(HAS_STD_CODE, quiz.hasStdCode)
            put(FORM, quiz.form)
        }
        db.insert(TABLE_NAME, null, values)
    }
    fun deleteQuiz(id: String?) {
        val db = this.writableDatabase
        // Removes every row with this quiz id, whichever user it belongs to.
        db.delete(TABLE_NAME, "${ID}=?", arrayOf(id))
    }

    /**
     * Returns null rather than an empty list when the user has no rows at all; a user whose rows
     * are all skipped by the null check below gets an empty list instead.
     */
    fun getAllQuizzes(userId:String): ArrayList<Quiz>? {
        val selectQuery = "SELECT * FROM $TABLE_NAME WHERE $USER_ID=?"
        val cursor = this.readableDatabase.rawQuery(selectQuery, arrayOf(userId))
        this.readableDatabase
        var list: ArrayList<Quiz> ? = null
        if (cursor.moveToFirst()) {
            list = arrayListOf()
            do {
                val id = cursor.safeGetString(ID)
                val name = cursor.safeGetString(NAME)
                // If a column is missing from the cursor, the numeric fields fall back to 0 or 0.0
                // through the safeGet helpers.
                val form = cursor.safeGetInt(FORM)
                val stdCode = cursor.safeGetInt(HAS_STD_CODE)
                val numberOfSection = cursor.safeGetInt(NUMBER_OF_SECTION)
                val numberOfQuestionPart1 = cursor.safeGetInt(NUMBER_OF_QUESTION_PART1)
                val numberOfQuestionPart2 = cursor.safeGetInt(NUMBER_OF_QUESTION_PART2)
                val numberOfQuestionPart3 = cursor.safeGetInt(NUMBER_OF_QUESTION_PART3)
                val scorePerOnePart1 = cursor.safeGetDouble(SCORE_PER_ONE_PART1)
                val scorePerOnePart21 = cursor.safeGetDouble(SCORE_PER_ONE_PART21)
                val scorePerOnePart22 = cursor.safeGetDouble(SCORE_PER_ONE_PART22)
                val scorePerOnePart23 = cursor.safeGetDouble(SCORE_PER_ONE_PART23)
                val scorePerOnePart24 = cursor.safeGetDouble(SCORE_PER_ONE_PART24)
                val scorePerOnePart3 = cursor.safeGetDouble(SCORE_PER_ONE_PART3)
                val date = cursor.safeGetString(DATE)

                // Rows without an id, name or date are left out.
                if (id != null && name != null && date != null) {
                    // Arguments go to Quiz by position, in an order different from the table's
                    // (form and stdCode follow name, and date comes last).
                    list.add(
                        Quiz(id, name, form, stdCode, numberOfSection, numberOfQuestionPart1, scorePerOnePart1,
                            numberOfQuestionPart2, scorePerOnePart21, scorePerOnePart22, scorePerOnePart23, scorePerOnePart24,
                            numberOfQuestionPart3, scorePerOnePart3, date)
                    )
                }
            } while (cursor.moveToNext())

        }
        cursor.close()
        return list
    }

    /**
     * These Cursor extensions are declared as members, so they can only be used inside this class;
     * each looks its column up by name and returns null or the default when getColumnIndex gives
     * -1.
     */
    fun Cursor.safeGetString(columnName: String): String? {
        val index = getColumnIndex(columnName)
        return if (index != -1) getString(index) else null
    }

    fun Cursor.safeGetInt(columnName: String, defaultValue: Int = 0): Int {
        val index = getColumnIndex(columnName)
        return if (index != -1) getInt(index) else defaultValue
    }

    fun Cursor.safeGetDouble(columnName: String, defaultValue: Double = 0.0): Double {
        val index = getColumnIndex(columnName)
        return if (index != -1) getDouble(index) else defaultValue
    }

}
