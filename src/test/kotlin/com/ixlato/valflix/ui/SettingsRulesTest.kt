/*
 * Calls the objects behind the Settings dialogs directly, without any screen: CustomUrlCheck,
 * UsenetIndexerSave and Rows.save and reset. Suspending calls run through runBlocking, and each
 * test reads back what the scrapers, usenet and prefs then hold. A null result means the input was
 * accepted and stored; a string is the message the dialog shows instead.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.graph
import com.ixlato.valflix.scrape.BUILT_IN_SCRAPERS
import com.ixlato.valflix.scrape.NzbIndexer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.StubServers

/** What the Settings rows store: a scraper's custom server, a Usenet indexer, a section's rows. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val graph = RuntimeEnvironment.getApplication().graph

    @Test
    fun customServerIsStoredAndPickedUnlessBlank() {
        val sc = graph.scrapers
        // The custom slot's index is instances.size, one past the last built-in instance.
        val def = BUILT_IN_SCRAPERS.first { it.instances.isNotEmpty() }
        val custom = def.instances.size
        // A blank URL is refused, and the scraper stays on instance 0.
        assertEquals("Enter a URL first.", runBlocking { CustomUrlCheck(sc, def, custom)(" ") })
        assertEquals(0, sc.instanceIndex(def))
        assertNull(runBlocking { CustomUrlCheck(sc, def, custom)("https://mine.stub.example/") })
        assertEquals(custom, sc.instanceIndex(def))
        // The stored base URL drops the trailing slash.
        assertEquals("https://mine.stub.example", sc.baseUrl(def))
    }

    @Test
    fun indexerIsSavedOnlyWhenItAnswersToTheKey() {
        StubServers.start()
        val us = graph.usenet
        // The URL ends in /api; with the wrong key nothing is stored and indexer 1 stays
        // unconfigured.
        val save = UsenetIndexerSave(us, "https://indexer.stub.example/api", us.indexer(1))
        assertEquals("The indexer didn't accept that API key.", runBlocking { save("wrong-key") })
        assertFalse(us.indexer(1).configured)
        // The /nzb path gets a 404 from the stub server, and its code appears in the message.
        assertEquals("The indexer didn't answer (error 404).",
            runBlocking { UsenetIndexerSave(us, "https://indexer.stub.example/nzb", us.indexer(1))("stub-newznab-key") })
        // A new indexer is named after its host; one already set up keeps its name.
        assertNull(runBlocking { save("stub-newznab-key") })
        // The saved indexer's address has no /api path, and it is switched on.
        assertEquals(NzbIndexer(1, "Indexer", "https://indexer.stub.example", "stub-newznab-key", true), us.indexer(1))
        us.save(2, "My Geek", "https://old.stub.example", "old-key")
        // Indexer 2 is set up first with its own name, so saving new details keeps "My Geek".
        assertNull(runBlocking { UsenetIndexerSave(us, "https://indexer.stub.example", us.indexer(2))("stub-newznab-key") })
        assertEquals("My Geek", us.indexer(2).name)
    }

    @Test
    fun rowsLayoutIsSavedThenResetToTheDefaults() {
        val defaults = Rows.layout(graph, Section.TV)
        // The edited layout keeps two rows: the third default row switched off, then the first
        // default row.
        val edited = listOf(defaults[2].first to false, defaults[0])
        Rows.save(graph.prefs, Section.TV, edited)
        // Rows left out of the saved layout follow it with their default switch.
        assertEquals(edited + defaults.filterNot { it.first == defaults[0].first || it.first == defaults[2].first },
            Rows.layout(graph, Section.TV))
        Rows.reset(graph.prefs, Section.TV)
        // Reset brings back exactly the default layout.
        assertEquals(defaults, Rows.layout(graph, Section.TV))
    }
}
