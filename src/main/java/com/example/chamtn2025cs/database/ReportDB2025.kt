/*
 * Keeps one row per graded answer sheet in a SQLite table. Identifiers, file names, score and
 * student code are stored as text next to two answer lists serialized to JSON with Gson.
 * saveQuestionAnswer writes a row stamped with the current time. The two getQuestionAnswers
 * overloads read rows back by quiz id, optionally also by key code, and decode the JSON.
 * deleteFile removes rows by file name, and the shared helper is obtained through getInstance.
 */
package com.example.chamtn2025cs.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.QuestionAnswer
import com.example.chamtn2025cs.model.SelectedAnswer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ReportDB2025 private constructor(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME,
    null, DATABASE_VERSION) {
    companion object{
        private const val DATABASE_NAME = "report2025.db"
        /**
         * Any version change makes onUpgrade drop the table, so stored reports are deleted rather
         * than migrated.
         */
        private const val DATABASE_VERSION = 4
        private const val TABLE_NAME = "report"
        private const val QUIZ_ID = "id"
        private const val KEY_ID = "keyCode"
        private const val FILE_NAME = "fileName"
        private const val FILE_NAME_STUDENT = "fileNameStudent"
        private const val SCORE = "score"
        private const val STD_CODE = "stdCode"
        private const val QUESTION_ANSWER = "questionAnswers"
        private const val SELECTED_QUESTION_ANSWER = "selectedQuestionAnswers"
        private const val  TYPE = "type"
        private const val TIME = "time"
        private var instance: ReportDB2025? = null
        @Synchronized
        fun getInstance(context: Context): ReportDB2025 {
            // Nothing is cached here; the init block stores each new object in instance, which is
            // what later calls return.
            return instance ?: ReportDB2025(context)
        }
    }

    init {
        instance = this
    }

    override fun onCreate(db: SQLiteDatabase) {
          // This column order fixes the positions that getQuestionAnswers(quizId) reads by index:
          // 0 id, 1 keyCode, 2 fileName, 3 fileNameStudent, 4 score, 5 stdCode, 6 questionAnswers,
          // 7 selectedQuestionAnswers, 8 type, 9 time.
          val createTable = "CREATE TABLE $TABLE_NAME(${"$QUIZ_ID TEXT, $KEY_ID TEXT, $FILE_NAME TEXT, $FILE_NAME_STUDENT TEXT, $SCORE TEXT, $STD_CODE TEXT, $QUESTION_ANSWER TEXT, $SELECTED_QUESTION_ANSWER TEXT, $TYPE TEXT, $TIME LONG"})"
        db.execSQL(createTable)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val dropIfExists = "DROP TABLE IF EXISTS $TABLE_NAME"
        db.execSQL(dropIfExists)
        onCreate(db)
    }

    /**
     * Every call adds a new row, even when the quiz and key pair already exists; the type column
     * is not written here, and time is taken from the system clock in milliseconds.
     */
    fun <T> saveQuestionAnswer(quizId: String, keyId: String, fileName: String?, fileNameStudent: String?, questionAnswers: ArrayList<T>, selectedQuestionAnswers: ArrayList<T>, score : String?, stdCode: String) {
        val db = this.writableDatabase
        val value = ContentValues()
        value.put(QUIZ_ID,quizId)
        value.put(KEY_ID,keyId)
        value.put(FILE_NAME, fileName)
        value.put(FILE_NAME_STUDENT, fileNameStudent)
        value.put(SCORE, score)
        value.put(STD_CODE, stdCode)
        value.put(TIME,System.currentTimeMillis())
        val gson = Gson()
        // The readers decode these columns as ArrayList<Answer> and ArrayList<SelectedAnswer>, so
        // the elements passed in need to serialize to those shapes.
        value.put(QUESTION_ANSWER, gson.toJson(questionAnswers, object : TypeToken<ArrayList<T>>(){}.type))
        value.put(SELECTED_QUESTION_ANSWER, gson.toJson(selectedQuestionAnswers, object : TypeToken<ArrayList<T>>(){}.type) )
        db.insert(TABLE_NAME, null, value)
    }

    //get question answer have same quizId and keyId
    fun getQuestionAnswers(quizId: String, keyId: String ): java.util.ArrayList<java.util.ArrayList<Answer>> {
        // Returns one decoded answer list per matching row, in cursor order, and an empty outer
        // list when nothing matches.
        val db = this.readableDatabase
        val listAnswers = java.util.ArrayList<java.util.ArrayList<Answer>>()
        val selectQuery = "SELECT $QUESTION_ANSWER FROM $TABLE_NAME WHERE $QUIZ_ID=? and $KEY_ID=?"
        val cursor = db.rawQuery(selectQuery, arrayOf(quizId, keyId))
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // Index 0 is questionAnswers here because the SELECT names only that column.
                val questionAnswerJson = cursor.getString(0)
                val questionAnswers = Gson().fromJson<ArrayList<Answer>>(questionAnswerJson, object : TypeToken<ArrayList<Answer>>(){}.type)
                listAnswers.add(questionAnswers)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return listAnswers
    }

    /**
     * This overload returns every row for the quiz whatever its key code, packing both JSON lists
     * and the text fields into a QuestionAnswer.
     */
    fun getQuestionAnswers(quizId: String): ArrayList<QuestionAnswer> {
        val db = this.readableDatabase
        val listAnswers = ArrayList<QuestionAnswer>()
        val selectQuery = "SELECT * FROM $TABLE_NAME WHERE $QUIZ_ID=?"
        val cursor = db.rawQuery(selectQuery, arrayOf(quizId))
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                //questionAnswers
                val questionAnswerJson = cursor.getString(6)
                // Indices 6 and 7, and those read below, depend on SELECT * returning columns in
                // the order onCreate declared them.
                val questionAnswers: ArrayList<Answer> = Gson().fromJson(questionAnswerJson, object :
                    TypeToken<ArrayList<Answer>>(){}.type)
                //selectedQuestionAnswers
                val selectedQuestionAnswerJson = cursor.getString(7)
                val selectedQuestionAnswers: ArrayList<SelectedAnswer> = Gson().fromJson(selectedQuestionAnswerJson, object :
                    TypeToken<ArrayList<SelectedAnswer>>(){}.type)
                //quiz id, key code, student file name, score, student code
                val keyId = cursor.getString(0)
                // keyId above holds column 0, the quiz id column, and this line reads column 1,
                // the key code; column 2, fileName, is not read.
                val keyCode = cursor.getString(1)
                val fileNameStudent = cursor.getString(3)
                val score = cursor.getString(4)
                val stdCode = cursor.getString(5)
                // Values are passed to QuestionAnswer by position.
                val questionAnswer = QuestionAnswer(keyId,keyCode,fileNameStudent,score, stdCode, questionAnswers, selectedQuestionAnswers)
                listAnswers.add(questionAnswer)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return listAnswers
    }
    fun deleteFile(fileName: String?) {
        val db = this.writableDatabase
        // Deletes every row whose fileName matches, across all quizzes and keys.
        db.delete(TABLE_NAME, "$FILE_NAME=?", arrayOf(fileName))
    }
}
