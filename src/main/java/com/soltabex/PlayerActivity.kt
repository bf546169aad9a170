/*
 * Plays a channel stream named in the launching intent, trying each URL of an optional list in
 * turn until one plays without error. Each time the activity becomes visible it asks
 * ApiClient.startStream for permission, then schedules a 30-second heartbeat and builds a fresh
 * ExoPlayer through playUrl. onStop reverses this: it releases the player, drops audio focus,
 * cancels the heartbeat and calls ApiClient.stopStream. currentUrlIndex is shared by playUrl, its
 * error listener and the report button, so a report names the URL last tried.
 */
package com.soltabex

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import coil.load

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.soltabex.databinding.ActivityPlayerBinding

import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {

    lateinit var binding: ActivityPlayerBinding
    private var player: ExoPlayer? = null
    private lateinit var audioManager: AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    private var hasAudioFocus = false
    /**
     * Null when the intent has no channel_id, which is read as -1; a null id makes the report
     * button do nothing, while startStream still receives it.
     */
    private var channelId: Int? = null
    private var subtitlesEnabled = false
    private val handler = Handler(Looper.getMainLooper())

    // Multi-URL fallback
    private var fallbackUrls: List<String> = emptyList()
    /**
     * Not reset when the activity returns to the screen, so a restart resumes with the URL last
     * tried rather than the first one.
     */
    private var currentUrlIndex = 0
    private var streamUrl: String = ""

    // Heartbeat every 30 seconds
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            lifecycleScope.launch { ApiClient.heartbeat() }
            // Reposts itself, so the heartbeat keeps firing every 30 s until onStop or onDestroy
            // removes it; the first call comes 30 s after play starts, not at once.
            handler.postDelayed(this, 30_000)
        }
    }

    // Audio focus listener
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                player?.playWhenReady = true
                hasAudioFocus = true
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                player?.playWhenReady = false
                hasAudioFocus = false
            }
            // Transient losses, ducking included, pause playback but leave hasAudioFocus true;
            // only a full loss clears it.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> { player?.playWhenReady = false }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> { player?.playWhenReady = false }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // Without a url extra the activity finishes and returns here, before any view or listener
        // is set up; finish alone would let onCreate carry on.
        streamUrl = intent.getStringExtra("url") ?: run { finish(); return }
        // Get fallback URLs list, fall back to just the single URL
        fallbackUrls = intent.getStringArrayListExtra("urls") ?: listOf(streamUrl)
        currentUrlIndex = 0
        val channelName = intent.getStringExtra("name") ?: ""
        val channelLogo = intent.getStringExtra("logo") ?: ""
        val idVal = intent.getIntExtra("channel_id", -1)
        channelId = if (idVal == -1) null else idVal

        binding.tvChannelName.text = channelName
        if (channelLogo.isNotBlank()) {
            binding.ivChannelLogo.load(channelLogo) { error(R.drawable.ic_placeholder) }
        }

        // Cast button
        try {
            // getSharedInstance throws when Cast cannot be set up, so the catch hides the button
            // instead of crashing the activity.
            CastContext.getSharedInstance(this)
            CastButtonFactory.setUpMediaRouteButton(applicationContext, binding.castButton)
            binding.castButton.visibility = View.VISIBLE
        } catch (e: Exception) {
            binding.castButton.visibility = View.GONE
        }

        // Subtitle toggle
        binding.btnCcToggle.setOnClickListener {
            subtitlesEnabled = !subtitlesEnabled
            // With no player the flag and icon still change, and playUrl applies the flag to the
            // next player it builds.
            player?.let { p ->
                p.trackSelectionParameters = p.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                    .build()
            }
            binding.btnCcToggle.setImageResource(
                if (subtitlesEnabled) R.drawable.ic_cc_on else R.drawable.ic_cc_off
            )
        }

        // Report dead button
        binding.btnReportDead.setOnClickListener {
            val cId = channelId ?: return@setOnClickListener
            // getOrElse guards an empty urls list, in which there is no URL to report.
            val currentUrl = fallbackUrls.getOrElse(currentUrlIndex) { return@setOnClickListener }
            lifecycleScope.launch {
                val success = ApiClient.reportDead(cId, currentUrl)
                if (success) {
                    Toast.makeText(this@PlayerActivity, "Reported — thanks!", Toast.LENGTH_SHORT).show()
                    // After a successful report the button stays disabled for the life of this
                    // activity.
                    binding.btnReportDead.isEnabled = false
                    binding.btnReportDead.text = "Reported"
                } else {
                    Toast.makeText(this@PlayerActivity, "Could not report. Try again.", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Auto-hide overlay after 4s
        handler.postDelayed({ binding.overlay.visibility = View.GONE }, 4000)

        // Start stream on server, then play, each time the activity is on screen again; onStop
        // cancels a start that is still waiting for the server.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Runs again each time the activity reaches STARTED; if it stops while this call is
            // waiting, the block is cancelled and neither heartbeat nor player starts.
            val (allowed, msg) = ApiClient.startStream(channelId)
            if (!allowed) {
                Toast.makeText(this@PlayerActivity, msg ?: "Cannot start stream", Toast.LENGTH_LONG).show()
                finish()
                return@repeatOnLifecycle
            }
            // Start heartbeat + play
            handler.postDelayed(heartbeatRunnable, 30_000)
            playUrl(currentUrlIndex)
        } }
    }

    /** Try playing the URL at [index] in fallbackUrls. Auto-advances on failure. */
    private fun playUrl(index: Int) {
        // Reached when the list is empty; a normal run out of URLs is handled by the error
        // listener below.
        if (index >= fallbackUrls.size) {
            binding.tvError.visibility = View.VISIBLE
            binding.tvError.text = "Stream unavailable — press Back to return"
            binding.btnReportDead.visibility = View.VISIBLE
            return
        }
        currentUrlIndex = index
        streamUrl = fallbackUrls[index]

        // The old player is released first, so only one player is bound to the view and the focus
        // listener at a time.
        player?.release()
        player = ExoPlayer.Builder(this).build().also { p ->
            binding.playerView.player = p
            val mediaItem = MediaItem.Builder()
                .setUri(streamUrl)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(intent.getStringExtra("name") ?: "").build())
                .build()
            p.setMediaItem(mediaItem)
            // Each new player starts with text tracks as the subtitle toggle stands.
            p.trackSelectionParameters = p.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .build()
            p.prepare()
            // Focus is requested before playWhenReady is set, and playback starts even when the
            // request is denied.
            requestAudioFocus()
            p.playWhenReady = true

            p.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // With three URLs, errors at index 0 and 1 move on to 1 and 2, and an error at
                    // 2 shows the message and the report button.
                    if (currentUrlIndex + 1 < fallbackUrls.size) {
                        playUrl(currentUrlIndex + 1)
                    } else {
                        binding.tvError.visibility = View.VISIBLE
                        binding.tvError.text = "Stream unavailable — press Back to return"
                        binding.btnReportDead.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    private fun requestAudioFocus() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
            .build()
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes)
            .setOnAudioFocusChangeListener(audioFocusListener)
            .build()
        // The non-null assertion holds because audioFocusRequest was assigned just above.
        val result = audioManager.requestAudioFocus(audioFocusRequest!!)
        // Each call builds a new request that replaces the stored one, so abandonAudioFocus
        // releases only the latest.
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonAudioFocus() {
        audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        hasAudioFocus = false
    }

    override fun onStop() {
        super.onStop()
        // The heartbeat is stopped and the server told to stop the stream whenever the activity
        // leaves the screen; the start in onCreate runs again when it returns.
        handler.removeCallbacks(heartbeatRunnable)
        // Nulling the player keeps the focus listener and the subtitle toggle from touching a
        // released player.
        player?.release()
        player = null
        abandonAudioFocus()
        lifecycleScope.launch { ApiClient.stopStream() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears every posted task, including the pending overlay hide, so none runs after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
