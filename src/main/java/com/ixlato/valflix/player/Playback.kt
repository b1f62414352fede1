/*
 * Starts playback of a PlayRequest in one of two ways. The built-in path copies each field into
 * PlayerActivity extras. The external path hands the URL, typed as video, to a system app chooser.
 */
package com.ixlato.valflix.player

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Dahili oynatıcıyı ya da harici uygulama seçicisini açar. */
object Playback {
    fun builtIn(context: Context, req: PlayRequest) {
        context.startActivity(Intent(context, PlayerActivity::class.java).apply {
            putExtra("url", req.url)
            putExtra("title", req.title)
            putExtra("subtitle", req.subtitle)
            putExtra("type", req.type.path)
            putExtra("tmdb", req.tmdbId)
            // Int extras cannot hold null, so a missing season or episode is sent as -1.
            putExtra("season", req.season ?: -1)
            putExtra("episode", req.episode ?: -1)
            putExtra("meta", req.meta)
            putExtra("autoplay", req.autoplay)
            putExtra("startOver", req.startOver)
            // The extra is added only when a percentage exists, so its absence means no resume
            // point.
            req.resumePercent?.let { putExtra("resumePct", it) }
        })
    }

    fun external(context: Context, req: PlayRequest) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(req.url), "video/*")
            // The subtitle is appended only when it is not blank, e.g. "Show" and "S1E2" become
            // "Show - S1E2".
            putExtra("title", if (req.subtitle.isBlank()) req.title else "${req.title} - ${req.subtitle}")
            putExtra("filename", req.title)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // NEW_TASK on both intents lets this start from a non-Activity context.
        context.startActivity(
            Intent.createChooser(intent, "Play with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
