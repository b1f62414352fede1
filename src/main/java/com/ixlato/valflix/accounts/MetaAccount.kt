package com.ixlato.valflix.accounts

import com.ixlato.valflix.tmdb.MediaType
import org.json.JSONException

/**
 * A linked metadata/watch account. Meta accounts contribute shelves and
 * receive scrobbles.
 *
 * [shelves] returns (title, items) pairs.
 */
interface MetaAccount : Linkable {
  /**
   * By default no shelves are added, so scrobble-only accounts need not override this.
   */
  suspend fun shelves(): List<Pair<String, List<Pair<MediaType, Int>>>> = emptyList()

  /** Smart-row content for [kind], or null when the account has none. */
  suspend fun row(kind: RowKind): List<RowEntry>? = null

  /** Forward playback events. */
  @Throws(JSONException::class)
  suspend fun scrobble(event: WatchEvent) {}
}
