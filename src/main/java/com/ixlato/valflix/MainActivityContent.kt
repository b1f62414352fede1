package com.ixlato.valflix

import androidx.compose.runtime.Composable

/** Shared composable lambdas for the main activity's content. */
object MainActivityContent {
    /**
     * Held in an object, so each lambda is created once and the same instance is reused.
     */
    internal val plainApp: @Composable () -> Unit = { PlainApp() }

    internal val themedApp: @Composable () -> Unit = { ThemedApp() }
}
