package com.ixlato.valflix

import androidx.compose.runtime.Composable

import com.ixlato.valflix.ui.ValFlixTheme

/**
 * Wraps the App tree of PlainApp in ValFlixTheme.
 */
@Composable fun ThemedApp() { ValFlixTheme { PlainApp() } }
