package com.ixlato.valflix.scrape

/** One provider's work: an optional [direct] source lookup and a [run] that returns raw hits. */
internal class Job(
    val name: String,
    val byName: Boolean = false,
    val direct: (suspend () -> List<Source>)? = null,
    val run: suspend () -> List<RawHit> = { emptyList() },
)
