/*
 * Links an MDBList account by API key and turns the user's own lists into shelves. The key lives
 * in prefs and is read fresh on every access. linkWithKey checks the trimmed key against the user
 * endpoint before saving it. shelves fetches the list index, then each list's items as (media
 * type, TMDb id) pairs.
 */
package com.ixlato.valflix.accounts

import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.core.objects
import com.ixlato.valflix.core.str
import com.ixlato.valflix.core.urlEncode
import com.ixlato.valflix.tmdb.MediaType

class MdbListAccount(private val prefs: Prefs) : MetaAccount, KeyLinkable {
  override val id = "mdblist"
  override val name = "MDBList"
  override val keyUrl = "https://mdblist.com/preferences/"
  private val api = "https://api.mdblist.com/"

  private val key get() = prefs.str("mdblist.key")

  override val linked get() = key.isNotBlank()
  override fun unlink() = prefs.remove("mdblist.key")

  override suspend fun linkWithKey(key: String): String? {
    val r = Http.get(api + "user?apikey=${urlEncode(key.trim())}")
    // Rejects both an HTTP failure and an OK response whose JSON object has an "error" field; a
    // returned message means failure, null means success.
    if (!r.ok || r.obj()?.has("error") == true) return "MDBList didn't accept that key."
    prefs.set("mdblist.key", key.trim())
    return null
  }

  override suspend fun status(): String? {
    val u = Http.get(api + "user?apikey=${urlEncode(key)}").obj() ?: return null
    // Falls back from username to name to "Linked"; returns null only when the response isn't a
    // JSON object.
    return str(u, "username") ?: str(u, "name") ?: "Linked"
  }

  /** The user's own MDBList lists, used as extra shelves. */
  suspend fun lists(): List<MdbList> {
    val arr = Http.get(api + "lists/user?apikey=${urlEncode(key)}").arr() ?: return emptyList()
    return arr.objects().mapNotNull { o ->
      val listId = str(o, "id") ?: return@mapNotNull null
      MdbList(listId, o.optString("name"), o.optInt("items", 0))
    }
  }

  suspend fun listItems(listId: String): List<Pair<MediaType, Int>> {
    val r = Http.get(api + "lists/$listId/items?apikey=${urlEncode(key)}&limit=200")
    // Accepts either a bare array or an object with "movies" and "shows" arrays, with movies
    // placed first.
    val items = r.arr()?.objects() ?: run {
      val obj = r.obj() ?: return emptyList()
      val movies = obj.optJSONArray("movies")?.objects().orEmpty()
      val shows = obj.optJSONArray("shows")?.objects().orEmpty()
      movies + shows
    }
    return items.mapNotNull { o ->
      val type = if (o.optString("mediatype") == "show") MediaType.TV else MediaType.MOVIE
      // Prefers "id", then "tmdb_id"; entries where neither parses as an integer are dropped.
      val tmdb = o.optString("id").toIntOrNull() ?: o.optString("tmdb_id").toIntOrNull()
        ?: return@mapNotNull null
      type to tmdb
    }
  }

  override suspend fun shelves(): List<Pair<String, List<Pair<MediaType, Int>>>> {
    if (!linked) return emptyList()
    // Item fetches run one after another for at most four lists, so five lists cost four item
    // requests, and lists with no parsed items are left out.
    return lists().take(4).map { it.name to listItems(it.id) }.filter { it.second.isNotEmpty() }
  }
}
