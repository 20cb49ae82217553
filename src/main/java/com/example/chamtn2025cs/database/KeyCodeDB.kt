/*
 * Keeps, for each quiz, a set of named key ids in one SQLite table whose quiz column is named id.
 * getInstance shares one helper. save replaces the row for a quiz and name pair or inserts a new
 * one. The two getKeyByCode overloads look up in opposite directions: from quiz and optional name
 * to key id, and from key id to name. getListKeyCode lists a quiz's rows, and deleteKey removes
 * rows by quiz and key id. An upgrade drops the table, so stored keys do not survive a version
 * change.
 */
package com.example.chamtn2025cs.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.chamtn2025cs.model.KeyCode

class KeyCodeDB private constructor(context: Context) : SQLiteOpenHelper(context,
    DATABASE_NAME, null,
    DATABASE_VERSION
) {
    init {
        instance = this
    }

    companion object {
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "keycode.db"
        private const val TABLE_NAME = "keycode"

        /**
         * The quiz id is stored in a column named id.
         */
        private const val QUIZ_ID = "id"
        private const val KEY_ID = "keyId"
        private const val NAME = "name"

        @Synchronized
        fun getInstance(context: Context): KeyCodeDB {
            return instance ?: KeyCodeDB(context)
        }

        private var instance: KeyCodeDB? = null
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_NAME(" +
                "$QUIZ_ID TEXT, $KEY_ID TEXT, $NAME TEXT" +
                ")")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    /**
     * Returns null when the quiz has no rows, and skips rows missing any of the three values.
     */
    fun getListKeyCode(quizId: String): ArrayList<KeyCode>? {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $QUIZ_ID=?", arrayOf(quizId))
        var list: ArrayList<KeyCode>? = null
        if (cursor.moveToFirst()) {
            list = ArrayList()
            while (!cursor.isAfterLast) {
                val id = cursor.safeGetString(QUIZ_ID)
                val keyId = cursor.safeGetString(KEY_ID)
                val name = cursor.safeGetString(NAME)
                if(id != null && keyId != null && name != null) {
                    list.add(KeyCode(id, keyId, name))
                }
                cursor.moveToNext()
            }
        }
        cursor.close()
        return list
    }

    /**
     * With a null or empty name, only the quiz has to match, and the key id of whichever matching
     * row comes first is returned. Otherwise both quiz and name must match. Index 0 is safe
     * because keyId is the only selected column.
     */
    fun getKeyByCode(id: String, name: String?): String? {
        val db = readableDatabase
        val selectionArgs = mutableListOf<String>()
        val sql = if(name.isNullOrEmpty()) {
            selectionArgs.add(id)
            "SELECT $KEY_ID FROM $TABLE_NAME WHERE $QUIZ_ID=?"
        } else {
            selectionArgs.add(id)
            selectionArgs.add(name)
            "SELECT $KEY_ID FROM $TABLE_NAME WHERE $QUIZ_ID=? and $NAME=?"
        }
        val cursor = db.rawQuery(sql, selectionArgs.toTypedArray())
        if (cursor.moveToFirst()) {
            val result = cursor.getString(0)
            cursor.close()
            return result
        } else {
            cursor.close()
            return null
        }
    }

    /**
     * This is the reverse lookup: id is matched against the key id column, and the name of the
     * first matching row is returned, or null if none matches.
     */
    fun getKeyByCode(id: String): String? {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT $NAME FROM $TABLE_NAME WHERE $KEY_ID=?", arrayOf(id))
        if (cursor.moveToFirst()) {
            val result = cursor.getString(0)
            cursor.close()
            return result
        } else {
            cursor.close()
            return null
        }
    }

    fun save(quizId: String, keyId: String, name: String) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(QUIZ_ID, quizId)
        values.put(KEY_ID, keyId)
        values.put(NAME, name)
        // The update runs first and the insert only when no row matched. Through this method each
        // quiz and name pair keeps one row, whose key id is replaced on later saves.
        val rowsAffected = db.update(TABLE_NAME, values, "$QUIZ_ID=? and $NAME=?", arrayOf(quizId, name))
        if (rowsAffected == 0) {
            db.insert(TABLE_NAME, null, values)
        }
    }

    fun deleteKey(quizId: String, keyId: String?) {
        val db = writableDatabase
        // Removes every row of the quiz that has this key id.
        db.delete(TABLE_NAME, "$QUIZ_ID=? and $KEY_ID=?", arrayOf(quizId, keyId))
    }

    fun Cursor.safeGetString(columnName: String): String? {
        val index = getColumnIndex(columnName)
        return if (index != -1) getString(index) else null
    }
}
