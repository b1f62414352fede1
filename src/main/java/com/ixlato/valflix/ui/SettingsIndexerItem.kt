/*
 * Builds the settings row for one usenet indexer slot and routes its click to dialogs. An empty
 * slot opens a two-step chain: an address input that, once accepted, queues an API-key input
 * through DialogChain.next, which saves through UsenetIndexerSave. A configured slot opens a menu
 * that removes, toggles or restarts that chain.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ixlato.valflix.scrape.NzbIndexer
import com.ixlato.valflix.scrape.Usenet

/** One usenet indexer row - add by address + key, or open the toggle/edit/remove
 *  menu. */
@Composable
internal fun LazyItemScope.IndexerRow(
    indexer: NzbIndexer,
    usenet: Usenet,
    openDialog: (SettingsDialog) -> Unit,
) {
    val idx = indexer
    val name = if (idx.configured) idx.name else "Indexer ${idx.slot}"
    // The configured check comes first, so an empty slot reads Add whatever its on flag holds.
    val status = when { !idx.configured -> "Add"; idx.on -> "On"; else -> "Off" }
    val hint = if (idx.configured) idx.url.removePrefix("https://")
    else "NZBGeek, NZBPlanet, DrunkenSlug, NZBHydra2, Prowlarr…"
    SettingRow(name, status, hint) {
        // 2-step: address first, then API key.
        val input = SettingsDialog.Input("Indexer ${idx.slot} address",
            "The indexer's address, e.g. https://api.nzbgeek.info", idx.url,
        ) { v ->
            when {
                !v.startsWith("http") -> "Enter the address, starting with https://"
                else -> {
                    DialogChain.next =
                        SettingsDialog.Input("Indexer ${idx.slot} API key",
                            "Find it in your account on the indexer's site.", idx.key,
                            UsenetIndexerSave(usenet, v, idx),
                        )
                    null
                }
            }
        }
        // The edit choice sets the same input as next, so changing a configured indexer goes
        // through both steps again.
        if (!idx.configured) openDialog(input)
        else openDialog(
            SettingsDialog.Choice(
                idx.name,
                listOf(
                    "toggle" to if (idx.on) "Turn off" else "Turn on",
                    "edit" to "Change address or key",
                    "remove" to "Remove",
                ),
                "",
            ) { v ->
                when (v) {
                    "remove" -> usenet.remove(idx.slot)
                    "toggle" -> usenet.setOn(idx.slot, !idx.on)
                    "edit" -> DialogChain.next = input
                }
            },
        )
    }
}
