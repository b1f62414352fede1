/*
 * Shows the masked Simkl client id; a click opens an input dialog prefilled with the stored id.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.core.Prefs

/** Simkl needs a client id from a developer app. */
@Composable
internal fun LazyItemScope.SimklKeyRow(prefs: Prefs, open: (SettingsDialog) -> Unit) {
    SettingRow("Simkl Client ID", mask(prefs.simklClientId), "Create an app at simkl.com/settings/developer") {
        // Each click builds a new SimklIdSaver whose save handles the entered value.
        open(SettingsDialog.Input("Simkl Client ID", "From your Simkl developer app.",
            prefs.str("api.simkl_id"), SimklIdSaver(prefs)::save))
    }
}
