/*
 * Login screen tests: each launches the app with no stored token so that LoginActivity appears,
 * types an address and submits it, then checks the status text, the stored preferences and whether
 * the app moves on to MainActivity.
 */
package com.soltabex

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.soltabex.stubs.launchApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    private lateinit var login: LoginActivity
    private val email get() = login.findViewById<EditText>(R.id.etEmail)
    private val button get() = login.findViewById<Button>(R.id.btnLogin)
    private val status get() = login.findViewById<TextView>(R.id.tvStatus)
    private val requestAccess get() = login.findViewById<TextView>(R.id.tvRequestAccess)

    private fun loginScreen() { login = launchApp() as LoginActivity }

    @Test
    fun logInWithTheButtonStoresTheAccountAndOpensTheBrowser() {
        loginScreen()
        // StandInServer matches accounts by exact email, so this login succeeds only if the app
        // trims and lower-cases the address, as the stored email then shows.
        email.setText("  Viewer@SoltaBex.TEST ")
        button.performClick()
        waitUntil { prefs.contains("token") }
        assertEquals(EMAIL, prefs.getString("email", null))
        assertEquals("Test Viewer", prefs.getString("name", null))
        assertTrue(login.isFinishing)
        next(MainActivity::class.java)
    }

    @Test
    fun keyboardDoneLogsInToo() {
        loginScreen()
        email.setText(EMAIL)
        email.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil { login.isFinishing }
        next(MainActivity::class.java)
    }

    @Test
    fun badAndUnknownEmailsAreRefused() {
        loginScreen()
        // Empty addresses and addresses without @ are refused at once, with no request: the status
        // is already set and the spinner hidden straight after the click.
        for (text in listOf("", "viewer.soltabex.test")) {
            email.setText(text)
            button.performClick()
            assertEquals("Please enter a valid email", status.text.toString())
            assertEquals(View.GONE, login.findViewById<View>(R.id.progressBar).visibility)
        }
        email.setText("stranger@soltabex.test")
        button.performClick()
        waitUntil { button.isEnabled }
        assertEquals("No account found — request access below.", status.text.toString())
        assertTrue(!prefs.contains("token") && !login.isFinishing)
    }

    @Test
    fun storedTokenSkipsLoginAndIsSent() {
        val main = openBrowser()
        // openBrowser cleared ApiClient's token, so seven channels show only if the app read the
        // token from prefs and sent it.
        assertEquals(7, main.channelAdapter.itemCount)
    }

    @Test
    fun requestAccessIsAcceptedAgainForTheSameEmail() {
        loginScreen()
        email.setText("newcomer@soltabex.test")
        // StandInServer answers 201 the first time and 200 "already requested" the second, and
        // both must read as success. The status is blanked before each round so that the wait sees
        // the new text.
        repeat(2) {
            status.text = ""
            requestAccess.performClick()
            waitUntil { status.text.isNotEmpty() }
            assertEquals("Access requested! You'll be notified when approved.", status.text.toString())
            assertEquals("Request sent!", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun requestAccessErrors() {
        loginScreen()
        requestAccess.performClick()
        assertEquals("Enter your email first, then tap request access", status.text.toString())
        email.setText("newcomer@")
        // StandInServer's email pattern rejects newcomer@ with a 400, and the screen must then
        // show the failure text.
        requestAccess.performClick()
        waitUntil { status.isShown }
        assertEquals("Could not send request. Try again later.", status.text.toString())
    }

    @Test
    fun loginErrorGivesTheServerTextWithoutStoringAToken() = runBlocking {
        assertEquals("No account found for stranger@soltabex.test", ApiClient.getLoginError("stranger@soltabex.test"))
        assertNull(ApiClient.getLoginError(EMAIL))
        // getLoginError must not keep a token: the token was cleared in @Before, so channel
        // requests still get an empty list.
        assertTrue(ApiClient.getChannels().isEmpty())
    }
}
