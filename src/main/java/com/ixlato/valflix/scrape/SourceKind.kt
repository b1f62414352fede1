/*
 * Tags each Source's kind: EASYNEWS makes isDirect true, and NZB rows carry their .nzb link.
 */
package com.ixlato.valflix.scrape

/**
 * TORRENT is the default kind for a Source built without one.
 */
enum class SourceKind { TORRENT, EASYNEWS, NZB }
