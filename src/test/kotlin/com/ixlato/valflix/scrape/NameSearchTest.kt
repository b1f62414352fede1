/*
 * Checks NameSearch's text rules on fixed ScrapeQuery values. queries builds search strings from
 * the title, the aliases and the year or episode; titleMatches and yearMatches filter release
 * names; absoluteMatch handles anime numbered across seasons.
 */
package com.ixlato.valflix.scrape

import org.junit.Assert.assertEquals
import org.junit.Test

class NameSearchTest {
    /**
     * One alias differs from the title only in case and punctuation, and another is blank, so both
     * should vanish from the queries.
     */
    private val movie = ScrapeQuery("tt1", true, title = "The Matrix: Reloaded", year = 2003,
        aliases = listOf("Matrix Reloaded", "the matrix reloaded", ""))
    private val anime = ScrapeQuery("tt2", false, 2, 3, title = "Attack on Titan",
        aliases = listOf("Shingeki no Kyojin", "AoT"), absoluteEpisode = 28, isAnime = true)

    @Test fun `queries build title and alias forms, capped and without repeats`() {
        // Titles are lower-cased and stripped of punctuation, and the year is appended when it is
        // non-zero; with year 0 it is left off.
        assertEquals(listOf("the matrix reloaded 2003", "matrix reloaded 2003"), NameSearch.queries(movie))
        assertEquals(listOf("the matrix reloaded", "matrix reloaded"), NameSearch.queries(movie.copy(year = 0)))
        // The SxxEyy form comes first, then "- 28" and "28" from absoluteEpisode, then the first
        // alias; the list stops at four, leaving AoT out.
        assertEquals(listOf("attack on titan S02E03", "attack on titan - 28", "attack on titan 28", "shingeki no kyojin S02E03"),
            NameSearch.queries(anime))
        // & becomes "and" and the apostrophe is dropped; a show with no season or episode is
        // searched as S01E01.
        assertEquals(listOf("tom and jerrys show S01E01"), NameSearch.queries(ScrapeQuery("tt3", false, title = "Tom & Jerry's Show")))
        // A title with no letters or digits gives no queries at all.
        assertEquals(emptyList<String>(), NameSearch.queries(movie.copy(title = "!!")))
    }

    @Test fun `title and year matching`() {
        mapOf(
            "The.Matrix.Reloaded.2003.1080p" to true, "[YTS] Matrix Reloaded (2003) [1080p]" to true,
            "【Sub】[Group](1080p) Matrix Reloaded 2003" to true, "The.Matrix.Reloadedx.2003" to false,
            "The.Matrix.Revolutions.2003" to false,
        ).forEach { (name, ok) -> assertEquals(name, ok, NameSearch.titleMatches(name, movie)) }
        // A year one off still matches, two off does not, and a name with no year is accepted.
        mapOf("Movie.2002.1080p" to true, "Movie.2005.1080p" to false, "Movie.1080p" to true)
            .forEach { (name, ok) -> assertEquals(name, ok, NameSearch.yearMatches(name, 2003)) }
        // Year 0 turns the check off, so any year passes.
        assertEquals(true, NameSearch.yearMatches("Movie.1999", 0))
    }

    @Test fun `absoluteMatch finds the number after the title or a covering range`() {
        // s1 is season 1 episode 5, absolute 30, and s2 is season 2 episode 3, absolute 31. In the
        // table, "" means a single-episode hit, "season" means a range covering the episode, and
        // null means a miss.
        val s1 = ScrapeQuery("tt4", false, 1, 5, title = "Frieren", absoluteEpisode = 30, isAnime = true)
        val s2 = ScrapeQuery("tt4", false, 2, 3, title = "Frieren", absoluteEpisode = 31, isAnime = true)
        listOf(
            Triple("[SubsPlease] Frieren - 30 (1080p) [ABCD].mkv", s1, ""), Triple("Frieren ep05 x264", s1, ""),
            Triple("Frieren e31v2 1080p", s2, ""), Triple("Frieren - 03 (1080p)", s2, null),
            Triple("Frieren - 130 (1080p)", s1, null), Triple("Frieren - 29~36 [BD 1080p]", s2, "season"),
            Triple("Frieren 1080p-10bit x265", s1, null), Triple("Frieren 01-900", s1, null),
        ).forEach { (name, q, want) -> assertEquals(name, want, NameSearch.absoluteMatch(name, q)) }
        // Without absoluteEpisode there is nothing to compare, so even an episode-looking name
        // gives null.
        assertEquals(null, NameSearch.absoluteMatch("Frieren - 05", s1.copy(absoluteEpisode = null)))
    }
}
