package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.core.Prefs

/** Simkl needs a client id from a developer app. */
internal class SimklIdItem(private val prefs: Prefs, private val open: (SettingsDialog) -> Unit) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The summary masks prefs.simklClientId, but the dialog is prefilled from and saves to the
        // api.simkl_id pref.
        SettingRow("Simkl Client ID", mask(prefs.simklClientId), "Create an app at simkl.com/settings/developer") {
            open(SettingsDialog.Input("Simkl Client ID", "From your Simkl developer app.",
                prefs.str("api.simkl_id"), SimklIdSaver(prefs)::save))
        }
    }
}
