package com.ixlato.valflix.accounts

/** Kinds of account-backed smart rows. */
enum class RowKind {
  /**
   * An account returns null from row() for any kind it cannot fill.
   */
  CONTINUE,
  MOVIES_IN_PROGRESS,
  MOVIES_RECENT,
  SHOWS_NEXT,
  SHOWS_RECENT,
  WATCHLIST_MOVIES,
  WATCHLIST_SHOWS,
  RECOMMENDED_MOVIES,
  RECOMMENDED_SHOWS,
}
