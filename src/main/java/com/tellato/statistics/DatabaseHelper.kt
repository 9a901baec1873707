/*
 * Stores events (a MAC address, channel id and name, event type and duration) in one SQLite table
 * and hands them out in batches. insertEvent adds one row per call. getAllEventsAsJson reads every
 * row into a JSON array plus a parallel id list, where the id at index i belongs to the object at
 * index i. deleteEvents removes exactly those ids, so a caller can read a batch and later delete
 * only what it read, leaving rows inserted in between untouched. Each method opens and closes the
 * database itself.
 */
package com.tellato.statistics

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONObject

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "TelemetryEvents.db"
        private const val DATABASE_VERSION = 1
        
        private const val TABLE_EVENTS = "events"

        private const val COLUMN_ID = "id"
        private const val COLUMN_MAC = "macAddress"
        private const val COLUMN_CHANNEL_ID = "channelId"
        private const val COLUMN_CHANNEL_NAME = "channelName"
        private const val COLUMN_EVENT_TYPE = "eventType"
        private const val COLUMN_DURATION = "duration"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows, so an id list from an
        // earlier read can never match a newer event.
        val createTable = ("CREATE TABLE " + TABLE_EVENTS + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_MAC + " TEXT,"
                + COLUMN_CHANNEL_ID + " TEXT,"
                + COLUMN_CHANNEL_NAME + " TEXT,"
                + COLUMN_EVENT_TYPE + " TEXT,"
                + COLUMN_DURATION + " INTEGER"
                + ")")
        db.execSQL(createTable)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table, so every stored event is lost before it is recreated
        // empty.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_EVENTS")
        onCreate(db)
    }

    fun insertEvent(macAddress: String, channelId: String, channelName: String, eventType: String, duration: Long) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_MAC, macAddress)
            put(COLUMN_CHANNEL_ID, channelId)
            put(COLUMN_CHANNEL_NAME, channelName)
            put(COLUMN_EVENT_TYPE, eventType)
            put(COLUMN_DURATION, duration)
        }
        db.insert(TABLE_EVENTS, null, values)
        // The connection is closed after every single insert rather than kept open across calls.
        db.close()
    }

    fun getAllEventsAsJson(): Pair<JSONArray, List<Int>> {
        val jsonArray = JSONArray()
        val idList = mutableListOf<Int>()
        val selectQuery = "SELECT  * FROM $TABLE_EVENTS"
        val db = this.readableDatabase
        val cursor = db.rawQuery(selectQuery, null)

        // On an empty table moveToFirst is false, so the result is an empty array with an empty id
        // list.
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID))
                val eventObj = JSONObject().apply {
                    put("macAddress", cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MAC)))
                    put("channelId", cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHANNEL_ID)))
                    put("channelName", cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHANNEL_NAME)))
                    put("eventType", cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT_TYPE)))
                    put("duration", cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DURATION)))
                }
                jsonArray.put(eventObj)
                idList.add(id)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return Pair(jsonArray, idList)
    }

    fun deleteEvents(idList: List<Int>) {
        // Returns without opening the database when there is nothing to delete.
        if (idList.isEmpty()) return
        val db = this.writableDatabase
        // For example [3, 7, 9] becomes "3, 7, 9", giving WHERE id IN (3, 7, 9).
        val ids = TextUtils.join(", ", idList)
        db.execSQL("DELETE FROM $TABLE_EVENTS WHERE $COLUMN_ID IN ($ids)")
        db.close()
    }
}
