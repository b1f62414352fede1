/*
 * Exposes the root composable App under the name PlainApp, calling it with no arguments.
 */
package com.ixlato.valflix

import androidx.compose.runtime.Composable

import com.ixlato.valflix.ui.App

@Composable fun PlainApp() { App() }
