package com.ixlato.valflix.accounts

import org.json.JSONObject

/**
 * Prefer the service-provided URL that already contains the code; fall back
 * to bare URL + appended code (style varies across providers).
 */
fun completeUrl(payload: JSONObject?, code: String, fallback: String, style: CodeStyle): String {
    payload?.let { obj ->
        for (key in listOf(
            "verification_uri_complete", "verification_url_complete",
            "direct_verification_url", "user_url",
        )) {
            // The first listed key holding an http value wins; absent keys fail that check.
            obj.optString(key).takeIf { it.startsWith("http") }?.let { return it.trim() }
        }
    }
    val base = (payload?.optString("verification_uri")?.takeIf { it.startsWith("http") }
        ?: payload?.optString("verification_url")?.takeIf { it.startsWith("http") }
        ?: fallback).trim().trimEnd('/')
    // A blank code, or one already in the URL, leaves base unchanged.
    if (code.isBlank() || base.contains(code)) return base
    // Existing query parameters are kept: ".../link?x=1" with QUERY becomes
    // ".../link?x=1&code=ABCD".
    val q = if (base.contains('?')) "&" else "?"
    return when (style) {
        CodeStyle.PATH -> "$base/$code"
        CodeStyle.QUERY -> "${base}${q}code=$code"
        CodeStyle.PIN -> "${base}${q}pin=$code"
    }
}

/** The link URL from this device-code payload, as [completeUrl] gives it. */
@JvmName("completeUrlExt")
fun JSONObject.completeUrl(code: String, fallback: String, style: CodeStyle): String = completeUrl(this, code, fallback, style)
