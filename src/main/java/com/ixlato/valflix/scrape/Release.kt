package com.ixlato.valflix.scrape

/**
 * Release-name parsing — quality sifting, tag extraction, and season-pack episode matching.
 */
object Release {

    val QUALITY_ORDER = listOf("4K", "1080p", "720p", "SD", "SCR", "TELE", "CAM")

    /** Normalize a release name for token matching: dots between words and punctuation collapsed. */
    fun format(name: String): String {
        // Every non-alphanumeric run becomes one dot and the result is wrapped in dots, so a
        // marker like ".scr." can match at either end. For example, "The Movie (2020) 1080p"
        // becomes ".the.movie.2020.1080p.".
        val lower = name.lowercase().replace("'", "").trim('.')
        return ".${lower.replace(Regex("[^a-z0-9-~]+"), ".").replace(".-.", ".").replace("-.", ".").replace(".-", ".").replace("--", ".")}."
    }

    private fun hasAny(n: String, vararg s: String): Boolean = s.any { it in n }

    /** Quality tier from release name. */
    fun quality(name: String): String {
        val n = format(name)
        return when {
            // Screener, cam and telesync markers are checked before resolution, so "1080p HDCAM"
            // is still CAM.
            hasAny(n, ".scr.", "screener", "dvdscr", "dvd.scr", ".r5", ".r6") -> "SCR"
            hasAny(n, ".cam.", "camrip", "hdcam", ".hd.cam", "hqcam", ".hq.cam", "cam.rip", "dvdcam") -> "CAM"
            hasAny(n, ".tc.", ".ts.", "tsrip", "hdts", "hdtc", ".hd.tc", "dvdts", "telesync", "tele.sync", "telecine", "tele.cine") -> "TELE"
            // The first matching tier wins, so a name with both 720 and 1080 tokens is 720p.
            hasAny(n, "720", "720p", "720i", "hd720", "720hd", "hd720p", "72o", "72op") -> "720p"
            hasAny(n, "1080", "1080p", "1080i", "hd1080", "1080hd", "hd1080p", "m1080p", "fullhd", "full.hd", "1o8o", "1o8op", "108o", "108op", "1o80", "1o80p") -> "1080p"
            hasAny(n, ".4k", "hd4k", "4khd", ".uhd", "ultrahd", "ultra.hd", "hd2160", "2160hd", "2160", "2160p", "216o", "216op") -> "4K"
            else -> "SD"
        }
    }

    /**
     * Tag pills for a release — video (3D/DV/HDR/HEVC/AVC/AV1/IMAX/UPSCALED/SDR), source
     * (Remux/BluRay/DVD/Web/HDTV), audio (ATMOS/TRUEHD/DTS…/AAC/FLAC/OPUS, DD/DD+), channels.
     */
    fun tags(name: String): List<String> {
        val n = format(name)
        val t = ArrayList<String>()
        // 3D: side-by-side and top-and-bottom markers, plus the plain 3D marker.
        if (hasAny(n, ".3d.", ".sbs.", ".hsbs", "sidebyside", "side.by.side", "stereoscopic", ".tab.", ".htab.", "topandbottom", "top.and.bottom")) t += "3D"
        // SDR suppresses DV and HDR detection entirely.
        if (".sdr" in n) t += "SDR"
        else {
            if (hasAny(n, "dolby.vision", "dolbyvision", ".dovi.", ".dv.")) t += "DV"
            // HDR from explicit HDR tokens, UHD 2160p Blu-ray encode names, or any 2160p remux.
            else if (hasAny(
                    n,
                    "2160p.bluray.hevc.truehd", "2160p.bluray.hevc.dts", "2160p.bluray.hevc.lpcm",
                    "2160p.blu.ray.hevc.truehd", "2160p.blu.ray.hevc.dts",
                    "2160p.uhd.bluray", "2160p.uhd.blu.ray", ".hdr.", "hdr10", "hdr.10",
                    "uhd.bluray.2160p", "uhd.blu.ray.2160p",
                ) ||
                ("2160p" in n && "remux" in n)
            ) t += "HDR"
        }
        // Dolby Vision releases that also name an HDR layer get HDR as well.
        if ("DV" in t && (hasAny(n, ".hdr.", ".hdr10.", "hdr.10") || "hybrid" in n)) t += "HDR"
        // Only one codec is tagged, taken in order: AVC, then AV1, then HEVC.
        if (hasAny(n, "avc", "h264", "h.264", "x264", "x.264")) t += "AVC"
        else if (".av1." in n) t += "AV1"
        else if (hasAny(n, "h265", "h.265", "hevc", "x265", "x.265")) t += "HEVC"
        // No codec token: HDR / Dolby Vision implies HEVC.
        else if ("HDR" in t || "DV" in t) t += "HEVC"
        // IMAX takes precedence over UPSCALED.
        if (hasAny(n, ".imax.", ".(imax).")) t += "IMAX"
        else if (hasAny(n, ".enhanced.", ".upscaled.", ".enhance.", ".upscale.", ".ai.")) t += "UPSCALED"
        if (hasAny(n, "remux", "bdremux")) t += "REMUX"
        if (hasAny(n, "bluray", "blu.ray", "bdrip", "bd.rip")) t += "BLURAY"
        else if (hasAny(n, "dvdrip", "dvd.rip")) t += "DVD"
        else if (hasAny(n, ".web.", "webdl", "web.dl", "web-dl", "webrip", "web.rip")) t += "WEB"
        else if ("hdtv" in n) t += "HDTV"
        if ("atmos" in n) t += "ATMOS"
        if (hasAny(n, "true.hd", "truehd")) t += "TRUEHD"
        // DD+ before DD so "DDP5.1"/"DDPlus" isn't misread as plain DD.
        if (hasAny(n, "dolby.digital.plus", "dolbydigital.plus", "dolbydigitalplus", "dd.plus.", "ddplus", ".ddp.", "ddp2", "ddp5", "ddp7", "eac3", ".e.ac3")) t += "DD+"
        else if (hasAny(n, "dd2.", "dd5", "dd7", "dolby.digital", "dolbydigital", ".ac3", ".ac.3.", ".dd.")) t += "DD"
        if ("aac" in n) t += "AAC"
        else if (".flac." in n) t += "FLAC"
        else if ("opus" in n && !n.endsWith("opus.")) t += "OPUS" // a trailing "opus" token is not treated as the codec
        // DTS family — most specific first: DTS:X > DTS-HD MA > DTS-HD > DTS.
        if (hasAny(n, ".dts.x.", "dtsx")) t += "DTS-X"
        else if (hasAny(n, "hd.ma", "hdma")) t += "DTS-HD MA"
        else if (hasAny(n, "dts.hd.", "dtshd")) t += "DTS-HD"
        else if (".dts" in n) t += "DTS"
        // Channels
        if (hasAny(n, "ch8.", "8ch.", "7.1ch", "7.1.")) t += "7.1"
        else if (hasAny(n, "ch6.", "6ch.", "5.1ch", "5.1.")) t += "5.1"
        else if (hasAny(n, "ch2", "2ch", "2.0ch", "2.0.", "stereo")) t += "2.0"
        // Repeats are dropped and first-seen order is kept.
        return t.distinct()
    }

    /** Does this release name carry an episode marker at all (SxxExx or NxNN)? */
    fun hasEpisodeTag(name: String): Boolean = sxe.containsMatchIn(name) || nxn.containsMatchIn(name)

    /**
     * This captures the season, the first episode and an optional last episode. "S01E02E03" and
     * "S01E02-03" both give 1, 2, 3.
     */
    private val sxe = Regex(
        """s(\d{1,2})[.\-_ ]?e(\d{1,3})(?:[.\-_ ]?(?:e|-)(\d{1,3}))?(?!\d)""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The digit lookarounds keep "1920x1080" from reading as season 20, episode 108.
     */
    private val nxn = Regex("""(?<!\d)(\d{1,2})x(\d{2,3})(?!\d)""", RegexOption.IGNORE_CASE)

    /** A season token such as "S2", "s.02" or "Season 2". */
    private val seasonTag = Regex("""(?:^|[^a-z0-9])(?:s|season)[.\s_-]*0?(\d{1,2})(?![\de])""", RegexOption.IGNORE_CASE)
    /**
     * This matches forms such as "S01-S03" or "Season 1 to 3".
     */
    private val seasonRange = Regex("""(?:s|season)[.\s_-]*0?(\d{1,2})[.\s_-]*(?:-|to)[.\s_-]*(?:s|season)?[.\s_-]*0?(\d{1,2})""", RegexOption.IGNORE_CASE)
    private val completeTag = Regex("""complete|collection|all.seasons|integrale""", RegexOption.IGNORE_CASE)

    /**
     * Does this release name plausibly contain episode [episode] of [season]?
     * [""] = exact episode, ["season"] = multi-episode range or season pack,
     * ["show"] = multi-season range or complete pack, null = no.
     */
    fun episodeMatch(name: String, season: Int, episode: Int): String? {
        // SxxExx forms: a per-episode (or multi-episode) token, eg S01E01 / s01e01e02 / S01.E01E02
        val sxeHits = sxe.findAll(name).toList()
        // When any SxxExx token exists, it alone decides and the season checks below are never
        // reached.
        if (sxeHits.isNotEmpty()) {
            sxeHits.forEach {
                val ss = it.groupValues[1].toInt(); val e1 = it.groupValues[2].toInt()
                val e2 = it.groupValues[3].toIntOrNull() ?: e1
                // A multi-episode token counts as "season". "S01E02E05" matches episode 3 of
                // season 1 that way.
                if (ss == season && episode in e1..maxOf(e1, e2)) return if (e2 > e1) "season" else ""
            }
            return null                               // has an SxxExx tag but not our episode -> reject
        }
        val nxnHits = nxn.findAll(name).toList()
        // NxNN tokens match only one exact episode.
        if (nxnHits.isNotEmpty()) return if (nxnHits.any { it.groupValues[1].toInt() == season && it.groupValues[2].toInt() == episode }) "" else null
        // No episode token: a season range covering the wanted season.
        seasonRange.find(name)?.let {
            val a = it.groupValues[1].toInt(); val b = it.groupValues[2].toInt()
            // A reversed range such as "S05-S02" still covers seasons 2 through 5.
            if (season in minOf(a, b)..maxOf(a, b)) return "show"
        }
        // Explicit season tags decide on their own when present.
        val seasons = seasonTag.findAll(name).map { it.groupValues[1].toInt() }.toList()
        // Explicit season tags outrank the complete and collection words below.
        if (seasons.isNotEmpty()) return if (season in seasons) "season" else null
        if (completeTag.containsMatchIn(name)) return "show"
        return null
    }
}
