package com.ixlato.valflix.ui

import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.accounts.RowEntry
import com.ixlato.valflix.accounts.RowKind
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.MediaType
import com.ixlato.valflix.tmdb.Shelf
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Per-section row layout, and loading of the shelves those rows show. */
object Rows {
    /** TMDb shelves of a section, as (title, endpoint) pairs. */
    private fun tmdbDefs(graph: AppGraph, s: Section): List<Pair<String, String>> = when (s) {
        Section.HOME -> graph.tmdb.homeShelves
        Section.MOVIES -> graph.tmdb.movieShelves
        Section.TV -> graph.tmdb.tvShelves
        Section.LIBRARY -> emptyList()
    }

    /** Every personal row id and the kind of entries it loads. */
    private val personal = linkedMapOf(
        "continue" to RowKind.CONTINUE, "shows_next" to RowKind.SHOWS_NEXT,
        "movies_progress" to RowKind.MOVIES_IN_PROGRESS, "movies_recent" to RowKind.MOVIES_RECENT,
        "shows_recent" to RowKind.SHOWS_RECENT, "watchlist_movies" to RowKind.WATCHLIST_MOVIES,
        "watchlist_shows" to RowKind.WATCHLIST_SHOWS, "recs_movies" to RowKind.RECOMMENDED_MOVIES,
        "recs_shows" to RowKind.RECOMMENDED_SHOWS,
    )

    /** Rows whose items stand for an episode rather than a movie or show. */
    private val episodeRows = setOf("continue", "shows_next", "movies_progress", "shows_recent")

    /**
     * Personal ids get fixed titles, adjusted to the section. A "tmdb:" id takes its shelf title
     * from the section's definitions, and any other id falls back to the id itself.
     */
    fun title(graph: AppGraph, id: String, s: Section): String = when (id) {
        "continue" -> "Continue Watching"
        "shows_next" -> "Next Episode"
        "movies_progress" -> if (s == Section.MOVIES) "In Progress" else "Movies in Progress"
        "movies_recent" -> if (s == Section.MOVIES) "Recently Watched" else "Recently Watched Movies"
        "shows_recent" -> if (s == Section.TV) "Recently Watched" else "Recently Watched Shows"
        "watchlist_movies" -> if (s == Section.MOVIES) "Watchlist" else "Watchlist · Movies"
        "watchlist_shows" -> if (s == Section.TV) "Watchlist" else "Watchlist · Shows"
        "recs_movies" -> if (s == Section.MOVIES) "Recommended for You" else "Recommended Movies"
        "recs_shows" -> if (s == Section.TV) "Recommended for You" else "Recommended Shows"
        "mdblist" -> "MDBList lists"
        else -> tmdbDefs(graph, s).firstOrNull { "tmdb:${it.second}" == id }?.first ?: id
    }

    /** A short description of where a row's items come from, or null if there is none. */
    fun note(id: String): String? = when (id) {
        "continue" -> "Part-watched movies and episodes, plus the next episode of shows you're watching"
        "shows_next" -> "The episode in progress, or the next one, for each show you're watching"
        "movies_progress" -> "Movies you stopped part-way through"
        "movies_recent" -> "From your watch history"
        "shows_recent" -> "From your watch history"
        "watchlist_movies", "watchlist_shows" -> "From Trakt or Simkl"
        "recs_movies", "recs_shows" -> "From Trakt"
        "mdblist" -> "Up to four of your MDBList lists"
        else -> if (id.startsWith("tmdb:")) "From TMDb" else null
    }

    /**
     * Every row a section can show: the suggested ones first and switched on, then the
     * remaining known rows switched off.
     */
    private fun defaults(graph: AppGraph, s: Section): List<Pair<String, Boolean>> {
        val tmdb = tmdbDefs(graph, s).map { "tmdb:${it.second}" }
        val suggested = when (s) {
            // Continue leads, then the first TMDb shelf, then the lists, then the other TMDb shelves.
            Section.HOME -> listOf("continue") + tmdb.take(1) +
                listOf("shows_next", "watchlist_movies", "watchlist_shows",
                    "recs_movies", "recs_shows", "mdblist") + tmdb.drop(1)
            Section.MOVIES -> listOf("movies_progress", "movies_recent", "watchlist_movies") +
                tmdb + "recs_movies"
            Section.TV -> listOf("shows_next", "shows_recent", "watchlist_shows") +
                tmdb + "recs_shows"
            // The library shows only the personal rows.
            Section.LIBRARY -> listOf("continue", "shows_next", "movies_progress",
                "watchlist_movies", "watchlist_shows", "movies_recent", "shows_recent",
                "recs_movies", "recs_shows")
        }
        // The Library section never offers "mdblist". The suggested rows are a subset of these, so
        // every known row appears exactly once in the result.
        val known = personal.keys + (if (s == Section.LIBRARY) emptyList() else listOf("mdblist")) + tmdb
        // For example, the Movies section ends with the unsuggested personal rows, such as
        // "continue" and "shows_next", followed by "mdblist", all switched off.
        return suggested.map { it to true } + known.filterNot { it in suggested }.map { it to false }
    }

    /**
     * Returns the saved arrangement merged with the defaults, as (row id, switched on) pairs.
     */
    fun layout(graph: AppGraph, s: Section): List<Pair<String, Boolean>> {
        val defaults = defaults(graph, s)
        val known = defaults.map { it.first }.toSet()
        // Ids no longer known are dropped, and for a repeated id the first entry wins. For
        // example, "-continue,tmdb:x,continue" gives continue off, then tmdb:x on.
        val saved = graph.prefs.str("rows.${s.key}").split(",").filter { it.isNotBlank() }
            .map { if (it.startsWith("-")) it.drop(1) to false else it to true }
            .filter { it.first in known }.distinctBy { it.first }
        // An empty or absent setting means the default layout.
        if (saved.isEmpty()) return defaults
        // Rows missing from the saved layout follow it, keeping their default switch.
        return saved + defaults.filterNot { d -> saved.any { it.first == d.first } }
    }

    /** Save an arrangement, switched states included. */
    fun save(prefs: Prefs, s: Section, rows: List<Pair<String, Boolean>>) {
        // A switched-off row is stored with a "-" prefix, so [continue on, recs_movies off] is
        // saved as "continue,-recs_movies".
        prefs.set("rows.${s.key}", rows.joinToString(",") { if (it.second) it.first else "-${it.first}" })
    }

    /** Back to the default layout. */
    fun reset(prefs: Prefs, s: Section) {
        prefs.remove("rows.${s.key}")
    }

    /** Load a section's enabled rows concurrently; a row that fails to load is left out. */
    suspend fun load(graph: AppGraph, s: Section): List<Shelf> = coroutineScope {
        // Results are awaited in layout order, so the shelves keep that order. Empty shelves are
        // dropped. When titles repeat, only the earliest shelf is kept.
        layout(graph, s).filter { it.second }.map { (id, _) ->
            async { runCatching { loadRow(graph, id, s) }.getOrElse { emptyList() } }
        }.flatMap { it.await() }.filter { it.items.isNotEmpty() }.distinctBy { it.title }
    }

    /**
     * Every branch returns an empty list when the row has nothing to show.
     */
    private suspend fun loadRow(graph: AppGraph, id: String, s: Section): List<Shelf> {
        val t = title(graph, id, s)
        personal[id]?.let { kind ->
            // Cached items are reused for two minutes; [invalidatePersonal] drops them sooner.
            UiCache.get("p:$id", maxAgeMs = 120_000)?.firstOrNull()?.items?.let {
                return listOf(Shelf(t, it, landscape = id in episodeRows))
            }
            // Only the first 40 entries are looked up on TMDb.
            val entries = graph.personal.load(kind).take(40)
            val items = toItems(graph, entries)
            UiCache.put("p:$id", listOf(Shelf(id, items)))
            return listOf(Shelf(t, items, landscape = id in episodeRows))
        }
        if (id == "mdblist") {
            // When MDBList is not linked, the row stays empty without a lookup.
            if (!graph.mdblist.linked) return emptyList()
            UiCache.get("mdblist")?.let { return it }
            val shelves = graph.mdblist.shelves()
                .map { (name, ids) -> Shelf(name, graph.tmdb.basics(ids.take(30))) }
            UiCache.put("mdblist", shelves)
            return shelves
        }
        if (!id.startsWith("tmdb:")) return emptyList()
        val endpoint = id.removePrefix("tmdb:")
        // The cache is keyed by row id only, so the fetched shelves are re-titled for this
        // section.
        val fetched = UiCache.get(id)
            ?: graph.tmdb.shelves(listOf(t to endpoint)).also { UiCache.put(id, it) }
        return fetched.map { it.copy(title = t) }
    }

    /** Look up personal entries on TMDb and label each card with its episode ("S2 E5")
     *  and progress. */
    private suspend fun toItems(graph: AppGraph, entries: List<RowEntry>): List<MediaItem> {
        // If an item appears in more than one entry, the last of those entries supplies its label.
        val hist = entries.associateBy { it.type to it.tmdbId }
        return graph.tmdb.basics(entries.map { it.type to it.tmdbId }).map { m ->
            val h = hist[m.type to m.id] ?: return@map m
            // The subtitle is blank unless the item is a TV show and both season and episode are
            // known.
            val ep = if (m.type == MediaType.TV && h.season != null && h.episode != null)
                "S${h.season} E${h.episode}" else ""
            // Entries hold progress as a percentage; cards take a fraction.
            m.copy(subtitle = ep, progress = h.progress?.let { it / 100f })
        }
    }

    /** Drops the cached personal rows so the next load fetches them again. */
    fun invalidatePersonal() {
        // Only the personal rows are dropped; the MDBList and TMDb shelves stay cached.
        UiCache.clearPrefix("p:")
    }
}
