/*
 * Checks that DatabaseHelper returns the stored events as a JSON array in insertion order, paired
 * with a list of their row ids. It also checks that deleteEvents removes exactly the rows whose
 * ids it is given, that an empty table or an empty id list is handled, and that onUpgrade leaves
 * an empty, usable table. Each test builds its own helper on the Robolectric application.
 */
package com.tellato.statistics

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    private val helper = DatabaseHelper(RuntimeEnvironment.getApplication())

    /**
     * Reads only the macAddress of each returned row, in order, so a test can see which rows are
     * left.
     */
    private fun macs() = helper.getAllEventsAsJson().first.let { rows -> List(rows.length()) { rows.getJSONObject(it).getString("macAddress") } }

    @Test
    fun readRowsAreDeletedExactly() {
        helper.insertEvent("aa:01", "1", "One", "start", 5)
        helper.insertEvent("aa:02", "2", "Two", "stop", 7)
        val (events, ids) = helper.getAllEventsAsJson()
        val second = events.getJSONObject(1)
        // Duration is expected back as the Long 7L. An Int 7 would not equal it in this list
        // comparison.
        assertEquals(listOf("aa:02", "2", "Two", "stop", 7L),
            listOf("macAddress", "channelId", "channelName", "eventType", "duration").map { second.get(it) })
        assertEquals(listOf("aa:01", "aa:02"), macs())
        helper.insertEvent("aa:03", "3", "Three", "start", 1)
        // Only aa:01's id is deleted. aa:03 was inserted after the read, so it is not in ids.
        helper.deleteEvents(listOf(ids[0]))
        assertEquals(listOf("aa:02", "aa:03"), macs())
        // ids.drop(1) holds only aa:02's id, so aa:03 stays. Deletion goes by id, not by
        // "everything read so far".
        helper.deleteEvents(ids.drop(1))
        assertEquals(listOf("aa:03"), macs())
    }

    @Test
    fun emptyTableGivesNothingAndEmptyDeleteKeepsRows() {
        val (events, ids) = helper.getAllEventsAsJson()
        assertEquals(0, events.length())
        assertEquals(emptyList<Int>(), ids)
        helper.insertEvent("aa:01", "1", "One", "start", 5)
        // An empty id list must delete nothing.
        helper.deleteEvents(emptyList())
        assertEquals(listOf("aa:01"), macs())
    }

    @Test
    fun upgradeDropsRowsAndRecreatesTheTable() {
        helper.insertEvent("aa:01", "1", "One", "start", 5)
        // Calls onUpgrade directly on the writable database. use closes that database afterwards.
        helper.writableDatabase.use { helper.onUpgrade(it, 1, 2) }
        assertEquals(emptyList<String>(), macs())
        helper.insertEvent("aa:02", "2", "Two", "stop", 7)
        assertEquals(listOf("aa:02"), macs())
    }
}
