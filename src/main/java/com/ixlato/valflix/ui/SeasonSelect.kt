/*
 * Sets the shared season number to this season's number when invoked, for use as a click handler.
 */
package com.ixlato.valflix.ui

import androidx.compose.runtime.MutableIntState
import com.ixlato.valflix.tmdb.SeasonInfo

internal class SeasonSelect(
    private val season: SeasonInfo,
    private val seasonNo: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        seasonNo.intValue = season.number
    }
}
