package com.ixlato.valflix.accounts

import com.ixlato.valflix.core.str
import org.json.JSONObject
import java.time.Instant

/** TMDb id from a watch-service ids object, or null. */
internal fun tmdbIdOf(ids: JSONObject?): Int? =
  ids?.takeIf { it.has("tmdb") && !it.isNull("tmdb") }?.optString("tmdb")?.toIntOrNull()

/** TMDb id from this watch-service ids object, or null. */
@JvmName("tmdbIdOfExt") internal fun JSONObject.tmdbIdOf(): Int? = tmdbIdOf(this)

/** Epoch millis from the first ISO timestamp field that parses. */
@JvmName("timeOfExt") internal fun JSONObject.timeOf(vararg keys: String): Long = timeOf(this, *keys)

/** Epoch millis from the first ISO timestamp field that parses. */
internal fun timeOf(o: JSONObject, vararg keys: String): Long {
  for (k in keys) {
    val s = str(o, k) ?: continue
    // A timestamp that fails to parse falls through to the next key.
    val t = runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
    if (t != null) return t
  }
  // Returns 0 when no key holds a parseable timestamp.
  return 0
}

/** Season/episode from an "S03E07"-style title, or null. */
internal fun parseSxE(title: String?): Pair<Int, Int>? {
  // Only the first match counts, and whitespace may sit between the parts, so "s3 e07" gives (3,
  // 7).
  val m = Regex("[Ss](\\d+)\\s*[Ee](\\d+)").find(title ?: return null) ?: return null
  return m.groupValues[1].toInt() to m.groupValues[2].toInt()
}
