/*
 * Lists the fixed set of scraper kinds that ScraperDef.kind can hold.
 */
package com.ixlato.valflix.scrape

enum class ScraperKind { STREMIO, ZILEAN, TORZ, NYAA, ANIMETOSHO, PIRATEBAY, TORRENTDOWNLOADS }
