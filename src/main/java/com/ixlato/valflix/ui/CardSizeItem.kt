/*
 * Shows the stored card size; each click advances it, wrapping from Large back to Small.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.core.Prefs

/** Card size, cycled among three sizes on each click. */
@Composable
internal fun LazyItemScope.CardSizeRow(prefs: Prefs) {
    val sizes = listOf("Small (more per row)", "Medium", "Large")
    // Clamping turns a stray stored value such as 5 into 2, Large.
    val i = prefs.int("ui.card_size", 0).coerceIn(0, 2)
    SettingRow("Card size", sizes[i], "How many titles fit across the screen") {
        prefs.set("ui.card_size", (i + 1) % 3)
    }
}
