package com.tellato.statistics

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until the health check has answered, for at most five seconds. */
fun awaitCheck(activity: MainActivity): String {
    repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        if (activity.tvStatus.text != "Checking...") return activity.tvStatus.text.toString()
        Thread.sleep(100)
    }
    return activity.tvStatus.text.toString()
}

/** The start: launches MainActivity as Android would and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = awaitCheck(activity)
        println("Server: " + activity.findViewById<android.widget.TextView>(R.id.tvIpAddress).text)
        println("Status: $status")
    }
}
