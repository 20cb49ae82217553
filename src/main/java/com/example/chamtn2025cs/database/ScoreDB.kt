/*
 * Stores quiz answer lists and scores in one SQLite table in score.db, keyed by quiz id, key code
 * and a numeric type. getInstance hands out one shared helper. save, saveNew and saveUpdate build
 * the same row values, with the answer list turned into JSON by Gson; they differ only in whether
 * they update, insert or do both. getKey turns that JSON back into a typed list, getFileName reads
 * the file name of a type -1 row, and the deleteQuiz overloads remove rows by quiz, or by quiz and
 * key.
 */
package com.example.chamtn2025cs.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class ScoreDB private constructor(context: Context) : SQLiteOpenHelper(
    context, DATABASE_NAME, null,
    DATABASE_VERSION
) {

    init {
        instance = this
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The type column has TEXT affinity, so SQLite stores the Int put by the save methods as
        // text such as "-1"; that is why every query binds type.toString().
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
        // Any version change drops all stored rows before recreating the table, so raising
        // DATABASE_VERSION clears every saved score and answer list.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun <T> save(
        quizId: String,
        keyId: String,
        fileName: String?,
        fileNameStudent: String?,
        answers: ArrayList<T>,
        score: String,
        stdCode: String,
        type: Int
    ) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(QUIZ_ID, quizId)
            put(KEY_ID, keyId)
            put(FILE_NAME, fileName)
            put(FILE_NAME_STUDENT, fileNameStudent)
            put(TYPE, type)
            put(SCORE, score)
            put(STD_CODE, stdCode)
            put(TIME, System.currentTimeMillis())
            put(ANSWER, Gson().toJson(answers, object : TypeToken<ArrayList<T>?>() {}.type))
        }
        // Type -1 keeps a single row per quiz and key; other types always add a new row
        if (type == -1) {
            // update returns how many rows it changed; 0 means there is no row yet for this quiz
            // and key, so the row is inserted instead.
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
     * Always appends a row, whatever the type, so repeated calls with the same quiz, key and type
     * leave several rows, of which getKey reads only the first one returned.
     */
    fun <T> saveNew(
        quizId: String,
        keyId: String,
        fileName: String?,
        fileNameStudent: String?,
        answers: ArrayList<T>,
        score: String,
        stdCode: String,
        type: Int
    ) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(QUIZ_ID, quizId)
            put(KEY_ID, keyId)
            put(FILE_NAME, fileName)
            put(FILE_NAME_STUDENT, fileNameStudent)
            put(TYPE, type)
            put(SCORE, score)
            put(STD_CODE, stdCode)
            put(TIME, System.currentTimeMillis())
            put(ANSWER, Gson().toJson(answers, object : TypeToken<ArrayList<T>?>() {}.type))
        }
        db.insert(TABLE_NAME, null, values)
    }

    /**
     * Overwrites every row that matches quiz, key and type, including its time; when nothing
     * matches, nothing is written, unlike save with type -1.
     */
    fun <T> saveUpdate(
        quizId: String,
        keyId: String,
        fileName: String?,
        fileNameStudent: String?,
        answers: ArrayList<T>,
        score: String,
        stdCode: String,
        type: Int
    ) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(QUIZ_ID, quizId)
            put(KEY_ID, keyId)
            put(FILE_NAME, fileName)
            put(FILE_NAME_STUDENT, fileNameStudent)
            put(TYPE, type)
            put(SCORE, score)
            put(STD_CODE, stdCode)
            put(TIME, System.currentTimeMillis())
            put(ANSWER, Gson().toJson(answers, object : TypeToken<ArrayList<T>?>() {}.type))
        }
        db.update(TABLE_NAME, values, "$QUIZ_ID=? AND $KEY_ID=? AND $TYPE=?", arrayOf(quizId, keyId, type.toString()))
    }

    /**
     * Returns the answers of the first row that matches quiz, type and key, or null when none
     * matches; with no ORDER BY, which of several matches comes first is not fixed. classOfT
     * builds an ArrayList<T> type so Gson yields T objects rather than generic maps.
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
     * Searches only type -1 rows, with any key code, and returns the first match's file name, or
     * null when the quiz has no such row.
     */
    fun getFileName(quizId: String): String? {
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT $FILE_NAME FROM $TABLE_NAME WHERE $QUIZ_ID=? and $TYPE=?",
            arrayOf(quizId, (-1).toString())
        )
        var key: String? = null
        if (cursor.moveToFirst()) {
            key = cursor.getString(0)
        }
        cursor.close()
        return key
    }

    /**
     * Removes all rows of the quiz, across every key code and type.
     */
    fun deleteQuiz(quizId: String?) {
        val db = this.writableDatabase
        db.delete(TABLE_NAME, "$QUIZ_ID=?", arrayOf(quizId))
    }

    /**
     * Removes the rows of one key code of the quiz, of any type.
     */
    fun deleteQuiz(quizId: String, keyId: String) {
        val db = this.writableDatabase
        db.delete(TABLE_NAME, "$QUIZ_ID=? and $KEY_ID=?", arrayOf(quizId, keyId))
    }

    companion object {
        private const val DATABASE_NAME = "score.db"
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
        private var instance: ScoreDB? = null
        @Synchronized
        fun getInstance(context: Context): ScoreDB {
            // The init block sets instance, so only the first call builds the helper and later
            // calls get the same object back, whatever Context they pass; @Synchronized keeps two
            // concurrent first calls from both constructing one.
            return instance ?: ScoreDB(context)
        }
    }
}
