package com.ixlato.valflix.accounts

import com.ixlato.valflix.tmdb.MediaType

/** A title on a smart row, with whatever context the account can attach. */
data class RowEntry(
  val type: MediaType,
  val tmdbId: Int,
  val season: Int? = null,
  val episode: Int? = null,
  val progress: Float? = null,
  val at: Long = 0,
)
