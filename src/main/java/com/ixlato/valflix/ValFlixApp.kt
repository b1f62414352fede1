/*
 * Installs crash capture before building AppGraph, so crashes during graph construction get
 * logged; Context.graph reaches the graph through the application context.
 */
package com.ixlato.valflix

import android.app.Application
import android.content.Context

class ValFlixApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        graph = AppGraph(this)
    }
}

val Context.graph: AppGraph
    get() = (applicationContext as ValFlixApp).graph
