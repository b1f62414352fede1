package com.ixlato.valflix

import androidx.compose.runtime.Composable

import com.ixlato.valflix.ui.ValFlixTheme

/**
 * Wraps the App tree from Lambda1 in ValFlixTheme.
 */
@Composable fun ComposableSingletonsMainActivityLambda2() { ValFlixTheme { ComposableSingletonsMainActivityLambda1() }; }
