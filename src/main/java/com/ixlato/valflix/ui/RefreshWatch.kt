package com.ixlato.valflix.ui

import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.accounts.MdbList

// Re-loads the Watch state; launched from the Browse tab.
suspend fun refreshWatch(graph: AppGraph) { graph.watch.refresh() }

// The Library tab's refresh: the watch marks its cards show.
suspend fun refreshLibrary(graph: AppGraph) { refreshWatch(graph) }

// Hands the user's MDBList lists to [onLists].
suspend fun refreshMdbLists(graph: AppGraph, onLists: (List<MdbList>) -> Unit) { onLists(graph.mdblist.lists()) }
