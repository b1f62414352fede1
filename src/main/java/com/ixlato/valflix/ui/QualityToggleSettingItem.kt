/*
 * Shows one quality label as Shown or Hidden and toggles it on each click.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.QualityRow(
    q: String,
    prefs: Prefs
) {
    val status = if (prefs.qualityEnabled(q)) "Shown" else "Hidden"
    val onClick =
        remember(prefs, q) {
            {
                // The current state is read at click time, so a remembered handler never flips a
                // stale value.
                prefs.setQualityEnabled(q, !prefs.qualityEnabled(q))
            }
        }
    SettingRow(q, status, null, onClick)
}
