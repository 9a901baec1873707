/*
 * Runs MainActivity under Robolectric against an in-process HTTP server on a free loopback port.
 * That server answers /api/health after delay ms with the status code and no body. launch hands
 * the server address to the app through the "server.ip" system property before building the
 * activity. awaitCheck then waits until tvStatus leaves "Checking...", and the test compares its
 * text and color. The handler reads code and delay at request time, so changing them before a
 * launch or a click changes the next answer. Crash logs come from the "crash_logs" preferences and
 * are shown once in place of the status.
 */
package com.tellato.statistics

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var code = 200
    private var delay = 0L
    /**
     * Port 0 lets the system pick a free port. Backlog 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // This runs on the server's thread. A length of -1 sends headers only, with no body.
        createContext("/api/health") { Thread.sleep(delay); it.sendResponseHeaders(code, -1); it.close() }
        start()
    }
    private val address = "127.0.0.1:" + server.address.port
    /**
     * Saved so that tearDown can put back any handler replaced during a test, keeping it from
     * leaking into later tests.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun tearDown() {
        server.stop(0)
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }

    private fun launch(): ActivityController<MainActivity> {
        // Set before setup so the activity created in this call sees this test's server.
        System.setProperty("server.ip", address)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun assertStatus(text: String, color: String, activity: MainActivity) {
        assertEquals(text, awaitCheck(activity))
        // Compares color ints, so a hex string of different case still matches.
        assertEquals(Color.parseColor(color), activity.tvStatus.currentTextColor)
    }

    @Test
    fun startShowsAddressAndOnlineOn200() {
        val activity = launch().get()
        assertEquals(address, activity.findViewById<TextView>(R.id.tvIpAddress).text.toString())
        assertStatus("Connected (Online)", "#10B981", activity)
    }

    @Test
    fun otherCodeOrNoServerIsOffline() {
        // A 204 is also a success code, yet only 200 is expected to count as online.
        code = 204
        assertStatus("Disconnected (Offline)", "#EF4444", launch().get())
        // With the server stopped the connection fails, which must also read as offline.
        server.stop(0)
        assertStatus("Disconnected (Offline)", "#EF4444", launch().get())
    }

    @Test
    fun retryRunsAgainAfterAFailedCheck() {
        code = 500
        val activity = launch().get()
        assertStatus("Disconnected (Offline)", "#EF4444", activity)
        code = 200
        // The click starts a new check, which now gets the 200 set just above.
        activity.findViewById<Button>(R.id.btnRetry).performClick()
        assertStatus("Connected (Online)", "#10B981", activity)
    }

    @Test
    fun accessibilityOpensSettingsOrStays() {
        val activity = launch().get()
        activity.findViewById<Button>(R.id.btnAccessibility).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // With activity checking on, no activity resolves the settings intent, so the second click
        // must start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.findViewById<Button>(R.id.btnAccessibility).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun storedCrashIsShownOnceInsteadOfTheScreen() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("crash_logs", Context.MODE_PRIVATE)
        // commit writes synchronously, so the entry exists before launch.
        prefs.edit().putString("last_crash", "boom").commit()
        val activity = launch().get()
        activity.findViewById<Button>(R.id.btnRetry).performClick()
        assertStatus("CRASH LOG:\nboom", "#FF0000", activity)
        // Turns the pixel size back into sp: 12sp times scaledDensity, divided again, gives 12.
        assertEquals(12f, activity.tvStatus.textSize / activity.resources.displayMetrics.scaledDensity)
        assertNull(prefs.getString("last_crash", null))
        // The entry was cleared, so a fresh launch shows the normal status.
        assertStatus("Connected (Online)", "#10B981", launch().get())
    }

    @Test
    fun leavingTheScreenCancelsAPendingCheck() {
        // A one-second reply keeps the check pending across destroy. The two-second sleep and the
        // idle then deliver anything it posted, and the text must stay unchanged.
        delay = 1000
        val controller = launch()
        controller.destroy()
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Checking...", controller.get().tvStatus.text.toString())
    }
}
