/*
 * Passes key-down D-pad up or down presses to onVerticalKey, with true for up and false for down,
 * and returns its answer as whether the event was consumed.
 */
package com.ixlato.valflix.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// A shelf row's key handler: routes D-pad up/down to onVerticalKey
internal class ShelfRowKeyHandler(
    private val onVerticalKey: ((Boolean) -> Boolean)?
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Without a callback, or on key-up, the event is left unconsumed for other handlers.
        if (onVerticalKey == null || e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.DirectionUp -> onVerticalKey(true)
            Key.DirectionDown -> onVerticalKey(false)
            else -> false
        }
    }
}
