/*
 * Shows whether uncached sources are hidden and flips that flag on each click.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.UncachedRow(prefs: Prefs) {
    val status = if (prefs.hideUncached) "On" else "Off"
    // The flag is read at click time, so keying the handler only on prefs keeps it correct.
    val onClick = remember(prefs) { {
        prefs.hideUncached = !prefs.hideUncached
    } }
    SettingRow("Hide uncached sources", status, "On: only sources your linked debrids can play right away", onClick)
}
