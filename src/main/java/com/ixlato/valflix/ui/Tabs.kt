/*
 * Builds the Search and Library tabs and a titled poster-grid screen, all reading navigation,
 * layout metrics and the app graph from composition locals. Each screen starts its loading in a
 * LaunchedEffect, writes the results into remembered state, and the UI switches between a spinner,
 * an empty message and content based on that state. Search reruns its TMDB query on every text
 * change after a pause, Library loads its shelves while refreshing in the background, and
 * GridScreen resolves an MDBList into TMDB items. Search and GridScreen both show their results
 * through PosterGrid.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlato.valflix.graph
import com.ixlato.valflix.accounts.MdbList
import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.Shelf
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ─── Search ──────────────────────────────────────────────────────────

/** Search tab: debounced TMDB search shown as a poster grid. */
@Composable
fun SearchTab() {
  val graph = LocalContext.current.graph
  val nav = LocalNav.current
  val l = LocalLayout.current
  val focus = LocalFocusManager.current
  // The query is saveable so it survives recreation, while results are plain remembered state;
  // LaunchedEffect(q) runs again on return and fetches them anew.
  var q by rememberSaveable { mutableStateOf("") }
  var results by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
  var busy by remember { mutableStateOf(false) }

  // Debounced search.
  LaunchedEffect(q) {
    // A blank query clears results and the spinner at once, with no debounce wait.
    if (q.isBlank()) {
      results = emptyList(); busy = false; return@LaunchedEffect
    }
    delay(450)
    busy = true
    // Items are kept if they have a poster or a backdrop, so every grid cell has an image to show.
    results = graph.tmdb.search(q).filter { it.posterPath != null || it.backdropPath != null }
    busy = false
  }

  Column(
    Modifier
      .fillMaxSize()
      .background(VF.bg)
      .padding(top = l.barBottom + 10.dp),
  ) {
    OutlinedTextField(
      value = q, onValueChange = { q = it },
      placeholder = { Text("Type to search", color = VF.textDim, fontSize = (l.body.value + 1).sp) },
      leadingIcon = { StreamingIcon(StreamingGlyph.SEARCH, 18.dp, VF.textDim) },
      singleLine = true,
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
      keyboardActions = KeyboardActions(onSearch = { focus.moveFocus(FocusDirection.Down) }),
      shape = RoundedCornerShape(50),
      modifier = Modifier
        .padding(horizontal = l.edge)
        .widthIn(max = 560.dp)
        .fillMaxWidth(),
      colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
        focusedContainerColor = VF.glass, unfocusedContainerColor = VF.glass,
        focusedBorderColor = Color.White, unfocusedBorderColor = VF.glassBorder,
        cursorColor = Color.White,
      ),
    )

    Spacer(Modifier.height(20.dp))

    Box(Modifier.fillMaxSize()) {
      // The cases are checked in order. The spinner shows only while busy with no earlier results,
      // so old results stay visible during a new search. A blank query with no results falls to
      // the else branch and shows an empty grid.
      when {
        busy && results.isEmpty() -> Loading(Modifier.align(Alignment.Center))
        q.isNotBlank() && results.isEmpty() ->
          Text(
            "No results for \u201c$q\u201d",
            color = VF.textDim, fontSize = l.body, modifier = Modifier.align(Alignment.Center),
          )
        else -> PosterGrid(results) { nav.open(it) }
      }
    }
  }
}

/** Adaptive poster grid shared by Search and the grid screen. */
@Composable
fun PosterGrid(items: List<MediaItem>, onClick: (MediaItem) -> Unit) {
  val l = LocalLayout.current
  LazyVerticalGrid(
    columns = GridCells.Adaptive(l.posterWidth),
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(start = l.edge, top = 12.dp, end = l.edge, bottom = l.safeV + 20.dp),
    verticalArrangement = Arrangement.spacedBy(l.gap),
    horizontalArrangement = Arrangement.spacedBy(l.gap),
  ) {
    // Lazy item keys must be unique, so duplicates by key() are dropped, keeping the first
    // occurrence.
    val unique = items.distinctBy { it.key() }
    // Each cell is a PosterCard (focus ring, watch overlay, title).
    items(unique.size, key = { unique[it].key() }) { i -> PosterGridItem(unique, l, onClick)(this, i) }
  }
}

// ─── Library ─────────────────────────────────────────────────────────

/** Library tab: library shelves plus the linked MDBList lists. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LibraryTab() {
  val graph = LocalContext.current.graph
  val nav = LocalNav.current
  val l = LocalLayout.current
  // null means the shelves have not loaded yet, which is different from a loaded but empty list.
  var shelves by remember { mutableStateOf<List<Shelf>?>(null) }
  var lists by remember { mutableStateOf<List<MdbList>>(emptyList()) }

  // Both refreshes are child coroutines that run alongside Rows.load, so shelves are set as soon
  // as the load returns. MDBList lists arrive later through their callback.
  LaunchedEffect(Unit) {
    launch { refreshLibrary(graph) }
    if (graph.mdblist.linked) {
      launch { refreshMdbLists(graph) { lists = it } }
    }
    shelves = Rows.load(graph, Section.LIBRARY)
  }

  Box(Modifier.fillMaxSize().background(VF.bg)) {
    when {
      shelves == null -> Loading(Modifier.align(Alignment.Center))
      // The empty-library message shows only when the shelves and the MDBList lists are both
      // empty.
      shelves!!.isEmpty() && lists.isEmpty() -> Column(
        Modifier.align(Alignment.Center).padding(l.edge),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text("Your Library", color = VF.text, fontSize = l.pageTitle, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(
          "Things you start watching show up here. Link Trakt, Simkl or MDBList in Settings › Accounts to bring in your watchlists and lists.",
          color = VF.textDim, fontSize = l.body,
        )
      }
      else -> {
        val st = shelves!!
        // The column scrolls with a steady spec; the rows get the original one.
        val rowSpec = LocalBringIntoViewSpec.current
        CompositionLocalProvider(LocalBringIntoViewSpec provides steady(rowSpec)) {
          LazyColumn(
            modifier = Modifier.fillMaxSize().padding(top = l.barBottom + 6.dp),
            contentPadding = PaddingValues(bottom = l.screenH * 0.4f),
          ) {
            // Shelf titles serve as lazy keys, so shelves with a repeated title are dropped after
            // the first.
            items(st.distinctBy { it.title }, key = { it.title }) { shelf -> ShelfRow(shelf, rowSpec, nav) }
            if (lists.isNotEmpty()) {
              // The MDBList row always sits after every shelf and has a fixed key.
              item(key = "mdblists") { MdbListsRow(lists, l, nav) }
            }
          }
        }
      }
    }
  }
}

/** A shelf pulled from an external source, opened as a poster grid. */
@Composable
fun GridScreen(title: String, sourceId: String) {
  val graph = LocalContext.current.graph
  val nav = LocalNav.current
  val l = LocalLayout.current
  var items by remember { mutableStateOf<List<MediaItem>?>(null) }

  // Keyed on sourceId, so a new source reloads. A source without the "mdblist:" prefix gives an
  // empty list, which shows an empty grid instead of a spinner.
  LaunchedEffect(sourceId) {
    items = when {
      sourceId.startsWith("mdblist:") -> {
        // The prefix is stripped to get the list id. The ids this returns are then resolved into
        // MediaItems by tmdb.basics.
        val ids = graph.mdblist.listItems(sourceId.removePrefix("mdblist:"))
        graph.tmdb.basics(ids)
      }
      else -> emptyList()
    }
  }

  Column(
    Modifier.fillMaxSize().background(VF.bg).statusBarsPadding().padding(top = l.safeV),
  ) {
    Text(
      title, color = VF.text, fontSize = l.pageTitle, fontWeight = FontWeight.Bold,
      modifier = Modifier.padding(start = l.edge, bottom = 12.dp),
    )
    // Copying the delegated state into a local lets the null check smart-cast it.
    val list = items
    if (list == null) Box(Modifier.fillMaxSize()) { Loading(Modifier.align(Alignment.Center)) }
    else PosterGrid(list) { nav.open(it) }
  }
}
