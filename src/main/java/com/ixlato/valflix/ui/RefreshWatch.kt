package com.ixlato.valflix.ui

import com.ixlato.valflix.AppGraph

// Re-loads the Watch state; launched from the Browse tab.
suspend fun refreshWatch(graph: AppGraph) { graph.watch.refresh() }
