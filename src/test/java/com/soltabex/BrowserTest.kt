/*
 * Browser screen tests against StandInServer's seven channels. Each test opens MainActivity
 * through openBrowser, acts on the sidebar, the search field and the channel rows, then waits for
 * the lists or the server's state to match. Sidebar rows are read as their visible texts, and
 * favourites are checked both on the star's drawable and by asking the server through ApiClient.
 */
package com.soltabex

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soltabex.stubs.StandInServer
import com.soltabex.stubs.launchApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class BrowserTest : AppTest() {

    /** The sidebar's rows as they read: "▸ By Type", "News 2". */
    private fun MainActivity.sidebar() = binding.rvCategories.run {
        (0 until childCount).map { i ->
            listOf(R.id.tvSectionArrow, R.id.tvSectionTitle, R.id.tvCategoryName, R.id.tvCategoryCount)
                .mapNotNull { getChildAt(i).findViewById<TextView>(it)?.text }.joinToString(" ")
        }
    }
    private fun MainActivity.channels() = binding.rvChannels.texts(R.id.tvChannelName)
    /**
     * Waits for this exact list in this order, so extra or reordered rows keep it waiting until
     * the test times out.
     */
    private fun MainActivity.showsChannels(vararg names: String) = waitUntil { channels() == names.toList() }
    private fun MainActivity.pick(name: String) = binding.rvCategories.row(R.id.tvCategoryName, name).performClick()
    private fun MainActivity.expand(title: String) {
        binding.rvCategories.row(R.id.tvSectionTitle, title).performClick()
        waitUntil { "▾ $title" in sidebar() }
    }
    private fun MainActivity.search(text: String) {
        binding.etSearch.setText(text)
        binding.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }
    private fun favourites() = runBlocking { ApiClient.getFavourites() }.map { it.name }
    private fun ImageView.shows() = shadowOf(drawable).createdFromResId

    @Test
    fun browserLoadsSidebarAndAllChannels() {
        val main = openBrowser()
        assertEquals(listOf("All 7", "Favourites 0", "▸ By Type", "▸ By Country"), main.sidebar())
        assertEquals(7, main.channels().size)
    }

    @Test
    fun unreachableServerToastsAndRefusedTokenReturnsToLogin() {
        // The server never issued this token, so once the server is reachable again it answers
        // 401.
        prefs.edit().putString("token", "expired").commit()
        StandInServer.stop()
        try {
            launchApp()
            val main = next(MainActivity::class.java).get()
            waitUntil { main.binding.progressBar.visibility == View.GONE }
            assertEquals("Cannot reach SoltaBex server. Check your connection.", ShadowToast.getTextOfLatestToast())
        } finally {
            StandInServer.start()
        }
        // On the second launch the refused token must be removed, and MainActivity must finish and
        // hand over to LoginActivity.
        launchApp()
        val main = next(MainActivity::class.java).get()
        waitUntil { main.isFinishing }
        assertFalse(prefs.contains("token"))
        next(LoginActivity::class.java)
    }

    @Test
    fun categoryShowsOnlyItsChannels() {
        val main = openBrowser()
        main.expand("By Country")
        // drop(3) skips All, Favourites and the still collapsed By Type row, which leaves the
        // country section and its counts.
        assertEquals(listOf("▾ By Country", "Bosnia & Herzegovina 1", "France 1", "United Kingdom 1"), main.sidebar().drop(3))
        main.pick("France")
        main.showsChannels("France 24")
        assertEquals(listOf(false, true), listOf("All", "France").map { main.binding.rvCategories.row(R.id.tvCategoryName, it).isSelected })
        main.expand("By Type")
        assertEquals(listOf(false, true), listOf("Sports", "France").map { main.binding.rvCategories.row(R.id.tvCategoryName, it).isSelected })
        main.binding.rvCategories.row(R.id.tvSectionTitle, "By Country").performClick()
        waitUntil { main.sidebar().last() == "▸ By Country" }
        main.pick("All")
        waitUntil { main.channels().size == 7 }
    }

    @Test
    fun searchCoversAllChannelsAndClearingReturnsToTheCategory() {
        val main = openBrowser()
        main.expand("By Type")
        main.pick("News")
        main.showsChannels("BBC News", "Euronews")
        // The search covers all channels, not only News: BBC One appears even though it is outside
        // the picked category.
        main.search("bbc")
        main.showsChannels("BBC News", "BBC One")
        // A blank query counts as no search and brings back the News list.
        main.search(" ")
        main.showsChannels("BBC News", "Euronews")
        main.search("BBC")
        main.showsChannels("BBC News", "BBC One")
        main.binding.tvClearSearch.performClick()
        main.showsChannels("BBC News", "Euronews")
        assertEquals("", main.binding.etSearch.text.toString())
    }

    @Test
    fun starAndLongPressToggleFavouritesOnTheServer() {
        val main = openBrowser()
        val row = main.binding.rvChannels.row(R.id.tvChannelName, "BBC One")
        val star = row.findViewById<ImageView>(R.id.ivFavourite)
        // The star and a long press on the row are two ways to toggle a favourite, and each must
        // reach the server, hence the wait on favourites().
        star.performClick()
        waitUntil { favourites() == listOf("BBC One") }
        assertEquals(R.drawable.ic_star_filled, star.shows())
        row.performLongClick()
        waitUntil { favourites().isEmpty() }
        assertEquals(R.drawable.ic_star_outline, star.shows())
        star.performClick()
        waitUntil { favourites() == listOf("BBC One") }
        main.pick("Favourites")
        main.showsChannels("BBC One")
    }

    @Test
    fun refusedFavouriteIsUndone() {
        val main = openBrowser()
        val star = main.binding.rvChannels.row(R.id.tvChannelName, "BBC One").findViewById<ImageView>(R.id.ivFavourite)
        // With the server down the save fails, so the star must go back to the outline and
        // favouriteIds must be empty.
        StandInServer.stop()
        try {
            star.performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "Could not save favourite" }
        } finally {
            StandInServer.start()
        }
        waitUntil { star.shows() == R.drawable.ic_star_outline }
        assertTrue(main.favouriteIds.isEmpty())
    }

    @Test
    fun lastWatchedListsTheHistory() {
        // Starting a stream on channel 5 and then stopping it puts one entry in the account's
        // history before the app opens, so the sidebar gains Last Watched at index 2.
        runBlocking { ApiClient.login(EMAIL); ApiClient.startStream(5); ApiClient.stopStream() }
        val main = openBrowser()
        assertEquals("Last Watched 1", main.sidebar()[2])
        main.pick("Last Watched")
        main.showsChannels("BBC One")
    }

    @Test
    fun newerVersionOffersItsDownload() {
        val main = openBrowser()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update Available", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("SoltaBex v1.1 is available. You have v1.0.", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog delivers the button's click through a message on the main looper, so the
        // looper is idled before the ACTION_VIEW intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(StandInServer.version.download_url, intent.dataString)
    }

    @Test
    fun sameVersionStaysSilent() {
        // version_code is mutable on the server, so this test can make it match the app's; reset()
        // reloads the data file before the next test.
        StandInServer.version.version_code = 1
        openBrowser()
        var rounds = 0
        // The counter allows only 51 steps of 20 ms, about a second of fake time, for a dialog to
        // have a chance to appear.
        waitUntil { ++rounds > 50 }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun logOutEndsTheSession() {
        val main = openBrowser()
        val token = prefs.getString("token", null)!!
        main.binding.tvLogout.performClick()
        waitUntil { main.isFinishing }
        assertTrue(prefs.all.isEmpty())
        next(LoginActivity::class.java)
        ApiClient.setToken(token)
        // Logout removed the token on the server, so the old token is refused and getChannels
        // gives an empty list.
        assertTrue(runBlocking { ApiClient.getChannels() }.isEmpty())
    }

    @Test
    fun channelFiltersReachTheServerWhole() = runBlocking {
        ApiClient.login(EMAIL)
        assertEquals(listOf("BHT 1"), ApiClient.getChannels("Bosnia & Herzegovina").map { it.name })
        assertEquals(listOf("BBC News"), ApiClient.getChannels("News", "bbc").map { it.name })
    }
}
