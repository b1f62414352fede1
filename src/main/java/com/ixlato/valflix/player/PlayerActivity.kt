/*
 * Plays one video URL passed in the launching intent with a Media3 ExoPlayer in a full-screen
 * activity. It resumes from stored progress and reports the watch to linked accounts when it ends.
 * onCreate reads the extras into fields, builds an OkHttp-backed data source, the player and a
 * PlayerView, picks a start position, then prepares playback and starts a 10-second progress saver
 * on the main handler. The player listener records started and failed URLs in PlaybackEvents,
 * applies a percentage resume once the duration is known, and finishes the activity on end or
 * error. saveProgress runs on the timer, in onPause and in onDestroy, while reportWatch sends at
 * most once, guarded by the reported flag.
 */
package com.ixlato.valflix.player

import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.ixlato.valflix.R
import com.ixlato.valflix.accounts.WatchEvent
import com.ixlato.valflix.core.Http
import com.ixlato.valflix.graph
import com.ixlato.valflix.scrape.NameSearch
import com.ixlato.valflix.tmdb.MediaType
import com.ixlato.valflix.ui.Rows
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PlayerActivity : ComponentActivity() {
    private var player: ExoPlayer? = null
    private lateinit var view: PlayerView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Built in onCreate from tmdbId, season and episode; the resume lookup and every saveProgress
     * call use this same key.
     */
    private var progressKey = ""
    private var meta = ""
    private var type = MediaType.MOVIE
    private var tmdbId = 0
    private var season: Int? = null
    private var episode: Int? = null
    private var trailer = false
    /**
     * Set before the scrobble is launched, so the calls from onStop and onDestroy send at most one
     * WatchEvent.
     */
    private var reported = false
    /**
     * When set, an error before this URL ever reached READY finishes the activity without a toast.
     */
    private var autoplay = false
    /**
     * Compared with PlaybackEvents.lastStartedUrl to tell whether this URL ever became ready.
     */
    private var playUrl = ""
    /**
     * Limits the unsupported-audio toast to once per activity.
     */
    private var warnedAudio = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A missing url ends the activity here, so no player is built and player stays null for
        // the lifecycle callbacks' null checks.
        val url = intent.getStringExtra("url") ?: run { finish(); return }
        val title = intent.getStringExtra("title") ?: ""
        val subtitle = intent.getStringExtra("subtitle") ?: ""
        type = MediaType.of(intent.getStringExtra("type")) ?: MediaType.MOVIE
        tmdbId = intent.getIntExtra("tmdb", 0)
        // The -1 default turns a missing extra into null, while 0 is kept, so season or episode 0
        // stays distinct from absent.
        season = intent.getIntExtra("season", -1).takeIf { it >= 0 }
        episode = intent.getIntExtra("episode", -1).takeIf { it >= 0 }
        meta = intent.getStringExtra("meta") ?: ""
        trailer = intent.getBooleanExtra("trailer", false)
        autoplay = intent.getBooleanExtra("autoplay", false)
        playUrl = url
        val audioUrl = intent.getStringExtra("audioUrl")
        val forceHls = intent.getBooleanExtra("hls", false)
        progressKey = graph.prefs.progressKey(tmdbId, season, episode)

        val dsFactory = OkHttpDataSource.Factory(Http.client)
            .setUserAgent(intent.getStringExtra("userAgent")
                ?: NameSearch.BROWSER_UA)
        // A URL that fails to parse or has no host gives an empty host, which matches neither
        // domain test below.
        val sourceHost = runCatching { Uri.parse(url).host ?: "" }.getOrDefault("")
        // Only send Easynews credentials to Easynews hosts
        if ((sourceHost == "easynews.com" || sourceHost.endsWith(".easynews.com")) && graph.easynews.configured) {
            dsFactory.setDefaultRequestProperties(
                mapOf("Authorization" to graph.easynews.authHeader())
            )
        }

        val renderers = DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        // The one dsFactory serves every request, so the user agent and any Authorization header
        // apply to manifests, segments and the separate audio stream alike; these increments are
        // what seekBack and seekForward use in dispatchKeyEvent.
        val exo = ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dsFactory))
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(30_000)
            .build()
        player = exo
        // Track preferences are applied before any media is set, so the first track selection
        // already honours them.
        applyLanguagePrefs(exo)

        view = PlayerView(this).apply {
            this.player = exo
            keepScreenOn = true
            setShowSubtitleButton(true)
            setShowNextButton(false)
            setShowPreviousButton(false)
            controllerShowTimeoutMs = 4000
        }
        styleSubtitles(view)

        val root = FrameLayout(this)
        root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // TV and leanback devices get no header and keep the default orientation.
        if (isTouchDevice()) {
            val header = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val pad = (12 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
                setBackgroundColor(0x66000000)
                addView(ImageButton(this@PlayerActivity).apply {
                    setImageResource(R.drawable.ic_back)
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    contentDescription = "Back"
                    setOnClickListener { finish() }
                    val size = (48 * resources.displayMetrics.density).toInt()
                    layoutParams = LinearLayout.LayoutParams(size, size)
                })
                addView(TextView(this@PlayerActivity).apply {
                    text = if (subtitle.isBlank()) title else "$title  ·  $subtitle"
                    setTextColor(android.graphics.Color.WHITE)
                    textSize = 16f
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(pad, 0, pad, 0)
                })
            }
            root.addView(header, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
            // The header follows the controller's visibility, so the back button and title show
            // only while the controls do.
            view.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                header.visibility = visibility
            })
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        setContentView(root)
        hideSystemBars()

        var media = MediaItem.Builder()
            .setUri(url)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setSubtitle(subtitle).build())
        if (forceHls) media = media.setMimeType(MimeTypes.APPLICATION_M3U8)
        // With a separate audio URL, the video source and a progressive audio source are merged so
        // both play on one timeline.
        if (audioUrl != null) {
            val merged = MergingMediaSource(
                DefaultMediaSourceFactory(dsFactory).createMediaSource(media.build()),
                ProgressiveMediaSource.Factory(dsFactory).createMediaSource(MediaItem.fromUri(audioUrl))
            )
            exo.setMediaSource(merged)
        } else {
            exo.setMediaItem(media.build())
        }
        val startOver = intent.getBooleanExtra("startOver", false)
        // Trailers and start-over requests ignore stored progress.
        val progressMs = if (trailer || startOver) null
            else graph.prefs.getProgress(progressKey)
        var resumed = false
        // Resumes only past the first minute and, when the duration is known, before 92% of it.
        // For example, 3,000,000 ms of 3,600,000 is below 3,312,000 and resumes, while 3,400,000
        // starts from zero.
        if (progressMs != null && progressMs.first > 60_000L &&
            (progressMs.second <= 0 || progressMs.first < progressMs.second * 0.92)) {
            exo.seekTo(progressMs.first)
            Toast.makeText(this, "Resuming from ${formatMs(progressMs.first)}", Toast.LENGTH_SHORT).show()
            resumed = true
        }
        // The -1 default lies outside 2..92, so an absent extra gives null; the percentage is used
        // only when no stored position was resumed.
        var pendingSeekPct: Float? =
            intent.getFloatExtra("resumePct", -1f).takeIf { !trailer && !startOver && !resumed && it in 2f..92f }
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Marks that this URL reached READY at least once, which onPlayerError checks.
                if (state == Player.STATE_READY) PlaybackEvents.lastStartedUrl = playUrl
                val pct = pendingSeekPct
                // Waits for READY with a positive duration, because the duration is unknown before
                // that; clearing it first stops later READY transitions from repeating the seek.
                // For example, 40% of 7,200,000 ms seeks to 2,880,000 ms, shown as "48:00".
                if (state == Player.STATE_READY && pct != null && exo.duration > 0) {
                    pendingSeekPct = null
                    val pos = (exo.duration * pct / 100f).toLong()
                    exo.seekTo(pos)
                    Toast.makeText(this@PlayerActivity, "Resuming from ${formatMs(pos)}", Toast.LENGTH_SHORT).show()
                }
                if (state == Player.STATE_ENDED) {
                    // Stores the final position before finishing; the watch report follows from
                    // onStop or onDestroy.
                    saveProgress()
                    finish()
                }
            }
            override fun onTracksChanged(tracks: Tracks) {
                if (warnedAudio) return
                val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                // Warns only when audio groups exist and none is supported, so a file with no
                // audio or with one playable track stays quiet.
                if (audio.isEmpty() || audio.any { it.isSupported }) return
                warnedAudio = true
                Toast.makeText(this@PlayerActivity,
                    "This device can't play this file's audio. Try another source or an external player.",
                    Toast.LENGTH_LONG).show()
            }
            override fun onPlayerError(error: PlaybackException) {
                PlaybackEvents.lastFailedUrl = playUrl
                // Under autoplay, a URL that never became ready closes with no toast;
                // lastFailedUrl is still recorded above for the caller.
                if (autoplay && PlaybackEvents.lastStartedUrl != playUrl) {
                    // Playback never started — close quietly.
                    finish()
                    return
                }
                Toast.makeText(this@PlayerActivity,
                    "Playback failed (${error.errorCodeName}). Try another source or an external player.",
                    Toast.LENGTH_LONG).show()
                finish()
            }
        })
        exo.playWhenReady = true
        exo.prepare()
        // The first save happens 10 s after start, and the saver then reschedules itself.
        handler.postDelayed(saver, 10_000)
    }

    /**
     * Reposts itself every 10 s on the main looper until onDestroy removes it.
     */
    private val saver = object : Runnable {
        override fun run() { saveProgress(); handler.postDelayed(this, 10_000) }
    }

    private fun styleSubtitles(v: PlayerView) {
        v.subtitleView?.apply {
            // Embedded styles and font sizes are ignored, so every subtitle track gets the same
            // look from the style below.
            setApplyEmbeddedStyles(false)
            setApplyEmbeddedFontSizes(false)
            // White text on a transparent background and window, with a drop-shadow edge in nearly
            // opaque black.
            setStyle(CaptionStyleCompat(
                android.graphics.Color.WHITE,
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                0xE6000000.toInt(),
                android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL),
            ))
            setFractionalTextSize(0.057564f)
            setBottomPaddingFraction(0.09f)
        }
    }

    /**
     * Television mode or the leanback feature counts as non-touch even when a touchscreen is also
     * reported.
     */
    private fun isTouchDevice(): Boolean {
        val modeType = (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType
        if (modeType == Configuration.UI_MODE_TYPE_TELEVISION) return false
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return false
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    private fun hideSystemBars() {
        // Drawing behind the bars and, on API 28 and up, into short-edge cutouts lets the video
        // fill the display; a swipe shows the bars only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attrs
        }
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus coming back, for example after a swipe revealed the bars, hides them again.
        if (hasFocus) hideSystemBars()
    }

    /**
     * For example, 3,725,000 ms is 3725 s and gives "1:02:05", while 65,000 ms gives "1:05".
     */
    private fun formatMs(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }

    private fun applyLanguagePrefs(exo: ExoPlayer) {
        val prefs = graph.prefs
        val b = exo.trackSelectionParameters.buildUpon()
        // A blank audio language leaves the player's default audio choice.
        prefs.audioLanguage.takeIf { it.isNotBlank() }?.let { b.setPreferredAudioLanguage(it) }
        // "off" ignores both default and forced flags, so no text track is picked automatically.
        // "forced" ignores only the default flag, so forced tracks can still be picked. Any other
        // value is used as a language code, and tracks of undetermined language are not picked.
        when (val subs = prefs.subtitleMode) {
            "off" -> b.setPreferredTextLanguage(null).setIgnoredTextSelectionFlags(
                C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED)
            "forced" -> b.setPreferredTextLanguage(null)
                .setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            else -> b.setPreferredTextLanguage(subs).setIgnoredTextSelectionFlags(0)
                .setSelectUndeterminedTextLanguage(false)
        }
        exo.trackSelectionParameters = b.build()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val exo = player
        // Left and right seek only while the controller is not fully visible; once it is, the keys
        // go to the controller for focus movement.
        if (exo != null && event.action == KeyEvent.ACTION_DOWN && !view.isControllerFullyVisible) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { exo.seekBack(); view.showController(); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { exo.seekForward(); view.showController(); return true }
            }
        }
        return view.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
    }

    /**
     * Trailers are never saved, and an unknown duration, which is not positive, skips the save.
     */
    private fun saveProgress() {
        if (trailer) return
        val exo = player ?: return
        val dur = exo.duration
        if (dur <= 0) return
        graph.prefs.saveProgress(progressKey, exo.currentPosition, dur, meta)
    }

    /**
     * The percentage is position over duration, so 5,400,000 of 6,000,000 ms reports 90.0. Each
     * account's scrobble failure is caught, so the others still run, and the caches are then
     * invalidated, with tmdbId passed only for TV.
     */
    private fun reportWatch() {
        if (reported || trailer) return
        val exo = player ?: return
        val dur = exo.duration
        if (dur <= 0) return
        reported = true
        val event = WatchEvent(
            type,
            tmdbId,
            season,
            episode,
            exo.currentPosition * 100.0 / dur,
        )
        // The linked accounts and the watch object are read on the calling thread before the IO
        // coroutine starts.
        val linked = graph.metaAccounts.filter { it.linked }
        val watch = graph.watch
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            linked.forEach { runCatching { it.scrobble(event) } }
            watch.invalidate(if (type == MediaType.TV) tmdbId else null)
            Rows.invalidatePersonal()
        }
    }

    /**
     * Saving here keeps the position when the app goes to the background, and pausing stops
     * playback while the activity is not visible.
     */
    override fun onPause() {
        super.onPause()
        saveProgress()
        player?.pause()
    }

    override fun onStop() {
        super.onStop()
        // Reports only when the activity is closing, not when it is just hidden; the reported flag
        // makes the later onDestroy call a no-op.
        if (isFinishing) reportWatch()
    }

    override fun onDestroy() {
        // The saver is removed first so it cannot run against a released player; the final save
        // and report run while the player still exists.
        handler.removeCallbacks(saver)
        saveProgress()
        reportWatch()
        player?.release()
        player = null
        super.onDestroy()
    }
}
