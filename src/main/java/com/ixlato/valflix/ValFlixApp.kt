package com.ixlato.valflix

import android.app.Application

class ValFlixApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        // Installed before the graph is built, so crashes in service constructors are recorded
        // too.
        CrashLog.install(this)
        graph = AppGraph(this)
    }
}
