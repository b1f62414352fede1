/*
 * Builds the app's main tabbed screen. MainScreen keeps the selected tab index and shows one page
 * under a floating tab bar, or a Welcome page instead while no TMDb key is available. BrowseTab
 * loads the shelves for a section and feeds HomeLayout, which stacks a hero area (crossfading
 * backdrop, logo or title, meta line from metaLine and overview) above a lazy list of shelf rows.
 * Focusing a card makes it the hero item, and its details are fetched only after focus has rested
 * on it. HomeLayout moves focus between rows itself, scrolling the list and waiting for the target
 * row's first card to be placed before focusing it.
 */
package com.ixlato.valflix.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.graph
import com.ixlato.valflix.tmdb.Details
import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.MediaType
import com.ixlato.valflix.tmdb.Shelf
import com.ixlato.valflix.tmdb.Tmdb
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * MainScreen picks pages by position in this list (0 Home, 1 Movies, 2 TV Shows, 3 Library, 4
 * Search, 5 Settings), so reordering entries also means changing those indices.
 */
val TABS = listOf("Home", "Movies", "TV Shows", "Library", "Search", "Settings")

/**
 * Bottom edge of the tab bar. On a phone with topInset 24.dp this is 24 + 58 = 82.dp; elsewhere it
 * is topInset + safeV + 46.dp.
 */
val Layout.barBottom: Dp get() = topInset + (if (isPhone) 58.dp else safeV + 46.dp)
/**
 * Top edge of the shelf rows, so the hero gets rowsTop - barBottom. On a phone that is always
 * 190.dp; elsewhere it is 47% of the screen height, e.g. 540.dp gives 253.8.dp.
 */
val Layout.rowsTop: Dp get() = if (isPhone) barBottom + 190.dp else screenH * 0.47f

@Composable
fun MainScreen() {
    // Index into TABS; rememberSaveable keeps it across recreation of the activity.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Set once Home has grabbed focus for its first poster, so it only does so once.
    var grabbedFirstPoster by rememberSaveable { mutableStateOf(false) }
    val ctx = LocalContext.current
    val graph = ctx.graph
    val prefsVersion by graph.prefs.version.collectAsState()
    // hasKey is re-read only when the prefs version changes, so a key saved in Settings makes the
    // Welcome page give way on the next version bump.
    val hasKey = remember(prefsVersion) { graph.tmdb.hasKey }
    // Back from any other tab returns to Home; on Home the handler is disabled and Back passes on
    // to whatever handles it next.
    BackHandler(enabled = tab != 0) { tab = 0 }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            // Settings is exempt so the user can still reach it to enter a key while every other
            // tab shows Welcome.
            !hasKey && tab != 5 -> Welcome(onOpenSettings = { tab = 5 })
            // Only Home takes initial focus, and only until onGrabbed sets the saved flag, so
            // later visits to Home don't steal focus again.
            tab == 0 -> BrowseTab("home", grab = !grabbedFirstPoster, onGrabbed = { grabbedFirstPoster = true })
            tab == 1 -> BrowseTab("movies")
            tab == 2 -> BrowseTab("tv")
            tab == 3 -> LibraryTab()
            tab == 4 -> SearchTab()
            else -> SettingsTab()
        }
        // Drawn after the page in the same Box, so the tab bar sits on top of the page content.
        TopTabs(selected = tab, onSelect = { tab = it })
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TopTabs(selected: Int, onSelect: (Int) -> Unit) {
    val l = LocalLayout.current
    val phone = l.isPhone
    val hScroll = rememberScrollState()
    Row(
        Modifier.fillMaxWidth()
            .padding(top = l.topInset + (if (phone) 10.dp else l.safeV))
            .then(if (phone) Modifier.horizontalScroll(hScroll) else Modifier),
        horizontalArrangement = if (phone) Arrangement.Start else Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // On a phone the row scrolls sideways, so the edge inset is a spacer inside the scrolled
        // content rather than outer padding.
        if (phone) Spacer(Modifier.width(l.edge))
        // The focus group starts on the currently-selected tab, so returning to
        // the menu lands on the page you're on instead of always "Home".
        val tabReqs = remember { List(TABS.size) { FocusRequester() } }
        // The enter lambda reads through this State, so it targets the current selection even
        // though the lambda itself may not be rebuilt.
        val curSelected by rememberUpdatedState(selected)
        Row(
            Modifier
                .focusProperties { enter = { tabReqs[curSelected] } }
                .focusGroup()
                .clip(RoundedCornerShape(50))
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TABS.forEachIndexed { i, name ->
                Focusable(
                    onClick = { onSelect(i) },
                    // Up from the tab row goes nowhere.
                    modifier = Modifier.focusProperties { up = FocusRequester.Cancel },
                    shape = RoundedCornerShape(50), focusScale = 1.05f,
                    // Focusing a tab selects it.
                    onFocus = { if (i != selected) onSelect(i) },
                    requester = tabReqs[i],
                ) { foc ->
                    val bg = when {
                        foc -> Color.White
                        i == selected -> Color.White.copy(alpha = 0.20f)
                        else -> Color.Transparent
                    }
                    val fg = when {
                        foc -> Color.Black
                        i == selected -> Color.White
                        else -> VF.textDim
                    }
                    Text(
                        name,
                        color = fg,
                        fontSize = l.tab,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        modifier = Modifier.background(bg).padding(horizontal = 16.dp, vertical = 7.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun Welcome(onOpenSettings: () -> Unit) {
    val l = LocalLayout.current
    // Attached to the only button so RequestFocusOnce can put initial focus on it.
    val focus = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().background(VF.bg), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(horizontal = l.edge).widthIn(max = 560.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Welcome to ValFlix", color = VF.text, fontSize = l.heroTitle, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text("ValFlix couldn't load its built-in TMDb key. Add your own free TMDb key under Settings › API Keys.", color = VF.textDim, fontSize = l.body)
            Spacer(Modifier.height(22.dp))
            PillButton("Open Settings", onClick = onOpenSettings, requester = focus)
            RequestFocusOnce(focus)
        }
    }
}

/** Warms UiCache with the other sections' shelves, one section after another. */
suspend fun prefetchShelves(graph: AppGraph) {
    // Loads run one after another because each Rows.load call is awaited before the next section
    // starts.
    for (s in Section.entries - Section.HOME) Rows.load(graph, s)
}

@Composable
private fun BrowseTab(section: String, grab: Boolean = false, onGrabbed: () -> Unit = {}) {
    val ctx = LocalContext.current
    val graph = ctx.graph
    val nav = LocalNav.current
    // State keyed by section is reset when the section changes, so a new section starts from the
    // loading state with no hero.
    var shelves by remember(section) { mutableStateOf<List<Shelf>?>(null) }
    var heroItem by remember(section) { mutableStateOf<MediaItem?>(null) }
    var heroDetails by remember(section) { mutableStateOf<Details?>(null) }
    // Key of the last opened item, used to restore focus on return.
    var restore by rememberSaveable(section) { mutableStateOf<String?>(null) }
    // Title of the row the last opened item came from.
    var restoreRow by rememberSaveable(section) { mutableStateOf<String?>(null) }
    // Scroll position of the shelf list.
    val listState = rememberLazyListState()
    // Focus target for the first poster when entering the page.
    val firstFocus = remember { FocusRequester() }
    // Restarts whenever section changes; the two launched jobs run alongside the row load and are
    // cancelled together with this effect.
    LaunchedEffect(section) {
        // Background work alongside the row load.
        launch { prefetchShelves(graph) }
        launch { refreshWatch(graph) }
        val loaded = Rows.load(graph, Section.of(section))
        shelves = loaded
        // Seeds the hero with the first item of the first shelf only if focus hasn't picked one
        // already; with no shelves or an empty first shelf it stays null.
        if (heroItem == null) heroItem = loaded.firstOrNull()?.items?.firstOrNull()
    }
    // The hero follows the focused card; its details load once focus has
    // rested on the card for 200ms.
    LaunchedEffect(heroItem?.key()) {
        // Keyed by the item's key, so moving focus on cancels the previous run during its delay
        // and only an item that focus rests on triggers a details request.
        val item = heroItem ?: return@LaunchedEffect
        // Stale details are dropped at once so Hero never shows another item's data; details with
        // the same id are kept while the new request runs.
        if (heroDetails?.item?.id != item.id) heroDetails = null
        delay(200)
        heroDetails = graph.tmdb.details(item.type, item.id)
    }
    // Grab focus for the first poster once the rows are loaded, unless a
    // previously opened item is to be restored.
    if (grab && shelves != null && restore == null) {
        // The effect runs once while this branch stays in composition; onGrabbed clears grab,
        // which removes the branch afterwards.
        LaunchedEffect(Unit) {
            // Let the rows lay out before grabbing focus.
            delay(150)
            // requestFocus throws when the requester isn't attached yet, e.g. if the first row has
            // no card; the failure is ignored and onGrabbed still runs, so no retry follows.
            runCatching { firstFocus.requestFocus() }
            onGrabbed()
        }
    }
    // The clicked item's key and its row title are saved before navigating, so when the user comes
    // back only that row is asked to restore focus to that item.
    HomeLayout(shelves, heroItem, heroDetails, onFocus = { heroItem = it }, onClick = {
        restore = it.key()
        nav.open(it)
    }, restoreKey = restore, firstFocus = firstFocus, listState = listState,
        onRowClick = { restoreRow = it }, restoreRow = restoreRow)
}

/**
 * Lays out the backdrop, the hero and the shelf list; a null shelves list shows the loading
 * indicator instead of rows. restoreKey and restoreRow return focus to a previously opened card,
 * and firstFocus, if given, becomes the first row's first-card requester.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeLayout(shelves: List<Shelf>?, item: MediaItem?, details: Details?, onFocus: (MediaItem) -> Unit, onClick: (MediaItem) -> Unit, restoreKey: String? = null, firstFocus: FocusRequester? = null, listState: LazyListState = rememberLazyListState(), onRowClick: (String) -> Unit = {}, restoreRow: String? = null) {
    val l = LocalLayout.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Backdrop of the hero item; crossfades on change.
        Crossfade(
            targetState = item?.backdropPath,
            animationSpec = tween(400),
            label = "heroBg",
        ) { path -> BackdropLayer(Tmdb.img(path, if (l.isPhone) "w780" else "w1280")) }
        if (shelves == null) {
            Loading(Modifier.align(Alignment.Center))
        } else {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The spacer and the hero together fill the area down to rowsTop, so the list
                // always begins there.
                Spacer(Modifier.height(l.barBottom))
                Hero(item, details, Modifier.fillMaxWidth().height(l.rowsTop - l.barBottom))
                // Rows keep the surrounding bring-into-view behaviour; the list
                // itself pins the focused row to its top edge, leaving room for
                // the row title.
                val rowSpec = LocalBringIntoViewSpec.current
                val density = LocalDensity.current
                // Pin offset leaves room for a row title: rowTitle of 20.sp at font scale 1 gives
                // 20 * 1.3 + 22 = 48.dp, then converted to pixels. It is recalculated only when l
                // changes.
                val pinSpec = remember(l) {
                    with(density) { pinToTop((l.rowTitle.toDp() * 1.3f + 22.dp).toPx()) }
                }
                CompositionLocalProvider(LocalBringIntoViewSpec provides pinSpec) {
                    // Shelf titles are the list keys, so duplicate titles are dropped.
                    val rows = shelves.distinctBy { it.title }
                    val titles = rows.map { it.title }
                    // A new set of requesters is made whenever the title list changes, one per
                    // row.
                    val titleReqs = remember(titles) { rows.associate { it.title to FocusRequester() } }
                    // Rows whose first card is placed and can take focus.
                    val firstOnPage = remember { mutableStateMapOf<String, Boolean>() }

                    // Row 0 uses the caller's requester so BrowseTab's initial grab and this list
                    // target the same card.
                    fun firstCardOf(i: Int): FocusRequester =
                        if (i == 0 && firstFocus != null) firstFocus else titleReqs.getValue(rows[i].title)

                    // Moves focus to the first card of row [i]: directly when it is
                    // already placed, else after scrolling there and waiting up to
                    // 30 frames for it, falling back to a plain focus move.
                    fun goToRow(i: Int, up: Boolean) {
                        val title = rows[i].title
                        val target = firstCardOf(i)
                        // Fast path: the target is placed and accepted focus, so nothing needs
                        // scrolling.
                        if (firstOnPage[title] == true && runCatching { target.requestFocus() }.isSuccess) return
                        scope.launch {
                            // Scrolls the target row to the top so its first card gets composed
                            // and placed.
                            listState.scrollToItem(i)
                            var waited = 0
                            // The post-increment allows at most 30 frame waits (about half a
                            // second at 60 Hz) before giving up.
                            while (firstOnPage[title] != true && waited++ < 30) {
                                withFrameNanos { }
                            }
                            if (firstOnPage[title] == true) {
                                if (!runCatching { target.requestFocus() }.isSuccess) {
                                    // If the requester still fails, a plain directional focus move
                                    // is used instead, so the key press isn't lost.
                                    focusManager.moveFocus(if (up) FocusDirection.Up else FocusDirection.Down)
                                }
                            } else {
                                focusManager.moveFocus(if (up) FocusDirection.Up else FocusDirection.Down)
                            }
                        }
                    }

                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = l.screenH * 0.5f),
                    ) {
                        // Rows are keyed by title, which is why duplicate titles were removed
                        // above.
                        itemsIndexed(rows, key = { _, it -> it.title }) { index, row ->
                            CompositionLocalProvider(LocalBringIntoViewSpec provides rowSpec) {
                                ShelfRow(
                                    shelf = row,
                                    onClick = {
                                        onRowClick(row.title)
                                        onClick(it)
                                    },
                                    onFocus = onFocus,
                                    restoreKey = if (row.title == restoreRow) restoreKey else null,
                                    firstFocus = firstCardOf(index),
                                    onFirstCardPlaced = { firstOnPage[row.title] = it },
                                    onUp = {
                                        if (index == 0) {
                                            // In the first row no row change is attempted here and
                                            // false is returned; every other row handles the key
                                            // by moving up one row and returns true.
                                            false
                                        } else {
                                            goToRow(index - 1, true)
                                            true
                                        }
                                    },
                                    onDown = {
                                        if (index == rows.lastIndex) {
                                            // Likewise the last row returns false, as there is no
                                            // row below it.
                                            false
                                        } else {
                                            goToRow(index + 1, false)
                                            true
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the hero text block anchored to the bottom-left of its area: logo or title, meta line and
 * overview. Details are used only when their item id matches the shown item; until they arrive the
 * reserved logo slot stays empty and the meta line omits the details-only parts.
 */
@Composable
fun Hero(item: MediaItem?, details: Details?, modifier: Modifier) {
    val l = LocalLayout.current
    Box(modifier.clipToBounds().padding(horizontal = l.edge), contentAlignment = Alignment.TopStart) {
        // Only use details that belong to the shown item.
        val d = if (item != null && details?.item?.id == item.id) details else null
        if (item != null) {
            Column(
                Modifier.fillMaxWidth(if (l.isPhone) 1f else 0.50f).align(Alignment.BottomStart).padding(bottom = 10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Depends on details; Tmdb.img can give null here, which selects the title
                // fallback below.
                val logo = Tmdb.img(d?.logoPath, "w500")
                // Reserve one fixed logo height whether or not the logo has
                // arrived, so the meta line and overview don't jump when it does.
                Box(Modifier.height(if (l.isPhone) 48.dp else 60.dp).fillMaxWidth(), contentAlignment = Alignment.BottomStart) {
                    if (logo != null) {
                        AsyncImage(
                            logo, item.title,
                            modifier = Modifier.fillMaxHeight().widthIn(max = 280.dp).fillMaxWidth(),
                            contentScale = ContentScale.Fit, alignment = Alignment.BottomStart,
                        )
                    } else if (d != null) {
                        // The title appears only once details have loaded without a logo, so it
                        // doesn't flash before a logo replaces it.
                        Text(
                            item.title, color = VF.text, fontSize = l.heroTitle,
                            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // One line: type · year · certification · runtime/seasons · genres · rating
                Text(
                    metaLine(item, d), color = VF.textDim, fontSize = l.meta,
                    fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                AutoScrollText(
                    item.overview, VF.textDim, l.body, lineHeight = l.body * 1.35f,
                    linesWhenCollapsed = if (l.isPhone) 3 else 4,
                    active = true,
                )
            }
        }
    }
}

/**
 * Joins the parts with "  ·  ". A movie from 2019 with certification PG-13, runtime 135, genres
 * Action, Drama, Crime and rating 7.46 gives "Movie  ·  2019  ·  PG-13  ·  2h 15m  ·  Action  ·
 * Drama  ·  ★ 7.5". Without details only type, year and rating are shown.
 */
fun metaLine(item: MediaItem, d: Details?): String = buildList {
    add(if (item.type == MediaType.MOVIE) "Movie" else "TV Show")
    if (item.year.isNotBlank()) add(item.year)
    if (d != null) {
        if (d.certification.isNotBlank()) add(d.certification)
        // Runtime is split into hours and zero-padded minutes: 135 gives 2 and 15, 65 gives "1h
        // 05m". Zero or negative runtimes are left out.
        if (item.type == MediaType.MOVIE && d.runtime > 0) add("%dh %02dm".format(d.runtime / 60, d.runtime % 60))
        if (item.type == MediaType.TV && d.seasons.isNotEmpty()) {
            // Seasons numbered 0 or below are not counted, so a show whose only season is numbered
            // 0 shows "0 Seasons".
            val real = d.seasons.count { it.number > 0 }
            add(if (real == 1) "1 Season" else "$real Seasons")
        }
        addAll(d.genres.take(2))
    }
    // A rating of 0 or less is left out; format uses the default locale, so the decimal separator
    // may be a comma.
    if (item.rating > 0) add("★ %.1f".format(item.rating))
}.joinToString("  ·  ")
