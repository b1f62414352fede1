/*
 * Writes the last uncaught exception to a file in app storage, so a later launch can read or
 * delete it. install wraps the earlier default handler and writes a version, device and thread
 * header plus a stack trace capped at 6000 characters.
 */
package com.ixlato.valflix

import android.content.Context
import android.os.Build
import com.ixlato.valflix.update.Updater

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/** Tiny on-device crash capture. */
object CrashLog {
    private fun file(context: Context) = File(context.filesDir, "last_crash.txt")

    fun install(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                file(context).writeText(
                    "ValFlix ${Updater.CURRENT} · Android ${Build.VERSION.RELEASE} · ${Build.MODEL}\n" +
                            "Thread: ${thread.name}\n\n${sw.toString().take(6000)}"
                )
            }
            // Passing the crash on keeps the earlier handler's behavior, and runCatching swallows
            // write failures so this call still runs.
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun read(context: Context): String? =
        file(context).takeIf { it.exists() }?.readText()?.ifBlank { null }

    fun clear(context: Context) {
        file(context).delete()
    }
}
