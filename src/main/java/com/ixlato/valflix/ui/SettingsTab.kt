/*
 * Shows the settings screen: picking a section stores its index in `section`, and SettingsList
 * builds the rows for that index. On phones a scrollable chip row picks the section; on wider
 * layouts a sidebar sits beside the list. Rows do not show dialogs themselves. They pass a
 * SettingsDialog to `open`, which sets `dialog`, and the `when` at the end of SettingsTab shows
 * it. Dismissing an Input or Choice dialog opens whatever is queued in DialogChain.next. A change
 * to the prefs version re-runs the account status check.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.accounts.DeviceLinkable
import com.ixlato.valflix.accounts.KeyLinkable
import com.ixlato.valflix.accounts.Linkable
import com.ixlato.valflix.graph
import kotlinx.coroutines.CancellationException

/**
 * The position in this list is the section index. SettingsList matches on 0 to 5 and sends
 * anything else to About, so reordering these labels without reordering that `when` would show the
 * wrong rows under a label.
 */
private val SECTIONS = listOf(
    "Accounts", "Debrid", "Scrapers", "Sources & Playback",
    "Appearance", "API Keys", "About",
)

/**
 * Holds the selected section and the open dialog, and hands the same `section` and `version` to
 * SettingsList in either layout.
 */
@Composable
fun SettingsTab() {
    val ctx = LocalContext.current
    val graph = ctx.graph
    val l = LocalLayout.current
    // 0: Accounts 1: Debrid 2: Scrapers 3: Sources & Playback 4: Appearance 5: API Keys 6: About
    val sectionState = rememberSaveable { mutableIntStateOf(0) }
    // SettingsTabLabel receives the state object itself rather than this value. The selection is
    // saveable, so it outlives recreation, while `dialog` below is only remembered.
    var section by sectionState
    // Null means no dialog is showing; every dismiss callback below writes null or the next
    // chained dialog back here.
    var dialog by remember { mutableStateOf<SettingsDialog?>(null) }
    // prefs version; a change re-runs the account status check
    val version by graph.prefs.version.collectAsState()

    Box(Modifier.fillMaxSize().background(VF.bg)) {
        Column(Modifier.fillMaxSize().padding(top = l.barBottom + 8.dp)) {
            if (l.isPhone) {
                // Phone: a scrollable chip row above the detail list.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = l.edge),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping a chip writes its index, which recomposes SettingsList and restarts
                    // its status check for that section.
                    itemsIndexed(SECTIONS) { i, s ->
                        SectionChip(s, section == i) { section = i }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Only one of the two branches is composed at a time, so there is a single
                // SettingsList feeding the same `dialog` state.
                SettingsList(graph, section, version) { dialog = it }
            } else Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = l.edge),
                verticalAlignment = Alignment.Top,
            ) {
                //  section sidebar
                Column(Modifier.width(l.screenW * 0.24f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Text("Settings", fontSize = l.pageTitle, color = VF.text, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 6.dp, bottom = 10.dp))
                    // Each sidebar entry sets the section on click and draws its label through
                    // SettingsTabLabel with its focus flag.
                    SECTIONS.forEachIndexed { i, s ->
                        Focusable(shape = RoundedCornerShape(14.dp), focusScale = 1.03f,
                            modifier = Modifier.fillMaxWidth(), onClick = { section = i }) { focused -> SettingsTabLabel(i, l, s, sectionState, focused) }
                    }
                }
                Spacer(Modifier.width(28.dp))
                //  detail list
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SettingsList(graph, section, version) { dialog = it }
                }
            }
        }
    }

    // Picks the dialog from the subtype of the pending value.
    when (val d = dialog) {
        is SettingsDialog.Link -> {
            val acct = d.target
            // The device-code flow is used only when a DeviceLinkable reports codeLinking.
            // Otherwise a KeyLinkable falls through to pasting a key.
            if (acct is DeviceLinkable && acct.codeLinking) {
                // For the account with id "simkl", a blank client id produces a hint pointing to
                // the API Keys section; every other case passes null.
                val note = if (acct.id == "simkl" && graph.prefs.simklClientId.isBlank())
                    "Add your Simkl Client ID under Settings › API Keys first." else null
                LinkDialog(acct.name, { acct.startDeviceLink() }, missingSetupHint = note,
                    onLinked = { UiCache.clear() }, onDismiss = { dialog = null })
            } else if (acct is KeyLinkable) {
                // onSubmit returns an error message, or null on success. A blank key is rejected
                // before linkWithKey is called, and UiCache is cleared only when linkWithKey
                // returns null.
                InputDialog(
                    title = "Link ${acct.name}",
                    help = "Paste your ${acct.name} API key. You'll find it at ${acct.keyUrl.removePrefix("https://")}",
                    onDismiss = { dialog = null },
                    onSubmit = { key ->
                        if (key.isBlank()) "Enter a key first."
                        else acct.linkWithKey(key).also { if (it == null) UiCache.clear() }
                    },
                )
            }
        }
        is SettingsDialog.Unlink -> ConfirmDialog(
            title = "Unlink ${d.target.name}?",
            message = "ValFlix will forget this account on this device.",
            confirm = "Unlink",
            onConfirm = { d.target.unlink(); UiCache.clear() },
            onDismiss = { dialog = null },
        )
        is SettingsDialog.Input -> androidx.compose.runtime.key(d) {   // a chained Input starts from its own initial text
            // On dismiss, the next queued dialog becomes current and the queue is emptied, so one
            // queued dialog is shown once. With nothing queued, this closes the dialog.
            InputDialog(d.title, d.help, d.initial, onDismiss = { dialog = DialogChain.next; DialogChain.next = null }, onSubmit = d.submit)
        }
        is SettingsDialog.Confirm -> ConfirmDialog(d.title, d.message, d.confirm, d.action, onDismiss = { dialog = null })
        is SettingsDialog.Update -> UpdateDialog(onDismiss = { dialog = null })
        is SettingsDialog.RowsEditor -> RowsDialog(d.section, onDismiss = { dialog = null })
        is SettingsDialog.Choice -> ChoiceDialog(d.title, d.options, d.current, d.pick, onDismiss = { dialog = DialogChain.next; DialogChain.next = null })
        null -> {}
    }
}

/**
 * A pill-shaped section button: white with black text when focused, glassStrong when selected, and
 * glass otherwise.
 */
@Composable
internal fun SectionChip(name: String, selected: Boolean, onClick: () -> Unit) {
    val l = LocalLayout.current
    Focusable(
        shape = RoundedCornerShape(50),
        focusScale = 1.04f,
        onClick = onClick,
    ) { focused ->
        Text(
            name,
            Modifier.background(
                if (focused) Color.White else if (selected) VF.glassStrong else VF.glass
            ).padding(horizontal = 14.dp, vertical = 8.dp),
            fontSize = l.meta, fontWeight = FontWeight.SemiBold,
            color = if (focused) Color.Black else Color.White,
        )
    }
}

/** One settings row: title on the left, current value on the right. */
@Composable
internal fun SettingRow(title: String, value: String = "", detail: String? = null, onClick: () -> Unit) {
    val l = LocalLayout.current
    Focusable(
        shape = RoundedCornerShape(12.dp), focusScale = 1.02f,
        modifier = Modifier.fillMaxWidth(),
        onClick = onClick,
    ) { focused ->
        Row(
            Modifier.fillMaxWidth().background(if (focused) Color.White else VF.glass).padding(horizontal = 18.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title column has weight 1 and the value has weight 0.8 without fill. With 900dp
            // free, the title gets 500dp and the value at most 400dp. A short value uses only its
            // own width, and a long one is cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = l.body, color = if (focused) Color.Black else VF.text, fontWeight = FontWeight.Medium, maxLines = 1)
                // The detail line appears only when one is given and is capped at two lines.
                if (detail != null) Text(detail, fontSize = l.small, color = if (focused) Color.Black.copy(alpha = 0.6f) else VF.textFaint, overflow = TextOverflow.Ellipsis, maxLines = 2)
            }
            Spacer(Modifier.width(16.dp))
            Text(value, fontSize = l.meta, color = if (focused) Color.Black.copy(alpha = 0.7f) else VF.textDim, overflow = TextOverflow.Ellipsis, maxLines = 1,
                modifier = Modifier.weight(0.8f, fill = false))
        }
    }
}

/**
 * Keys are "h:" plus the text, so header texts must be distinct within one section. A LazyColumn
 * rejects duplicate item keys.
 */
private fun LazyListScope.header(text: String) {
    item(key = "h:$text") {
        val l = LocalLayout.current
        Text(
            text.uppercase(), fontSize = l.small, fontWeight = FontWeight.Bold,
            color = VF.textFaint, modifier = Modifier.padding(start = 8.dp, top = 12.dp, bottom = 2.dp),
        )
    }
}

/**
 * A blank key gives "Not set". A key of at most eight characters shows no characters, since at
 * eight the first and last four together would be the whole key. "abcdefghij12" gives
 * "abcd••••ij12".
 */
internal fun mask(key: String): String =
    when {
        key.isBlank() -> "Not set"
        key.length <= 8 -> "••••"
        else -> "${key.take(4)}••••${key.takeLast(4)}"
    }

/**
 * Builds the lazy row list for one section. The status map and coroutine scope are remembered
 * here, so they persist across section switches.
 */
@Composable
private fun SettingsList(
    graph: AppGraph,
    section: Int,
    version: Int,
    open: (SettingsDialog) -> Unit,
) {
    val l = LocalLayout.current
    val ctx = LocalContext.current
    val prefs = graph.prefs
    // Statuses are keyed by account id in a snapshot map, so each write recomposes the rows that
    // read it.
    val statuses = remember { mutableStateMapOf<String, String>() }
    val scope = rememberCoroutineScope()

    // This restarts when the section or the prefs version changes, and a restart cancels an
    // unfinished check, which then writes no more statuses. Only unlinked accounts skip status().
    // A status() that fails or returns null shows as "Linked".
    LaunchedEffect(section, version) {
        // Only Accounts (0) and Debrid (1) have accounts to check; every other section checks
        // nothing.
        val accts = when (section) {
            0 -> graph.metaAccounts; 1 -> graph.debrids; else -> emptyList()
        }
        // Accounts are checked one after another, and each result is written as soon as it
        // arrives. runCatching also catches CancellationException, so it is rethrown. Otherwise a
        // cancelled check would be recorded as "Linked" and the loop would go on.
        for (a in accts) statuses[a.id] =
            if (!a.linked) "Not linked" else runCatching { a.status() }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: "Linked"
    }

    // Until a status has been written for an account, the row falls back to its linked flag.
    // Clicking a linked row offers unlinking; clicking an unlinked row offers linking.
    fun LazyListScope.accountRows(accts: List<Linkable>) {
        for (a in accts) {
            item(key = "acct:${a.id}") {
                SettingRow(
                    title = a.name,
                    value = statuses[a.id] ?: if (a.linked) "Linked" else "Not linked",
                    detail = if (a.linked) "Select to unlink" else {
                        // The hint matches the dialog the Link branch in SettingsTab will choose:
                        // code linking or key entry.
                        if ((a as? DeviceLinkable)?.codeLinking == true)
                            "Select to link: scan the QR code or enter the code shown"
                        else "Select to enter your API key"
                    },
                    onClick = { open(if (a.linked) SettingsDialog.Unlink(a) else SettingsDialog.Link(a)) },
                )
            }
        }
    }

    // On wide layouts the enclosing Row already pads by l.edge on both sides, so the start padding
    // is only 6dp. The bottom padding adds l.safeV plus 20dp.
    LazyColumn(
        contentPadding = PaddingValues(
            start = if (l.isPhone) l.edge else 6.dp, top = 6.dp,
            end = l.edge, bottom = l.safeV + 20.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The `else` branch covers index 6 and any other value.
        when (section) {
            //  Accounts
            0 -> {
                header("Watch history & lists")
                accountRows(graph.metaAccounts)
                item(key = "acct:note") { AccountNote(l) }
            }
            //  Debrid
            1 -> {
                header("Debrid services")
                accountRows(graph.debrids)
                item(key = "debrid:note") { DebridNote(l) }
            }
            //  Scrapers
            2 -> {
                // Extra rows for a built-in scraper appear only while it is enabled. Their keys
                // carry the scraper id, so each key stays unique.
                val sc = graph.scrapers
                header("Built-in scrapers")
                for (s in com.ixlato.valflix.scrape.BUILT_IN_SCRAPERS) {
                    item(key = "sc:${s.id}") { ScraperRow(s, sc) }
                    // The anime row is added only for scrapers listed in ANIME_SCRAPERS.
                    if (sc.enabled(s) && s.id in com.ixlato.valflix.scrape.ANIME_SCRAPERS)
                        item(key = "sc:${s.id}:anime") { AnimeRow(s, sc) }
                    // Only the scraper with id "nyaa" gets a category row.
                    if (sc.enabled(s) && s.id == "nyaa") item(key = "sc:nyaa:cat") { NyaaCategoryRow(open, sc) }
                    // Every enabled scraper gets a server row.
                    if (sc.enabled(s)) item(key = "sc:${s.id}:srv") { ScraperServerRow(sc, s, open) }
                }

                header("Easynews")
                val en = sc.easynews
                item(key = "en:account") { EasynewsAccountRow(en, open) }
                // The on/off toggle appears only once Easynews is configured.
                if (en.configured) item(key = "en:on") { EasynewsToggleRow(en) }

                header("Usenet")
                val us = sc.usenet
                item(key = "nzb:on") { UsenetToggleRow(us) }
                // Indexer rows appear only while Usenet is enabled, each keyed by its slot.
                if (us.enabled) for (ix in us.indexers()) item(key = "nzb:${ix.slot}") { IndexerRow(ix, us, open) }

                header("Your Stremio add-ons")
                // Each add-on row is keyed by its URL, and the add row always follows the list.
                for (url in sc.customAddons()) {
                    item(key = "addon:$url") { AddonRow(url, open, sc) }
                }
                item(key = "addon:add") { AddAddonRow(open, sc) }

                // The timeout row has no header of its own, so it appears after the add-on rows.
                item(key = "sc:timeout") { TimeoutRow(prefs) }
            }
            //  Sources & Playback
            3 -> {
                header("Playback")
                item(key = "p:player") { PlayerRow(prefs) }
                item(key = "p:auto") { AutoPlayRow(prefs) }

                header("Audio & subtitles")
                item(key = "p:audio") { AudioRow(prefs, open) }
                item(key = "p:subs") { SubtitleRow(prefs, open) }

                header("Size limits")
                item(key = "p:size_movie") { MovieSizeRow(prefs, open) }
                item(key = "p:size_ep") { EpisodeSizeRow(prefs, open) }

                header("Sources")
                item(key = "p:uncached") { UncachedRow(prefs) }
                item(key = "p:sort") { SortRow(prefs) }

                header("Show these qualities")
                // One toggle per quality, in the order of QUALITY_ORDER.
                for (q in com.ixlato.valflix.scrape.Release.QUALITY_ORDER)
                    item(key = "q:$q") { QualityRow(q, prefs) }
            }
            //  Appearance
            4 -> {
                header("Rows on each screen")
                // One rows-editor entry per Section value, keyed by that section's key.
                for (s in Section.entries)
                    item(key = "rows:${s.key}") { RowsRow(graph, s, open) }

                header("Cards")
                item(key = "ui:size") { CardSizeRow(prefs) }
                item(key = "ui:posters") { PosterRow(prefs) }
            }
            //  API Keys
            5 -> {
                header("Metadata")
                item(key = "k:tmdb") { TmdbKeyRow(prefs, open) }

                header("Simkl app")
                item(key = "k:simkl") { SimklKeyRow(prefs, open) }
            }
            //  About
            else -> {
                header("ValFlix")
                item(key = "a:ver") { VersionRow() }
                // The update row receives this composable's coroutine scope, so anything it
                // launches there is cancelled when SettingsList leaves the composition.
                item(key = "a:update") { UpdateRow(scope, graph, open, ctx) }

                item(key = "a:cache") { CacheRow(ctx) }
                // The progress row gets `open`, so it can request a dialog through the same path
                // as the other rows.
                item(key = "a:progress") { ProgressRow(open, prefs) }
            }
        }
    }
}
