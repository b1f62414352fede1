package com.ixlato.valflix.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixlato.valflix.accounts.WatchMark
import com.ixlato.valflix.graph
import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.MediaType
import com.ixlato.valflix.tmdb.Shelf
import com.ixlato.valflix.tmdb.Tmdb
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.abs
import kotlinx.coroutines.delay

/** Stable unique key for a title: TMDB ids collide across movie/show. */
fun MediaItem.key(): String = "${type.path}:$id"

/** Brings a focused item to [leadPx] from the start, ignoring moves under 15% of its size. */
@OptIn(ExperimentalFoundationApi::class)
fun pinToTop(leadPx: Float): BringIntoViewSpec = object : BringIntoViewSpec {
    // The offset is the item's start relative to the viewport start. For example, with leadPx 120
    // and size 200, an offset of 130 gives distance 10, which is under 30, so the list stays put.
    // An offset of 400 scrolls by 280. A negative result scrolls back toward the start.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val distance = offset - leadPx
        return if (abs(distance) < size * 0.15f) 0f else distance
    }
}

/** Wraps [base], ignoring scroll adjustments under 15% of the item's size. */
@OptIn(ExperimentalFoundationApi::class)
fun steady(base: BringIntoViewSpec): BringIntoViewSpec = object : BringIntoViewSpec {
    // The same 15% dead zone as pinToTop, applied to whatever [base] returns. Small corrections
    // are dropped so focus moves between neighbours don't nudge the list.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val distance = base.calculateScrollDistance(offset, size, containerSize)
        return if (abs(distance) < size * 0.15f) 0f else distance
    }
}

/** A focusable surface with a clear TV focus ring: scale, bright border, soft shadow. The
 *  content lambda receives the current `focused` state so glass surfaces can react to it. */
@Composable
fun Focusable(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(10.dp),
    focusScale: Float = 1.1f,
    onFocus: (() -> Unit)? = null,
    requester: FocusRequester? = null,
    /** Whether focus draws a shadow and a white border. */
    bordered: Boolean = true,
    /** Lets callers observe focus; it is the same source passed to `clickable`. */
    source: MutableInteractionSource? = null,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // Without a caller-supplied source, a private one is remembered so focus state survives
    // recomposition.
    val src = source ?: remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val scale by animateFloatAsState(
        if (focused) focusScale else 1f,
        animationSpec = tween(150), label = "focusScale",
    )
    // Always call the latest onFocus.
    val currentOnFocus by rememberUpdatedState(onFocus)
    // Keyed on focused, so this runs on every change and fires onFocus only on the false-to-true
    // edge. A new onFocus lambda does not restart it, because rememberUpdatedState supplies the
    // latest one.
    LaunchedEffect(focused) {
        if (focused) currentOnFocus?.invoke()
    }
    // Modifier order matters. graphicsLayer scales everything after it, including the shadow and
    // the border. The shadow comes before clip, so clip does not cut it away. clickable comes
    // after clip, so the hit area follows the shape.
    Box(
        modifier = modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .shadow(if (focused && bordered) 18.dp else 0.dp, shape, clip = false)
            .clip(shape)
            .clickable(
                interactionSource = src,
                indication = null, // we render our own focus visuals
                onClick = onClick,
            ),
    ) {
        content(focused)
        if (focused && bordered) {
            // The border overlay is composed after content, so it paints over the image rather
            // than under it.
            Box(Modifier.matchParentSize().border(3.dp, Color.White, shape))
        }
    }
}

/** Request focus on [requester] once `trigger` changes, after a short delay (so the target exists). */
@Composable
fun RequestFocusOnce(requester: FocusRequester, trigger: Any? = Unit) {
    // Runs again only when trigger changes. The 80 ms wait gives the target a chance to compose.
    LaunchedEffect(trigger) {
        delay(80)
        // requestFocus throws if the requester is not attached to any node yet. That failure is
        // swallowed, and no focus moves.
        runCatching { requester.requestFocus() }
    }
}

/** Global movie watch state — watched check / % progress chip — over the card's top-right. */
@Composable
fun BoxScope.WatchOverlay(mark: WatchMark?) {
    if (mark == null) return
    val layout = LocalLayout.current
    // Watched takes precedence, so a watched title never shows a progress chip even if progress is
    // set.
    if (mark.watched) {
        Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.25f)))
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(if (layout.isPhone) 22.dp else 24.dp)
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Check, "Watched",
                modifier = Modifier.size(16.dp), tint = Color.Black,
            )
        }
    } else if (mark.progress != null && mark.progress > 0f) {
        // Progress above 1 shows as 100% with a full bar. toInt truncates, so 0.456 reads "45%".
        val pct = mark.progress.coerceIn(0f, 1f)
        Text(
            text = "${(pct * 100).toInt()}%",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.Black.copy(alpha = 0.65f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White, fontSize = layout.small, fontWeight = FontWeight.Bold,
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(8.dp)
                .height(4.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.3f)),
        ) {
            // fillMaxWidth takes a fraction of the track, so 0.5 fills half the bar.
            Box(
                Modifier.fillMaxWidth(pct).height(4.dp).background(Color.White),
            )
        }
    }
}

@Composable
fun watchMarkFor(item: MediaItem): WatchMark? {
    // Shows carry no global mark, so they get no overlay from this path.
    if (item.type != MediaType.MOVIE) return null // only movies carry a global watch mark
    val ctx = LocalContext.current
    return ctx.graph.watch.movie(item.id)
}

@Composable
private fun CardTitle(title: String, focused: Boolean, subtitle: String = "") {
    val layout = LocalLayout.current
    Text(
        text = title,
        color = if (focused) Color.White else VF.textFaint,
        fontSize = layout.cardTitle,
        fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(start = 2.dp, top = 8.dp, end = 2.dp),
    )
    // A blank subtitle omits the second line entirely, so no empty row is reserved.
    if (subtitle.isNotBlank()) {
        Text(
            text = subtitle,
            color = if (focused) VF.textDim else VF.textFaint,
            fontSize = layout.small,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 2.dp),
        )
    }
}

@Composable
fun LandscapeCard(
    item: MediaItem,
    width: Dp,
    onClick: () -> Unit,
    onFocus: () -> Unit = {},
    requester: FocusRequester? = null,
    progress: Float? = null,
) {
    val src = remember { MutableInteractionSource() }
    // Focusable is given this same source, so the title below brightens in step with the card's
    // focus ring.
    val focused by src.collectIsFocusedAsState() // read the SAME source clickable gets
    Column(modifier = Modifier.width(width), horizontalAlignment = Alignment.Start) {
        Focusable(
            onClick = onClick,
            onFocus = onFocus,
            requester = requester,
            source = src,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f),
        ) {
            Box(Modifier.fillMaxSize().background(VF.card)) {
                // Falls back to the poster when there is no backdrop. If neither exists, the title
                // text is shown instead.
                val backdrop = Tmdb.img(item.backdropPath, "w500")
                    ?: Tmdb.img(item.posterPath, "w342")
                if (backdrop != null) {
                    AsyncImage(
                        model = backdrop, contentDescription = item.title,
                        contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Text(
                        item.title, color = VF.textDim, fontSize = LocalLayout.current.small,
                        textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.Center).padding(8.dp),
                    )
                }
                // An explicit progress overrides the item's own.
                val p = progress ?: item.progress
                // Positive progress wins. Otherwise the global mark is used only when the subtitle
                // is blank. Zero or negative progress with a subtitle shows nothing.
                val overlay = when {
                    p != null && p > 0f -> WatchMark(watched = false, progress = p)
                    item.subtitle.isBlank() -> watchMarkFor(item)
                    else -> null // cards with a subtitle show no watch mark
                }
                WatchOverlay(overlay)
            }
        }
        CardTitle(item.title, focused, item.subtitle)
    }
}

@Composable
fun PosterCard(
    item: MediaItem,
    width: Dp,
    onClick: () -> Unit,
    onFocus: () -> Unit = {},
    requester: FocusRequester? = null,
) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    Column(modifier = Modifier.width(width), horizontalAlignment = Alignment.Start) {
        Focusable(
            onClick = onClick,
            onFocus = onFocus,
            requester = requester,
            source = src,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f),
        ) {
            Box(Modifier.fillMaxSize().background(VF.card)) {
                val poster = Tmdb.img(item.posterPath, "w342")
                if (poster != null) {
                    AsyncImage(
                        model = poster, contentDescription = item.title,
                        contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Text(
                        item.title, color = VF.textDim, fontSize = LocalLayout.current.small,
                        textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.Center).padding(8.dp),
                    )
                }
                val p = item.progress
                val overlay = when {
                    p != null && p > 0f -> WatchMark(watched = false, progress = p)
                    item.subtitle.isBlank() -> watchMarkFor(item)
                    else -> null // cards with a subtitle show no watch mark
                }
                WatchOverlay(overlay)
            }
        }
        CardTitle(item.title, focused, item.subtitle)
    }
}

/** A section: a title header over a horizontally scrolling row of focusable cards. If [posters]
 *  is null, the layout decides between poster and landscape cards. [onKey] receives up (true) /
 *  down (false) presses and returns true to consume one. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ShelfRow(
    title: String,
    items: List<MediaItem>,
    onClick: (MediaItem) -> Unit,
    onItemFocus: (MediaItem) -> Unit = {},
    subtitle: String? = null,
    requester: FocusRequester? = null,
    posters: Boolean? = null,
    progressOf: (MediaItem) -> Float? = { it.progress },
    onFocusChange: (Boolean) -> Unit = {},
    onKey: ((Boolean) -> Boolean)? = null,
    /** Key of the card to give focus back to when the row is shown again. */
    restoreKey: String? = null,
    /** Told whether the first card is composed (true) or has left (false). */
    onFirstCardPlaced: (Boolean) -> Unit = {},
) {
    val layout = LocalLayout.current
    val usePosters = posters ?: layout.posters
    val rowState = rememberLazyListState()
    val myRequester = requester ?: remember { FocusRequester() }
    // Whether the first card, which carries the row's requester, is composed.
    var firstCardAttached by remember { mutableStateOf(false) }
    // Whether a card in THIS row holds focus.
    var rowFocused by remember { mutableStateOf(false) }

    // Scroll the row back to its start whenever it loses focus.
    LaunchedEffect(rowFocused) {
        // This skips the scroll when the row is already at its start, so no needless layout pass
        // runs.
        if (!rowFocused && (rowState.firstVisibleItemIndex > 0 || rowState.firstVisibleItemScrollOffset > 0)) {
            rowState.scrollToItem(0)
        }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
        Text(
            text = title,
            color = VF.text,
            fontSize = layout.rowTitle,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = layout.edge, top = 4.dp),
        )
        // Only key-down events for up and down reach [onKey]. Returning false lets normal focus
        // search move between rows. A null handler passes every key through.
        LazyRow(
            modifier = Modifier
                .onPreviewKeyEvent { event ->
                    val handler = onKey ?: return@onPreviewKeyEvent false
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.DirectionUp -> handler(true)
                        Key.DirectionDown -> handler(false)
                        else -> false
                    }
                }
                // Track whether ANY card in this row holds focus.
                .onFocusChanged { rowFocused = it.hasFocus }
                // Enter the row on its first card while that card is composed.
                .focusProperties {
                    // The requester is attached only while the first card is composed. Once that
                    // card has scrolled out, default focus search picks the entry card instead of
                    // requesting a detached node. A focus request for one card (a restore) enters
                    // the row with FocusDirection.Enter and keeps that card.
                    enter = { if (!firstCardAttached || it == FocusDirection.Enter) FocusRequester.Default else myRequester }
                }
                .focusGroup(),
            state = rowState,
            contentPadding = PaddingValues(horizontal = layout.edge, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(layout.gap),
        ) {
            // Guard against duplicate keys (crashes LazyRow).
            val seen = HashSet<String>()
            // The first occurrence of each key is kept and later duplicates are dropped. The set
            // is rebuilt every time the row's content is evaluated.
            val deduped = items.filter { seen.add(it.key()) }
            // index counts positions in the deduped list, so index 0 is always the first unique
            // item.
            itemsIndexed(deduped, key = { _, it -> it.key() }) { index, item ->
                val width = if (usePosters) layout.posterWidth else layout.cardWidth
                // A null restoreKey never matches, so no card restores.
                val isRestore = restoreKey != null && restoreKey == item.key()
                // The card being restored gets its own requester, so focus returns to it directly.
                val req = remember { FocusRequester() }
                // Only the first card carries the row requester. This is what the enter rule above
                // relies on.
                val cardRequester = if (index == 0) myRequester else if (isRestore) req else null
                if (index == 0) {
                    // Tracks whether the first card is composed. The flag is cleared when it
                    // leaves the lazy window, so enter stops targeting it.
                    DisposableEffect(Unit) {
                        firstCardAttached = true
                        onFirstCardPlaced(true)
                        onDispose { firstCardAttached = false; onFirstCardPlaced(false) }
                    }
                }
                if (isRestore && cardRequester != null) RequestFocusOnce(cardRequester)
                // onFocusChange is only ever called with true here. Focus leaving the row is seen
                // through rowFocused, not this callback.
                val onCardFocus = {
                    onItemFocus(item)
                    onFocusChange(true)
                }
                if (usePosters) {
                    val src = remember { MutableInteractionSource() }
                    val focused by src.collectIsFocusedAsState()
                    Column(modifier = Modifier.width(width), horizontalAlignment = Alignment.Start) {
                        Focusable(
                            onClick = { onClick(item) },
                            onFocus = onCardFocus,
                            requester = cardRequester,
                            source = src,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(2f / 3f),
                        ) {
                            Box(Modifier.fillMaxSize().background(VF.card)) {
                                val poster = Tmdb.img(item.posterPath, "w342")
                                if (poster != null) {
                                    AsyncImage(
                                        model = poster, contentDescription = item.title,
                                        contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
                                    )
                                } else {
                                    Text(
                                        item.title, color = VF.textDim, fontSize = layout.small,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.align(Alignment.Center).padding(8.dp),
                                    )
                                }
                                // Unlike PosterCard, a null progress always falls back to the
                                // global mark, whatever the subtitle. Zero or negative progress
                                // hides the overlay.
                                val p = progressOf(item)
                                if (p == null) WatchOverlay(watchMarkFor(item))
                                else if (p > 0f) WatchOverlay(WatchMark(false, p))
                            }
                        }
                        // The row subtitle replaces every poster card's own subtitle. Landscape
                        // cards below keep item.subtitle.
                        CardTitle(item.title, focused, subtitle ?: item.subtitle)
                    }
                } else {
                    // A null from progressOf makes LandscapeCard fall back to item.progress.
                    LandscapeCard(
                        item = item, width = width, onClick = { onClick(item) },
                        onFocus = onCardFocus,
                        requester = cardRequester,
                        progress = progressOf(item),
                    )
                }
            }
        }
    }
}

/** A [Shelf] as a [ShelfRow]; an episode shelf (landscape) always shows landscape cards. Up and
 *  Down go to [onUp] / [onDown], which return true to consume the key. */
@Composable
fun ShelfRow(
    shelf: Shelf,
    onClick: (MediaItem) -> Unit,
    onFocus: (MediaItem) -> Unit = {},
    restoreKey: String? = null,
    firstFocus: FocusRequester? = null,
    onFirstCardPlaced: (Boolean) -> Unit = {},
    onUp: () -> Boolean = { false },
    onDown: () -> Boolean = { false },
) = ShelfRow(
    shelf.title, shelf.items, onClick, onItemFocus = onFocus, requester = firstFocus,
    posters = if (shelf.landscape) false else null,
    onKey = { up -> if (up) onUp() else onDown() },
    restoreKey = restoreKey, onFirstCardPlaced = onFirstCardPlaced,
)

/** A Library shelf: its cards open the title's details. */
@Composable
fun ShelfRowContent(shelf: Shelf, nav: Nav) = ShelfRow(shelf, onClick = { nav.open(it) })

/** Glyphs that [StreamingIcon] draws. */
enum class StreamingGlyph(val icon: ImageVector) { SEARCH(Icons.Filled.Search) }

@Composable
fun StreamingIcon(glyph: StreamingGlyph, size: Dp, tint: Color) {
    Icon(glyph.icon, contentDescription = null, modifier = Modifier.size(size), tint = tint)
}

/** A focusable pill button that inverts its colors when focused. */
@Composable
fun PillButton(
    text: String,
    icon: ImageVector? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    primary: Boolean = false,
) {
    val l = LocalLayout.current
    Focusable(
        onClick = onClick,
        modifier = modifier,
        requester = requester,
        shape = RoundedCornerShape(50),
        focusScale = 1.06f,
        bordered = false, // the inverted fill IS the focus indication
    ) { focused ->
        val bg = when {
            // Focus overrides primary, so focused primary and plain buttons look identical.
            focused -> Color.White
            primary -> Color.White.copy(alpha = 0.26f)
            else -> Color.White.copy(alpha = 0.14f)
        }
        val fg = if (focused) Color.Black else Color.White
        Row(
            modifier = Modifier.background(bg).padding(horizontal = 20.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                // The icon is decorative. The text already labels the button for accessibility.
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = fg)
                Spacer(Modifier.width(6.dp))
            }
            Text(text, color = fg, fontSize = l.button, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/** An inner glass panel — a faint frosted surface with a hairline border. */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(18.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .clip(shape)
            .background(VF.glass)
            .border(1.dp, VF.glassBorder, shape),
        content = content,
    )
}

/** A small label pill. */
@Composable
fun Badge(
    text: String,
    bg: Color = VF.glassStrong,
    fg: Color = Color.White,
) {
    val layout = LocalLayout.current
    Text(
        text = text, color = fg, fontSize = layout.small, fontWeight = FontWeight.Bold, maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(bg)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** A centered spinner + optional message. */
@Composable
fun Loading(modifier: Modifier = Modifier, message: String? = null) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(
            modifier = Modifier.size(36.dp),
            color = Color.White,
            strokeWidth = 3.dp,
        )
        if (message != null) {
            Spacer(Modifier.height(12.dp))
            Text(message, color = VF.textDim, fontSize = LocalLayout.current.body)
        }
    }
}

/** A QR code rendered from [text]. */
@Composable
fun QrImage(text: String, size: Dp) {
    // The code is encoded only when text changes, not on each recomposition.
    val bitmap: ImageBitmap? = remember(text) {
        // An empty string or content too long for a QR code makes the encoder throw. The failure
        // becomes null and nothing is drawn.
        runCatching {
            // The requested size is a minimum. The matrix dimensions come from the encoder, so w
            // and h are read back from it.
            val px = 400
            val matrix = QRCodeWriter().encode(
                text, BarcodeFormat.QR_CODE, px, px,
                mapOf(EncodeHintType.MARGIN to 1),
            )
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h)
            for (i in pixels.indices) {
                // The pixel array is row-major. With w = 400, i = 401 maps to x = 1, y = 1. Set
                // modules become opaque black and the rest opaque white.
                pixels[i] = if (matrix.get(i % w, i / w)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
        }.getOrNull()
    }
    // On failure no placeholder is laid out, so the caller's layout collapses where the code would
    // be.
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "QR code",
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(12.dp)),
        )
    }
}

/**
 * Full-bleed backdrop with the cinematic treatment: the image fading toward the screen edges,
 * plus a left-to-right scrim so text/panels stay legible.
 */
@Composable
fun BackdropLayer(
    image: String?,
    modifier: Modifier = Modifier,
    /** 0 = show the photo, 1 = fade it to just the bg gradient. */
    fade: Float = 0f,
) {
    Box(modifier.fillMaxSize().background(VF.bg)) {
        if (image != null) {
            // fade 0.3 draws the photo at 0.7 alpha. The bg colour behind it shows through as it
            // fades.
            AsyncImage(
                model = image, contentDescription = null, contentScale = ContentScale.Crop,
                alignment = Alignment.TopCenter,
                modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 1f - fade },
            )
        }
        // Left-to-right scrim, then a vertical scrim (0.45 top → clear → solid bg bottom).
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to VF.bg.copy(alpha = 0.95f),
                    0.5f to VF.bg.copy(alpha = 0.55f),
                    1f to Color.Transparent,
                ),
            ),
        )
        // The vertical scrim is drawn over the horizontal one. It darkens the top for overlaid
        // chrome and blends the bottom fully into bg.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.45f),
                    0.25f to Color.Transparent,
                    0.55f to VF.bg.copy(alpha = 0.75f),
                    1f to VF.bg,
                ),
            ),
        )
    }
}

/**
 * Text clipped to [linesWhenCollapsed] lines that, when [active], slowly scrolls back and forth
 * to reveal the rest.
 */
@Composable
fun AutoScrollText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    linesWhenCollapsed: Int,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    /** Reserve exactly [linesWhenCollapsed] rows even for short text. */
    fixedHeight: Boolean = false,
) {
    val density = LocalDensity.current
    // Clip at a whole number of lines (+ a slim overlap) so the next line is never partially
    // shown; longer text scrolls within that height.
    val collapsedMax = with(density) { (lineHeight * linesWhenCollapsed).toDp() } + 2.dp
    val scroll = rememberScrollState()
    // Without fixedHeight, short text shrinks the box. With it, the box always takes the full
    // collapsed height.
    val sized = if (fixedHeight) modifier.height(collapsedMax) else modifier.heightIn(max = collapsedMax)
    val boxMod = sized.clipToBounds().verticalScroll(scroll)
    Box(modifier = boxMod) {
        Text(text = text, color = color, fontSize = fontSize, lineHeight = lineHeight)
    }

    // Scroll the text through slowly, pausing at each end.
    LaunchedEffect(text, active, scroll.maxValue) {
        // Each restart, including a text change or deactivation, returns to the top before
        // anything else happens.
        scroll.scrollTo(0)
        // Text that fits, or an inactive box, stays still at the top.
        if (!active || scroll.maxValue <= 0) return@LaunchedEffect
        val speedPx = with(density) { 8.dp.toPx() } // ~8dp per second
        // Loops until the effect is cancelled by a key change or by leaving composition.
        while (true) {
            delay(5000)
            val max = scroll.maxValue
            scroll.animateScrollTo(
                max,
                tween(durationMillis = (((max.toFloat() / speedPx) * 1000).toInt()).coerceAtLeast(800), easing = LinearEasing),
            )
            delay(4000)
            // The return trip is a quick fixed 700 ms rather than a slow read-through.
            scroll.animateScrollTo(0, tween(durationMillis = 700))
        }
    }
}
