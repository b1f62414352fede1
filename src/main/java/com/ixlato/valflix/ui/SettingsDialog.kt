package com.ixlato.valflix.ui

import com.ixlato.valflix.accounts.Linkable

/** The settings screen's dialogs. */
internal sealed interface SettingsDialog {

    /** A text prompt whose input is passed to [submit]. */
    data class Input(
        val title: String,
        val help: String,
        val initial: String,
        val submit: suspend (String) -> String?,
    ) : SettingsDialog

    /** A confirmation that runs [action] when confirmed. */
    data class Confirm(
        val title: String,
        val message: String,
        val confirm: String,
        val action: () -> Unit,
    ) : SettingsDialog

    /**
     * A data object with no fields, so every update dialog is one shared instance.
     */
    data object Update : SettingsDialog

    /** A pick-one list of options. */
    data class Choice(
        val title: String,
        val options: List<Pair<String, String>>,
        val current: String,
        val pick: (String) -> Unit,
    ) : SettingsDialog

    data class Link(val target: Linkable) : SettingsDialog
    data class Unlink(val target: Linkable) : SettingsDialog
    /**
     * Scoped to one Section; editing another section's rows needs a new dialog.
     */
    data class RowsEditor(val section: Section) : SettingsDialog
}
