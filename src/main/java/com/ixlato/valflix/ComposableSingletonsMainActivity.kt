package com.ixlato.valflix

import androidx.compose.runtime.Composable

/** Shared composable lambdas for the main activity's content. */
object ComposableSingletonsMainActivity {
    /**
     * Held in an object, so each lambda is created once and the same instance is reused.
     */
    internal val lambda_1: @Composable () -> Unit = { ComposableSingletonsMainActivityLambda1() }

    internal val lambda_2: @Composable () -> Unit = { ComposableSingletonsMainActivityLambda2() }
}
