/*
 * Base class for the Robolectric app tests. Before every test it starts StandInServer at the
 * address already in the system property, wipes the server's state and drops any token that
 * ApiClient holds, so no test sees another's data. The main looper runs on a paused fake clock
 * while HTTP and I/O threads run in real time, and waitUntil is how a test lets that work finish;
 * next and openBrowser build on it to follow the activities the app starts.
 */
package com.soltabex

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltabex.stubs.StandInServer
import com.soltabex.stubs.launchApp
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The app from its launcher activity against the stand-in API server, on a tall screen so lists show whole. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1400dp")
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("soltabex", Context.MODE_PRIVATE)

    @Before
    fun startStandIn() {
        StandInServer.start()
        StandInServer.reset()
        ApiClient.clearToken()
    }

    /** Runs the main looper, the fake clock [step] at a time, with real pauses for the I/O threads, until [done]. */
    fun waitUntil(step: Duration = Duration.ofMillis(20), done: () -> Boolean) {
        // There are at most 2000 rounds: with the 20 ms default that is 40 s of fake time and at
        // least 20 s of real sleep before the test fails. done is checked only after a step, so
        // even a condition that is already true costs one step.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Starts the activity that the app last asked for, as Android would. */
    fun <T : Activity> next(type: Class<T>): ActivityController<T> {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Logs in with the stand-in's account and opens the app with that token stored, once the browser has loaded. */
    fun openBrowser(): MainActivity {
        prefs.edit().putString("token", runBlocking { ApiClient.login(EMAIL) }!!.token).commit()
        // The token is cleared again so that the app has to read it from prefs instead of reusing
        // the one that login left in ApiClient.
        ApiClient.clearToken()
        launchApp()
        return next(MainActivity::class.java).get().also { main -> waitUntil { main.binding.rvChannels.isShown } }
    }

    /** The texts of the views with [id] in the list's rows, top to bottom. */
    fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /**
     * Only rows that are laid out count as children, which is why the class asks for a tall
     * screen; first throws if no row shows the text.
     */
    fun RecyclerView.row(id: Int, text: String): View = (0 until childCount).map { getChildAt(it) }
        .first { it.findViewById<TextView>(id)?.text?.toString() == text }

    companion object {
        const val EMAIL = "viewer@soltabex.test"
    }
}
