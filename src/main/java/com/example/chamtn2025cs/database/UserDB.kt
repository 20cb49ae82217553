/*
 * Keeps user settings and limits in user.db, in a table whose columns are listed in the data
 * string. getRole, checkExpire and checkLimit look up one row by user id. checkTime, viewScore and
 * saveToAlbum read the first row of the table, and updateTime, the optional-argument updateLimit
 * and delete write to all rows. On a version change the table is rebuilt from data and the
 * surviving columns are copied, so adding a column means editing data and raising DATABASE_VERSION
 * together.
 */
package com.example.chamtn2025cs.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils

class UserDB private constructor(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null,
    DATABASE_VERSION
) {

    init {
        instance = this
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL( "CREATE TABLE $TABLE_NAME($data)")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Unlike the score databases, an upgrade keeps existing rows by migrating columns instead
        // of dropping the table.
        updateUserTable(db!!, TABLE_NAME, data)
    }

    // Rebuilds the table with the current schema and copies over the columns that still exist
    private fun updateUserTable(db: SQLiteDatabase, tableName: String, data: String) {
        // The column list must be read before the rename; afterwards tableName would name the new
        // table, whose columns the backup may lack. Example: an old table with userId, numberLimit
        // and oldFlag, where oldFlag does not occur in data, copies only userId and numberLimit,
        // and new columns such as scanFreeOther start null or at their DEFAULT.
        val allColumns = getTableColumns(db, tableName, data)
        val columns = TextUtils.join(", ", allColumns)
        db.execSQL("ALTER TABLE $tableName RENAME TO ${tableName}_backup")
        db.execSQL("CREATE TABLE $tableName($data)")
        db.execSQL("INSERT INTO $tableName($columns) SELECT $columns FROM ${tableName}_backup")
        db.execSQL("DROP TABLE ${tableName}_backup")
    }

    private fun getTableColumns(db: SQLiteDatabase, tableName: String, data: String): List<String> {
        val cursor = db.rawQuery("pragma table_info($tableName);", null)
        val allColumns = mutableListOf<String>()
        while (cursor.moveToNext()) {
            val columnName = cursor.getString(cursor.getColumnIndex("name"))
            // The test is a plain substring search of the schema text.
            if (data.contains(columnName))
                allColumns.add(columnName)
        }
        cursor.close()
        return allColumns
    }

    fun updateLimit(userId: String): Int {
        val db = this.writableDatabase
        // Decrements the count and then reads it back, so the result is the value after this call;
        // 0 comes back when no row has this user id.
        db.execSQL("UPDATE $TABLE_NAME SET $LIMIT=$LIMIT-1 WHERE $LIMIT>>0 AND $ID=?", arrayOf(userId))
        val cursor = db.rawQuery(
            "SELECT $LIMIT FROM $TABLE_NAME WHERE $ID=?",
            arrayOf(userId)
        )
        if (cursor.moveToFirst()) {
            val limitNumber = cursor.getInt(0)
            cursor.close()
            return limitNumber
        }
        cursor.close()
        return 0
    }

    /**
     * Only the non-null arguments are written, and with no where clause they go to every row of
     * the table.
     */
    fun updateLimit(scanTotal: Int? = null, scanFreeOther: Int? = null){
        val db = this.writableDatabase
        val values = ContentValues()
        if(scanTotal != null) values.put(LIMIT, scanTotal)
        if(scanFreeOther != null) values.put(SCAN_FREE_OTHER, scanFreeOther)
        db.update(TABLE_NAME, values, null, null)
    }

    fun getRole(userId: String): String? {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT $ROLE FROM $TABLE_NAME WHERE $ID=?", arrayOf(userId))
        if (cursor.moveToFirst()) {
            val role = cursor.getString(0)
            cursor.close()
            return role
        }
        cursor.close()
        // A missing user yields an empty string rather than null.
        return ""
    }

    fun checkExpire(userId: String): Long {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT $EXPIRE FROM $TABLE_NAME WHERE $ID=?", arrayOf(userId))
        if (cursor.moveToFirst()) {
            val expire = cursor.getLong(0)
            cursor.close()
            return expire
        }
        cursor.close()
        // 0 when the user has no row.
        return 0
    }

    fun checkLimit(userId: String, isForm3rd: Boolean): Int {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT $ACCOUNT_TYPE, $SCAN_FREE_OTHER, $LIMIT  FROM $TABLE_NAME WHERE $ID=?", arrayOf(userId))
        var limitNumber = 0
        if (cursor.moveToFirst()) {
            // Example: accountType 0 with isForm3rd true returns scanFreeOther, while accountType
            // 4, or isForm3rd false, returns numberLimit; a missing user gives 0.
            limitNumber = if(cursor.getInt(0) != 4 && isForm3rd) cursor.getInt(1) else cursor.getInt(2)
        }
        cursor.close()
        return limitNumber
    }

    fun checkTime(): Int {
        val db = this.readableDatabase
        // There is no user filter, so the first row's speed is used; an empty table gives 3, the
        // same as the column default.
        val cursor = db.rawQuery("SELECT $SPEED FROM $TABLE_NAME", null)
        if (cursor.moveToFirst()) {
            val speed = cursor.getInt(0)
            cursor.close()
            return speed
        }
        cursor.close()
        return 3
    }

    /**
     * Any positive stored integer counts as true, and an empty table gives false.
     */
    fun viewScore(): Boolean {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT $VIEW_SCORE FROM $TABLE_NAME", null)
        if (cursor.moveToFirst()) {
            val viewScore = cursor.getInt( 0)
            cursor.close()
            return viewScore > 0
        }
        cursor.close()
        return false
    }

    /**
     * Reads the first row the same way viewScore does.
     */
    fun saveToAlbum(): Boolean {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT $SAVE_TO_ALBUM FROM $TABLE_NAME", null)
        if (cursor.moveToFirst()) {
            val saveToAlbum = cursor.getInt( 0)
            cursor.close()
            return saveToAlbum > 0
        }
        cursor.close()
        return false
    }

    fun updateTime(time: Int, viewScore: Boolean) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(SPEED, time)
        values.put(VIEW_SCORE, if (viewScore) 1 else 0)
        // Updates every row; on an empty table the insert creates a row holding only speed and
        // viewScore, with userId and the other columns null.
        val result = db.update(TABLE_NAME, values, null, null)
        if (result == 0)
            db.insert(TABLE_NAME, null, values)
    }

    fun delete() {
        val db = this.writableDatabase
        // Passing "1" as the where clause deletes all rows.
        db.delete(TABLE_NAME, "1", null)
    }

    companion object {
        private const val DATABASE_NAME = "user.db"
        private const val DATABASE_VERSION = 20
        private const val TABLE_NAME = "user"
        private const val ID = "userId"
        private const val LIMIT = "numberLimit"
        private const val VIEW_SCORE = "viewScore"
        private const val SAVE_TO_ALBUM = "saveToAlbum"
        private const val SPEED = "speed"
        private const val EXPIRE = "expire"
        private const val ROLE = "roles"
        private const val EMAIL = "email"
        private const val ALLOW_DUPLICATE_DEVICE = "allowDuplicateDevice"
        private const val ACCOUNT_TYPE = "accountType"
        private const val SCAN_FREE_OTHER = "scanFreeOther"
        private var instance: UserDB? = null
        private const val data =  "$ID TEXT, $LIMIT INTEGER, $VIEW_SCORE INTEGER, $SAVE_TO_ALBUM INTEGER, $SPEED INTEGER DEFAULT 3, $EXPIRE LONG, $ROLE TEXT, " +
                "$EMAIL TEXT," +
                "$ALLOW_DUPLICATE_DEVICE TEXT, " +
                "$ACCOUNT_TYPE INTEGER DEFAULT 0," +
                "$SCAN_FREE_OTHER INTEGER"
        @Synchronized
        fun getInstance(context: Context): UserDB {
            // init stores the object, so only the first call constructs; @Synchronized serializes
            // concurrent first calls.
            return instance ?: UserDB(context)
        }
    }
}
