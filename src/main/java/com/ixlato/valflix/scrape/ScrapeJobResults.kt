package com.ixlato.valflix.scrape

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Run one scrape job to its final sources. For a [Job.direct] job this is the job's own finished
 * answer; otherwise the raw hits are built into [Source]s by [Scrapers.build] or
 * [Scrapers.buildByName]. The resulting count is reported through [Scrapers.update], marked as
 * failed when the job threw or ran out of time. [timeout] is in seconds; each attempt gets a few
 * extra seconds on top of it.
 */
internal suspend fun scrapeJobResults(scrapers: Scrapers, job: Job, timeout: Int, q: ScrapeQuery): List<Source> {
    job.direct?.let { direct ->
        val sources = withTimeoutOrNull(timeout * 1000L + 4000L) { runDirectSearch(direct) }
        scrapers.update(job.name, sources?.size ?: 0, true, sources == null)
        return sources ?: emptyList()
    }
    val raw = withTimeoutOrNull(timeout * 1000L + 2000L) { runJobHits(job) }
    // A timeout or throw leaves raw null, which still builds from an empty list, so the count gets
    // reported.
    val sources = if (job.byName) scrapers.buildByName(job.name, raw ?: emptyList(), q)
                  else scrapers.build(job.name, raw ?: emptyList(), q)
    // Only a null raw is marked failed; a build yielding zero sources is not.
    scrapers.update(job.name, sources.size, true, raw == null)
    return sources
}
