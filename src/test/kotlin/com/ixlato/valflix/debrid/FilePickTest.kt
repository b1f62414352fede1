/*
 * Checks FilePick.pick, which chooses one file from a torrent's file list. It is given accessors
 * for name and size plus a ScrapeQuery, and the helper keeps only the chosen file's name.
 */
package com.ixlato.valflix.debrid

import com.ixlato.valflix.scrape.ScrapeQuery
import org.junit.Assert.assertEquals
import org.junit.Test

class FilePickTest {
    /**
     * The largest entry overall is a sample, and the largest video outside it is an extra, so the
     * sizes show which files pick skips and how it ranks the rest.
     */
    private val pack = listOf(
        "Show.S01/Sample/Show.S01E02.sample.mkv" to 1000L, "Show.S01/Show.S01E01.mkv" to 500L,
        "Show.S01/Show.S01E02.720p.mkv" to 400L, "Show.S01/Show.S01E02.1080p.MKV" to 600L,
        "Show.S01/Show.S01E03.srt" to 1L, "Show.S01/Extras/Featurette.mp4" to 900L,
    )
    private fun pick(files: List<Pair<String, Long>>, q: ScrapeQuery) = FilePick.pick(files, { it.first }, { it.second }, q)?.first

    @Test fun `pick takes the largest video or the matching episode`() {
        assertEquals("Show.S01/Extras/Featurette.mp4", pick(pack, ScrapeQuery("tt1", true)))
        // For S1E2, the 1080p file (600) beats the 720p one (400), and the bigger sample (1000) is
        // ignored; the upper-case .MKV extension still counts as video.
        assertEquals("Show.S01/Show.S01E02.1080p.MKV", pick(pack, ScrapeQuery("tt1", false, 1, 2)))
        // No file matches E4, so the result is null rather than another episode.
        assertEquals(null, pick(pack, ScrapeQuery("tt1", false, 1, 4)))
        // A show query without season and episode is handled like the movie query, giving the
        // largest video.
        assertEquals("Show.S01/Extras/Featurette.mp4", pick(pack, ScrapeQuery("tt1", false)))
        // A single video with no episode marker is still picked for an episode query, while the
        // larger .nfo is not a video.
        assertEquals("Show/video.mp4", pick(listOf("Show/video.mp4" to 1L, "Show/a.nfo" to 9L), ScrapeQuery("tt1", false, 1, 4)))
        // A file under a Trailer folder and a .part file both fail to qualify, so nothing is
        // picked.
        assertEquals(null, pick(listOf("Trailer/Show.S01E04.mkv" to 1L, "x.mkv.part" to 2L), ScrapeQuery("tt1", true)))
    }
}
