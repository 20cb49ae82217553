/*
 * Keeps graded results, without answer lists, in score2025.db, a table with the same columns as
 * ScoreDB's. saveResult upserts type -1 rows and appends rows of any other type. The two list
 * queries return matching rows newest first, mapped into Score objects, and deleteFile removes
 * rows by file name. getInstance returns one shared helper, which its init block registers.
 */
package com.example.chamtn2025cs.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.example.chamtn2025cs.model.Score
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class ScoreDB2025 private constructor(context: Context) : SQLiteOpenHelper(
    context, DATABASE_NAME, null,
    DATABASE_VERSION
) {

    init {
        instance = this
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createTable = (("CREATE TABLE " + TABLE_NAME + "("
                + QUIZ_ID + " TEXT, "
                + KEY_ID + " TEXT, "
                + FILE_NAME + " TEXT, "
                + FILE_NAME_STUDENT + " TEXT, "
                + SCORE + " TEXT, "
                + STD_CODE + " TEXT, "
                + ANSWER + " TEXT, "
                + TYPE + " TEXT, "
                + TIME + " LONG"
                + ")")
                )

        db.execSQL(createTable)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Dropping and recreating the table means any DATABASE_VERSION change discards all stored
        // results.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun saveResult(
        quizId: String,
        keyId: String,
        fileName: String?,
        fileNameStudent: String?,
        score: String,
        stdCode: String,
        type: Int
    ) {
        val db = this.writableDatabase
        // No answers value is put, so that column stays null on every row this method writes.
        val values = ContentValues().apply {
            put(QUIZ_ID, quizId)
            put(KEY_ID, keyId)
            put(FILE_NAME, fileName)
            put(FILE_NAME_STUDENT, fileNameStudent)
            put(TYPE, type)
            put(SCORE, score)
            put(STD_CODE, stdCode)
            put(TIME, System.currentTimeMillis())
        }
        // Type -1 keeps a single row per quiz and key; other types always add a new row
        if (type == -1) {
            val result = db.update(
                TABLE_NAME, values, "$QUIZ_ID=? and $TYPE=? and $KEY_ID=?",
                arrayOf(quizId, type.toString(), keyId)
            )

            if (result == 0)
                db.insert(TABLE_NAME, null, values)

        } else {
            db.insert(TABLE_NAME, null, values)
        }
    }

    /**
     * Reads the answers column of the first matching row; for rows written by saveResult that
     * column is null, and Gson returns null for null JSON, so the result is null too.
     */
    fun <T> getKey(
        quizId: String,
        keyId: String,
        type: Int,
        classOfT: Class<T>
    ): ArrayList<T>? {
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT $ANSWER FROM $TABLE_NAME WHERE $QUIZ_ID=? and $TYPE=? and $KEY_ID=?",
            arrayOf(quizId, type.toString(), keyId)
        )
        if (cursor.moveToFirst()) {
            val data = cursor.getString(0)
            val list: ArrayList<T>? = Gson().fromJson(
                data,
                TypeToken.getParameterized(ArrayList::class.java, classOfT).type
            )
            cursor.close()
            return list
        }
        cursor.close()
        return null
    }

    /**
     * Returns every result of the quiz with the given type, newest time first, or an empty list
     * when none match.
     */
    fun getListFileNameByType(quizId: String, type: Int): ArrayList<Score> {
        val db = this.readableDatabase
        val score = ArrayList<Score>()
        val cursor = db.rawQuery(
            "SELECT * FROM $TABLE_NAME WHERE $QUIZ_ID=? AND $TYPE=? ORDER BY $TIME DESC",
            arrayOf(quizId, type.toString())
        )
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // The indexes follow the CREATE TABLE column order that SELECT * returns: 2
                // fileName, 3 fileNameStudent, 4 score, 1 keyCode, 5 stdCode. Reordering the
                // columns in onCreate would shift these values into the wrong Score arguments.
                score.add(Score(cursor.getString(2),cursor.getString(3), cursor.getString(4), cursor.getString(1), cursor.getString(5)))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return score
    }

    /**
     * Works like getListFileNameByType but is also narrowed to one key code, and uses the same
     * column indexes for Score.
     */
    fun getListFileName(quizId: String, type: Int, keyId: String): ArrayList<Score> {
        val db = this.readableDatabase
        val keys = ArrayList<Score>()
        val cursor = db.rawQuery(
            "SELECT * FROM $TABLE_NAME WHERE $QUIZ_ID=? AND $TYPE=? AND $KEY_ID=? ORDER BY $TIME DESC",
            arrayOf(quizId, type.toString(), keyId)
        )
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                keys.add(Score(cursor.getString(2),cursor.getString(3), cursor.getString(4), cursor.getString(1), cursor.getString(5)))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return keys
    }

    /**
     * Deletes every row whose fileName matches, across all quizzes, keys and types.
     */
    fun deleteFile(fileName: String?) {
        val db = this.writableDatabase
        db.delete(TABLE_NAME, "$FILE_NAME=?", arrayOf(fileName))
    }

    companion object {
        private const val DATABASE_NAME = "score2025.db"
        private const val DATABASE_VERSION = 4
        private const val TABLE_NAME = "score"
        private const val QUIZ_ID = "id"
        private const val KEY_ID = "keyCode"
        private const val FILE_NAME = "fileName"
        private const val FILE_NAME_STUDENT = "fileNameStudent"
        private const val TYPE = "type"
        private const val SCORE = "score"
        private const val STD_CODE = "stdCode"
        private const val ANSWER = "answers"
        private const val TIME = "time"
        private var instance: ScoreDB2025? = null
        @Synchronized
        fun getInstance(context: Context): ScoreDB2025 {
            // Only the first call constructs, because init stores the object; any Context passed
            // on later calls is ignored.
            return instance ?: ScoreDB2025(context)
        }
    }
}
