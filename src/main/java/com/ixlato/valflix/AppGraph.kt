/*
 * Builds each long-lived service once, all sharing one Prefs instance, and exposes them as fields
 * so screens reuse the same objects. Property initializers run top to bottom, so each dependency
 * such as tmdb, trakt or torbox is created before the objects that take it.
 */
package com.ixlato.valflix

import android.content.Context

import com.ixlato.valflix.accounts.MdbListAccount
import com.ixlato.valflix.accounts.MetaAccount
import com.ixlato.valflix.accounts.PersonalRows
import com.ixlato.valflix.accounts.Simkl
import com.ixlato.valflix.accounts.Trakt
import com.ixlato.valflix.accounts.WatchState
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.debrid.AllDebrid
import com.ixlato.valflix.debrid.DebridService
import com.ixlato.valflix.debrid.Offcloud
import com.ixlato.valflix.debrid.Premiumize
import com.ixlato.valflix.debrid.RealDebrid
import com.ixlato.valflix.debrid.TorBox
import com.ixlato.valflix.scrape.Easynews
import com.ixlato.valflix.scrape.Scrapers
import com.ixlato.valflix.scrape.SourceEngine
import com.ixlato.valflix.scrape.Usenet
import com.ixlato.valflix.tmdb.Tmdb
import com.ixlato.valflix.update.Updater

/** Simple manual service locator — the whole app's long-lived objects live here. */
class AppGraph(context: Context) {
    val prefs = Prefs(context)
    val tmdb = Tmdb(prefs)

    // Personal metadata accounts
    val trakt = Trakt(prefs)
    val simkl = Simkl(prefs)
    val mdblist = MdbListAccount(prefs)
    val metaAccounts: List<MetaAccount> = listOf(trakt, simkl, mdblist)
    val watch = WatchState(prefs, trakt)
    /**
     * PersonalRows receives the account list through a lambda rather than the list itself.
     */
    val personal = PersonalRows(prefs, tmdb, { metaAccounts })

    val updater = Updater()

    val torbox = TorBox(prefs)
    /**
     * The same torbox instance sits in this list and is also passed separately to SourceEngine, so
     * both refer to one object.
     */
    val debrids: List<DebridService> =
        listOf(RealDebrid(prefs), Premiumize(prefs), AllDebrid(prefs), torbox, Offcloud(prefs))

    val easynews = Easynews(prefs)
    val usenet = Usenet(prefs)

    val scrapers = Scrapers(prefs, easynews, usenet)
    val sources = SourceEngine(prefs, scrapers, debrids, torbox)
}
