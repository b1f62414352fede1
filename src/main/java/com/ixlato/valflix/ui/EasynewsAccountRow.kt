/*
 * Renders one settings row whose click either signs out of Easynews or signs in, depending on
 * whether an account is configured. When signed in, it opens a confirm dialog that calls signOut.
 * When signed out, it opens a username input whose submit queues a password input in
 * DialogChain.next. The submit callbacks return a message string to reject the entry, or null to
 * accept it.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ixlato.valflix.scrape.Easynews

/** Sign into your own Easynews account, so plays stream straight from Easynews with no debrid. */
@Composable
internal fun LazyItemScope.EasynewsAccountRow(easynews: Easynews, openDialog: (SettingsDialog) -> Unit) {
    // When no account is configured the row shows "Not set" instead of a user name.
    val status = if (easynews.configured) easynews.user else "Not set"
    SettingRow("Easynews account", status, "Plays straight from Easynews, no debrid needed", onClick = {
        if (easynews.configured) {
            openDialog(
                SettingsDialog.Confirm(
                    title = "Sign out of Easynews?",
                    message = "ValFlix will forget ${easynews.user}'s sign-in.",
                    confirm = "Sign out",
                ) { easynews.signOut() },
            )
        } else {
            openDialog(
                SettingsDialog.Input(
                    title = "Easynews username",
                    help = "Your Easynews username.",
                    initial = "",
                ) { user ->
                    when {
                        // A blank or whitespace-only name is rejected with this message, and no
                        // password dialog is queued.
                        user.isBlank() -> "Enter your username."
                        else -> {
                            // Password dialog next; the sign-in is only saved once the test passes.
                            DialogChain.next =
                                SettingsDialog.Input(
                                    title = "Easynews password",
                                    help = "The password for $user.",
                                    initial = "",
                                ) { password ->
                                    easynews.test(user, password) ?: run {
                                        // Through the elvis chain, any non-null result from test
                                        // is returned as the dialog's error and signIn is skipped.
                                        easynews.signIn(user, password)
                                        null
                                    }
                                }
                            // Returning null accepts the username, so the queued password dialog
                            // can follow.
                            null
                        }
                    }
                },
            )
        }
    })
}
