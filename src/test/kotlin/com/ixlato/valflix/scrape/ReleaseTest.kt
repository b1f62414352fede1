/*
 * Checks Release's parsing of a release name into a quality tier, an ordered tag list and an
 * episode-match result, each driven by a table of names and expected outputs.
 */
package com.ixlato.valflix.scrape

import org.junit.Assert.assertEquals
import org.junit.Test

class ReleaseTest {
    @Test fun `quality reads the tier, with bad-source markers ahead of resolution`() {
        mapOf(
            "Movie.2020.2160p.WEB-DL.x265" to "4K", "Movie.2020.1080p.BluRay" to "1080p", "Movie 2020 720p HDTV" to "720p",
            "Movie.2020.DVDRip.XviD" to "SD", "Scream.2022.1080p.WEB" to "1080p", "Movie.2020.1080p.HDCAM" to "CAM",
            "Movie.2020.DVDScr.x264" to "SCR", "Movie.2020.TELESYNC.x264" to "TELE",
        ).forEach { (name, q) -> assertEquals(name, q, Release.quality(name)) }
    }

    @Test fun `tags follow their precedence rules`() {
        mapOf(
            "Movie.2023.2160p.WEB-DL.DV.HDR10.DDP5.1.Atmos.x265" to listOf("DV", "HDR", "HEVC", "WEB", "ATMOS", "DD+", "5.1"),
            "Movie.2023.2160p.SDR.DV.x264" to listOf("SDR", "AVC"),
            "Movie.2021.2160p.BluRay.Remux.TrueHD.7.1" to listOf("HDR", "HEVC", "REMUX", "BLURAY", "TRUEHD", "7.1"),
            "Movie.2019.IMAX.Upscaled.1080p.WEBRip.AAC.2.0" to listOf("IMAX", "WEB", "AAC", "2.0"),
            "Movie.3D.HSBS.1080p.DVDRip.DD5.1" to listOf("3D", "DVD", "DD", "5.1"),
            "Movie.2020.1080p.BluRay.AV1.Opus.DTS-HD.MA" to listOf("AV1", "BLURAY", "OPUS", "DTS-HD MA"),
            "Movie.2020.1080p.HDTV.H264-Opus" to listOf("AVC", "HDTV"),
        ).forEach { (name, tags) -> assertEquals(name, tags, Release.tags(name)) }
    }

    @Test fun `episodeMatch tells episode, season pack, show pack and miss apart`() {
        listOf(
            Triple("Show.S01E05.1080p", 5, ""), Triple("Show.S01E04-06", 5, "season"),
            Triple("Show.S01E06.Complete", 5, null), Triple("Show 1x05 720p", 5, ""),
            Triple("Show.S01.1920x1080", 5, "season"), Triple("Show.S03-S01.1080p", 5, "show"),
            Triple("Show.Season.1.720p", 5, "season"), Triple("Show.S02.Complete", 5, null),
            Triple("Show.Complete.Series", 5, "show"), Triple("Show.2019.1080p", 5, null),
        ).forEach { (name, e, want) -> assertEquals(name, want, Release.episodeMatch(name, 1, e)) }
    }
}
