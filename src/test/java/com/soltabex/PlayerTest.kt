/*
 * Player tests. Each taps a channel in the browser, takes the PlayerActivity that the tap started
 * and lets ExoPlayer run on the fake clock; StandInServer's tone is the only playable stream and
 * every other URL is 404. Playback is judged by audio bytes reaching Robolectric's AudioTrack,
 * counted by a listener added before each test. The stream calls are judged by the server's
 * heartbeat, stop, history and report records. The controller is torn down after each test so that
 * no player outlives it.
 */
package com.soltabex

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.media3.common.C
import com.google.android.gms.cast.framework.OptionsProvider
import com.soltabex.databinding.ActivityPlayerBinding
import com.soltabex.stubs.StandInServer
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

class PlayerTest : AppTest() {
    private lateinit var controller: ActivityController<PlayerActivity>
    /**
     * Null while no player is attached to the view; the refused and abandoned starts below expect
     * it to stay null.
     */
    private val player get() = controller.get().binding.playerView.player

    /** Taps the channel's row in the browser and opens the player that the row starts. */
    private fun play(name: String): ActivityPlayerBinding {
        openBrowser().binding.rvChannels.row(R.id.tvChannelName, name).performClick()
        controller = next(PlayerActivity::class.java)
        return controller.get().binding
    }

    /** ExoPlayer runs on the fake clock: moves it on 100 ms a step. */
    private fun playUntil(done: () -> Boolean) = waitUntil(Duration.ofMillis(100), done)

    /**
     * Audio that reached the device's output. Robolectric's audio output takes a whole stream at once, so
     * isPlaying is true only between two messages to the main thread: the audio written is what shows playback.
     */
    private val audioBytes = AtomicInteger()

    @Before
    fun listenToTheAudioOutput() = ShadowAudioTrack.addAudioDataListener { _, data, _ -> audioBytes.addAndGet(data.size) }

    /** Waits for audio at the output and checks that it comes from the stand-in's playable stream. */
    private fun playsTheTone() {
        playUntil { audioBytes.get() > 0 }
        assertEquals("${StandInServer.base}/media/tone.wav", player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @After
    fun leave() {
        // Guarded because a test can fail before play assigns controller.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    @Test
    fun playsTheChannelWithHeartbeatsUntilLeftAndAgainOnReturn() {
        val views = play("BBC News")
        assertEquals("BBC News", views.tvChannelName.text.toString())
        assertEquals(View.VISIBLE, views.overlay.visibility)
        playsTheTone()
        waitUntil(Duration.ofSeconds(1)) { views.overlay.visibility == View.GONE }
        waitUntil(Duration.ofSeconds(1)) { StandInServer.heartbeats.isNotEmpty() }
        // Leaving must send a stop, and 60 s of fake time after it must bring no new heartbeat.
        controller.pause().stop()
        waitUntil { StandInServer.stops.isNotEmpty() }
        val beats = StandInServer.heartbeats.size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(beats, StandInServer.heartbeats.size)
        controller.restart().resume()
        // Reset so that the wait below needs audio from the restarted player, not bytes counted
        // before leaving.
        audioBytes.set(0)
        playsTheTone()
        waitUntil(Duration.ofSeconds(1)) { StandInServer.heartbeats.size > beats }
    }

    @Test
    fun leavingBeforeTheServerAllowsTheStreamStartsNothing() {
        openBrowser().binding.rvChannels.row(R.id.tvChannelName, "BBC News").performClick()
        // Every StandInServer request handler runs synchronized on the server object. Holding that
        // lock here keeps the stream start unanswered until the activity has been paused and
        // stopped.
        synchronized(StandInServer) { controller = next(PlayerActivity::class.java).pause().stop() }
        // A history entry shows that the start request did reach the server once the lock was
        // released.
        waitUntil { runBlocking { ApiClient.getHistory() }.isNotEmpty() }
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(10) }
        assertEquals(listOf(null, 0), listOf(player, StandInServer.heartbeats.size))
    }

    @Test
    fun deadFirstUrlFallsBackToTheSecond() {
        play("Sky Sports Live")
        playsTheTone()
    }

    @Test
    fun refusedStartShowsTheServerTextAndCloses() {
        // A stream already started for the account and not stopped makes the server refuse the
        // app's start with 409 and this text.
        runBlocking { ApiClient.login(EMAIL); ApiClient.startStream(1) }
        play("France 24")
        waitUntil { controller.get().isFinishing }
        assertEquals("Another stream is already playing on this account", ShadowToast.getTextOfLatestToast())
        assertNull(player)
    }

    @Test
    fun allDeadUrlsOfferAReport() {
        val views = play("Cartoon Time")
        playUntil { views.btnReportDead.isShown }
        assertEquals("Stream unavailable — press Back to return", views.tvError.text.toString())
        // A first report with the server down must fail with a toast and leave the button usable
        // for the second try.
        StandInServer.stop()
        try {
            views.btnReportDead.performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "Could not report. Try again." }
        } finally {
            StandInServer.start()
        }
        views.btnReportDead.performClick()
        waitUntil { !views.btnReportDead.isEnabled }
        assertEquals("Reported", views.btnReportDead.text.toString())
        assertEquals("Reported — thanks!", ShadowToast.getTextOfLatestToast())
        val report = StandInServer.reports.single()
        assertEquals(listOf(4, "${StandInServer.base}/media/offline-4b.wav"), listOf(report.channelId, report.url))
    }

    @Test
    fun ccButtonTogglesTextTracksAndItsIcon() {
        val views = play("BBC News")
        playUntil { player != null }
        for (on in listOf(true, false)) {
            views.btnCcToggle.performClick()
            // The first click must remove the text type from disabledTrackTypes and the second
            // must put it back, so captions start out disabled.
            assertEquals(!on, C.TRACK_TYPE_TEXT in player!!.trackSelectionParameters.disabledTrackTypes)
            assertEquals(if (on) R.drawable.ic_cc_on else R.drawable.ic_cc_off, shadowOf(views.btnCcToggle.drawable).createdFromResId)
        }
    }

    @Test
    fun castOptionsComeFromTheManifestAndTheButtonHidesWithoutPlayServices() {
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        // The provider class is named in the manifest's meta-data and is built through its
        // no-argument constructor.
        val provider = Class.forName(meta.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")!!)
            .getDeclaredConstructor().newInstance() as OptionsProvider
        assertEquals("CC1AD845", provider.getCastOptions(app).receiverApplicationId)
        assertEquals(View.GONE, play("BBC News").castButton.visibility)
    }
}
