/*
 * Checks sourcesQuery, which turns a title's Details and an optional episode into the ScrapeQuery
 * the sources screen searches with. A movie query carries the id, title, year and aliases. A
 * missing IMDb id gives null. An episode adds its season and number. Anime adds an absolute
 * episode number counted across seasons.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.tmdb.Details
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.MediaType
import com.ixlato.valflix.tmdb.SeasonInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The ScrapeQuery that SourcesScreen searches with. */
class SourcesQueryTest {
    /**
     * Builds Details for "Dune" (2021, id 7). Only the fields the tests vary are parameters; the
     * rest are fixed empty values.
     */
    private fun details(
        type: MediaType, imdbId: String? = "tt1", genres: List<String> = emptyList(), language: String = "en",
        original: String = "", alt: List<String> = emptyList(), seasons: List<SeasonInfo> = emptyList(),
    ) = Details(
        MediaItem(type, 7, "Dune", year = "2021"), imdbId, 0, genres, null, "", "", null, seasons,
        emptyList(), emptyList(), "", originalTitle = original, originalLanguage = language, altTitles = alt,
    )

    /**
     * Only season and number matter here; the other fields are empty.
     */
    private fun ep(season: Int, number: Int) = Episode(season, number, "", "", null, "", 0)

    @Test
    fun movie() {
        val d = details(MediaType.MOVIE, original = "Dune", alt = listOf("Dune: Part One", "Dune"))
        // Aliases keep only "Dune: Part One": the alt title and original title equal to the title
        // add nothing.
        assertEquals(ScrapeQuery("tt1", true, title = "Dune", year = 2021, aliases = listOf("Dune: Part One")), sourcesQuery(d, null))
        assertNull(sourcesQuery(details(MediaType.MOVIE, imdbId = null), null))
    }

    @Test
    fun episode() {
        // Season 2 episode 3 is passed through as given, with no absolute number for a non-anime
        // show.
        val q = sourcesQuery(details(MediaType.TV, seasons = listOf(SeasonInfo(1, "", 10, null))), ep(2, 3))
        assertEquals(ScrapeQuery("tt1", false, 2, 3, "Dune", 2021), q)
    }

    @Test
    fun animeEpisodeCountsEarlierSeasonsWithoutSpecials() {
        val seasons = listOf(SeasonInfo(0, "Specials", 5, null), SeasonInfo(1, "", 12, null), SeasonInfo(2, "", 13, null))
        val q = sourcesQuery(details(MediaType.TV, genres = listOf("Animation"), language = "ja", original = "デューン", seasons = seasons), ep(2, 3))!!
        // 15 = season 1's 12 episodes + episode 3. Season 0's 5 specials are skipped, and season
        // 2's own 13 are not added.
        assertEquals(15, q.absoluteEpisode)
        assertEquals(true, q.isAnime)
        // The original-language title becomes the only alias.
        assertEquals(listOf("デューン"), q.aliases)
    }
}
