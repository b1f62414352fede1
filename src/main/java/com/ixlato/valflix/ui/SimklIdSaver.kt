/*
 * Stores the entered id under api.simkl_id and always returns null.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.core.Prefs

internal class SimklIdSaver(private val prefs: Prefs) {
    suspend fun save(value: String): String? { prefs.set("api.simkl_id", value); return null }
}
