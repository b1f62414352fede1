/*
 * Small extension helpers over Compose state holders: each setter assigns its argument to the
 * receiver's value or intValue, so composables reading that state recompose with the new value.
 */
package com.ixlato.valflix.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixlato.valflix.debrid.DebridService
import com.ixlato.valflix.player.PlayRequest
import kotlinx.coroutines.Job

/**
 * Returns the current list; reading it during composition subscribes the caller to later changes.
 */
private fun sourcesStatuses(state: androidx.compose.runtime.State<List<com.ixlato.valflix.scrape.ScrapeStatus>>): List<com.ixlato.valflix.scrape.ScrapeStatus> = state.value

private fun (MutableState<com.ixlato.valflix.scrape.ScrapeResult>).setScrapeResult(v: com.ixlato.valflix.scrape.ScrapeResult) { value = v }

private fun (MutableState<com.ixlato.valflix.scrape.Source?>).setSource(v: com.ixlato.valflix.scrape.Source?) { value = v }

private fun (MutableState<Job?>).setJob(v: Job?) { value = v }

/**
 * Internal rather than private, so other files in the module can set or clear the pending request.
 */
internal fun (MutableState<PlayRequest?>).setPlayRequest(v: PlayRequest?) { value = v }

/**
 * Writes intValue directly, avoiding boxing the Int.
 */
private fun MutableIntState.setFirstInt(v: Int) { intValue = v }

private fun (MutableState<DebridService?>).setDebridService(v: DebridService?) { value = v }

private fun MutableIntState.setSecondInt(v: Int) { intValue = v }

private fun MutableIntState.setThirdInt(v: Int) { intValue = v }

private fun (MutableState<String?>).setFirstString(v: String?) { value = v }

private fun (MutableState<String?>).setSecondString(v: String?) { value = v }
