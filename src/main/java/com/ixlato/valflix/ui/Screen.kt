/*
 * Navigation entries whose key strings Nav.push compares, so two entries with equal keys count as
 * the same screen.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.Details
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaType

// Entries of the simple in-memory navigation stack.
sealed interface Screen {
    val key: String
    data object Main : Screen { override val key = "main" }
    data class Detail(val type: MediaType, val id: Int) : Screen { override val key = "detail:${type.path}:$id" }
    /**
     * The key leaves out startOver and resumePercent; with no episode it ends in ":null:null", for
     * example "sources:42:null:null".
     */
    data class Sources(val details: Details, val episode: Episode?, val startOver: Boolean = false, val resumePercent: Float? = null) :
        Screen { override val key = "sources:${details.item.id}:${episode?.season}:${episode?.number}" }
    data class Grid(val title: String, val sourceId: String) : Screen { override val key = "grid:$sourceId" }
}
