/*
 * Settings row that shows and picks the preferred audio language from a list that starts with an
 * empty code for the file's default track.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.AudioRow(
    prefs: Prefs,
    open: (SettingsDialog) -> Unit,
) {
    val audio = listOf("" to "File's default track") + LANGUAGES
    val lang = prefs.audioLanguage
    // If the stored code matches no entry, the raw code itself is shown.
    SettingRow(
        "Audio language", audio.firstOrNull { it.first == lang }?.second ?: lang,
        "Picked automatically when a file has more than one",
        onClick = {
            open(SettingsDialog.Choice("Audio language", audio, lang) { prefs.set("play.audio_lang", it) })
        }
    )
}
