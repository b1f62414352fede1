package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.update.Updater

/** The installed version; selecting it does nothing. */
@Composable
internal fun LazyItemScope.VersionRow() {
    SettingRow("Version", Updater.CURRENT) {}
}
