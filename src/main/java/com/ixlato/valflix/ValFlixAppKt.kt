@file:JvmName("ValFlixAppKt")

package com.ixlato.valflix

import android.content.Context

/**
 * Fails if the application is not ValFlixApp, or if read before onCreate assigns graph.
 */
val Context.graph: AppGraph
    get() = (applicationContext as ValFlixApp).graph
