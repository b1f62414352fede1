package com.ixlato.valflix.scrape

/** Run a job's scrape and return its raw hits (null if it threw). */
internal suspend fun runJobHits(job: Job): List<RawHit>? = runCatching { job.run() }.getOrNull()
