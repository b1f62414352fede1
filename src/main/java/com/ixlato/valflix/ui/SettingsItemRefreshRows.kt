/*
 * Settings row that clears UiCache and confirms with a short toast; nothing is reloaded here,
 * since the message only announces that rows will load again.
 */
package com.ixlato.valflix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.CacheRow(context: Context) {
    val onClick = remember(context) {
        {
            UiCache.clear()
            Toast.makeText(context, "Rows will reload", Toast.LENGTH_SHORT).show()
        }
    }
    SettingRow("Refresh home rows", "", "Reloads TMDb and account rows", onClick)
}
