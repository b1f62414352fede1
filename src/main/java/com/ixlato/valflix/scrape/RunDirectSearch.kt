package com.ixlato.valflix.scrape

/** Runs a job's direct search; null if it threw. */
internal suspend fun runDirectSearch(direct: suspend () -> List<Source>): List<Source>? =
    runCatching { direct() }.getOrNull()
