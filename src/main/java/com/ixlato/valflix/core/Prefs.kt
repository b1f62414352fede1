/*
 * Keeps app settings and watch progress in two private SharedPreferences files and makes reads
 * observable. Each reader touches a Compose int state, so composables that read a value recompose
 * after a write, and the version StateFlow lets coroutine code notice changes. set, remove and the
 * progress writers call touched to bump both. On construction, pasted Trakt keys and logins tied
 * to a different client id are purged. Progress is stored as pipe-separated strings and decoded by
 * getProgress and allProgress.
 */
package com.ixlato.valflix.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Simple, observable preferences store. `version` bumps on every write so observers
 * re-read values and toggles reflect immediately.
 */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("valflix", Context.MODE_PRIVATE)
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version
    /**
     * Its value is never used; reading it inside each getter registers a snapshot read, and
     * incrementing it invalidates those readers.
     */
    private var tick by mutableIntStateOf(0)

    /**
     * This runs before progress below is assigned, so useOwnAppsOnly must only touch sp.
     */
    init { useOwnAppsOnly() }

    private val progress: SharedPreferences = context.getSharedPreferences("valflix_progress", Context.MODE_PRIVATE)

    /**
     * SharedPreferences apply updates the in-memory map at once, so readers woken here already see
     * the new value.
     */
    private fun touched() { _version.value += 1; tick += 1 }

    /** Removes pasted Trakt keys and drops logins made with a different client id than the built-in one. */
    private fun useOwnAppsOnly() {
        val e = sp.edit()
        // Reads go to sp, not the pending editor, so this sees the value from before the removal
        // queued below.
        val hadTrakt = sp.getString("api.trakt_id", "").isNullOrBlank().not()
        e.remove("api.trakt_id").remove("api.trakt_secret")
        // A missing client is compared as an empty string. The login is kept when no pasted id
        // existed, even if its client differs.
        if (hadTrakt && (sp.getString("trakt.client", "") ?: "") != traktClientId) {
            // login belongs to another Trakt client id
            e.remove("trakt.token").remove("trakt.refresh").remove("trakt.expires")
                .remove("trakt.user").remove("trakt.client")
        }
        // This check does not depend on Trakt: a non-blank token is dropped when its stored client
        // is missing or differs from the built-in id.
        if (sp.getString("pm.token", "").isNullOrBlank().not() &&
            (sp.getString("pm.client", "") ?: "") != premiumizeClientId) {
            e.remove("pm.token").remove("pm.client")
        }
        e.apply()
    }

    /**
     * The fallback def also covers a null stored string.
     */
    fun str(key: String, def: String = ""): String { tick; return sp.getString(key, def) ?: def }
    fun bool(key: String, def: Boolean = false): Boolean { tick; return sp.getBoolean(key, def) }
    fun int(key: String, def: Int = 0): Int { tick; return sp.getInt(key, def) }
    fun long(key: String, def: Long = 0L): Long { tick; return sp.getLong(key, def) }

    operator fun set(key: String, value: Any?) {
        val e = sp.edit()
        when (value) {
            // null deletes the key. Unlisted types are stored as text, so a Double 1.5 is saved as
            // "1.5".
            null -> e.remove(key)
            is String -> e.putString(key, value)
            is Boolean -> e.putBoolean(key, value)
            is Int -> e.putInt(key, value)
            is Long -> e.putLong(key, value)
            else -> e.putString(key, value.toString())
        }
        e.apply(); touched()
    }
    /**
     * All keys go in one commit with a single touched.
     */
    fun remove(vararg keys: String) { sp.edit().apply { keys.forEach { remove(it) } }.apply(); touched() }

    // ---- API keys ----
    /** User-set TMDB key, falling back to the built-in one. */
    val tmdbKey get() = str("api.tmdb").ifBlank { BuiltInKeys.tmdb }
    val tmdbKeyIsOwn get() = str("api.tmdb").isNotBlank()
    val traktClientId get() = BuiltInKeys.traktId
    val traktClientSecret get() = ""
    val premiumizeClientId get() = BuiltInKeys.premiumizeId
    val simklClientId get() = str("api.simkl_id").ifBlank { "" }

    // ---- Playback / UI settings ----
    var playerMode: Int get() = int("play.player", 0); set(v) = set("play.player", v)
    var autoplay: Boolean get() = bool("play.autoplay", false); set(v) = set("play.autoplay", v)
    /** Hide uncached streams. Default on. */
    var hideUncached: Boolean get() = bool("play.hide_uncached", true); set(v) = set("play.hide_uncached", v)
    var sortMode: Int get() = int("play.sort", 0); set(v) = set("play.sort", v)
    var scrapeTimeout: Int get() = int("scrape.timeout", 20); set(v) = set("scrape.timeout", v)
    /**
     * A missing or non-numeric value yields 0.0.
     */
    fun sizeLimitGb(movie: Boolean): Double = str(if (movie) "size.movie_max" else "size.episode_max").toDoubleOrNull() ?: 0.0
    val audioLanguage: String get() = str("play.audio_lang")
    val subtitleMode: String get() = str("play.sub_mode", "off")
    /**
     * Every quality is on by default except CAM, SCR and TELE, which stay off until set.
     */
    fun qualityEnabled(q: String): Boolean = bool("q.$q", q !in setOf("CAM", "SCR", "TELE"))
    fun setQualityEnabled(q: String, on: Boolean) = set("q.$q", on)

    // ---- Watch progress (refreshed on every access so UI reflects changes) ----
    // key format: "m:<tmdbId>" for movies, "e:<tmdbId>:<s>:<e>" for episodes → "posMs|durMs|updatedMs|meta"
    fun progressKey(tmdbId: Int, season: Int?, episode: Int?) =
        if (season != null && episode != null) "e:$tmdbId:$season:$episode" else "m:$tmdbId"
    fun saveProgress(key: String, positionMs: Long, durationMs: Long, meta: String) {
        // For example, saving "m:550" with 60000 and 120000 stores "60000|120000|<current
        // millis>|meta".
        progress.edit().putString(key, "$positionMs|$durationMs|${System.currentTimeMillis()}|$meta").apply(); touched()
    }
    fun clearProgress(key: String) { progress.edit().remove(key).apply(); touched() }
    fun getProgress(key: String): Pair<Long, Long>? {
        tick; val raw = progress.getString(key, null) ?: return null
        // Only the first two fields are parsed, so pipes inside meta do no harm. A malformed
        // number returns null.
        val p = raw.split("|"); return (p.getOrNull(0)?.toLongOrNull() ?: return null) to (p.getOrNull(1)?.toLongOrNull() ?: return null)
    }
    /** Return all progress entries sorted by most-recently updated first. */
    fun allProgress(): List<ProgressEntry> {
        tick
        // Entries that are not strings, or that lack a valid position or duration, are skipped.
        return progress.all.mapNotNull { (k, v) ->
            val raw = v as? String ?: return@mapNotNull null
            // The limit of 4 keeps any pipes in meta intact. A missing or bad timestamp becomes 0,
            // which sorts last.
            val p = raw.split("|", limit = 4)
            ProgressEntry(k,
                positionMs = p.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null,
                durationMs = p.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null,
                updated = p.getOrNull(2)?.toLongOrNull() ?: 0L,
                meta = p.getOrNull(3) ?: "")
        }.sortedByDescending { it.updated }
    }
    data class ProgressEntry(val key: String, val positionMs: Long, val durationMs: Long, val updated: Long, val meta: String)
}
