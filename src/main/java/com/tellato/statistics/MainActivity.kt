/*
 * Shows whether the configured server answers a health check, and offers a shortcut to the system
 * accessibility settings. onCreate installs a process-wide crash handler that saves the stack
 * trace to shared preferences and exits. On the next launch a saved trace is shown once and
 * onCreate stops early. Otherwise the server address is displayed and checkServerConnection sends
 * a GET on an IO thread, then switches to Main to colour the status. The coroutine scope lives as
 * long as the activity and is cancelled in onDestroy.
 */
package com.tellato.statistics

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : Activity() {

    lateinit var tvStatus: TextView
    private lateinit var tvIpAddress: TextView
    private lateinit var btnRetry: Button

    private val TAG = "MainActivity"
    // IMPORTANT: SET YOUR SERVER IP HERE (the system property server.ip overrides it)
    private val SERVER_IP = System.getProperty("server.ip", "10.222.3.43:3015")
    /**
     * SERVER_IP must be host or host:port only, because the scheme and path are added here.
     */
    private val HEALTH_URL = "http://" + SERVER_IP + "/api/health"
    /**
     * SupervisorJob keeps one failed check from cancelling the scope, so Retry can still launch
     * new checks.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val crashPrefs = getSharedPreferences("crash_logs", MODE_PRIVATE)
        // This replaces the default handler for every thread in the process, not just this
        // activity's.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            val errorReport = Log.getStackTraceString(e)
            // commit writes synchronously, because the process exits on the next line and an
            // asynchronous apply could be lost.
            crashPrefs.edit().putString("last_crash", errorReport).commit()
            System.exit(1)
        }
        
        setContentView(R.layout.activity_main)

        tvStatus = findViewById(R.id.tvStatus)
        tvIpAddress = findViewById(R.id.tvIpAddress)
        btnRetry = findViewById(R.id.btnRetry)
        val btnAccessibility = findViewById<Button>(R.id.btnAccessibility)

        // Display crash logs if any
        val crashInfo = crashPrefs.getString("last_crash", null)
        if (crashInfo != null) {
            tvStatus.text = "CRASH LOG:\n$crashInfo"
            tvStatus.setTextColor(Color.RED)
            tvStatus.textSize = 12f
            // Removing the entry means the trace is shown on one launch only.
            crashPrefs.edit().remove("last_crash").apply()
            // Returning here leaves the IP text empty and both buttons without listeners until the
            // next launch.
            return
        }

        // Display configured IP
        tvIpAddress.text = SERVER_IP

        checkServerConnection()

        btnRetry.setOnClickListener {
            checkServerConnection()
        }

        btnAccessibility.setOnClickListener {
            try {
                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Cannot open accessibility settings", e)
            }
        }
    }

    private fun checkServerConnection() {
        tvStatus.text = "Checking..."
        tvStatus.setTextColor(Color.parseColor("#F59E0B")) // Yellow

        scope.launch(Dispatchers.IO) {
            var isSuccess = false
            var connection: HttpURLConnection? = null
            try {
                val url = URL(HEALTH_URL)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // With 3000 ms for each of connect and read, an unreachable server can take about
                // 6 s to show Offline.
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                
                val responseCode = connection.responseCode
                // Only 200 counts as online; any other code, such as 204 or 503, ends up Offline.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    isSuccess = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Connection check failed: ${e.message}")
            } finally {
                connection?.disconnect()
            }

            // Views are only touched after switching back to the main thread.
            withContext(Dispatchers.Main) {
                if (isSuccess) {
                    tvStatus.text = "Connected (Online)"
                    tvStatus.setTextColor(Color.parseColor("#10B981")) // Green
                } else {
                    tvStatus.text = "Disconnected (Offline)"
                    tvStatus.setTextColor(Color.parseColor("#EF4444")) // Red
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops checks still in flight, so they cannot update views after the activity
        // is gone.
        scope.cancel()
    }
}
