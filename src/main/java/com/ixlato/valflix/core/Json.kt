package com.ixlato.valflix.core

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/** The value under key as text; null when it is missing, JSON null or blank. */
fun JSONObject.str(key: String): String? = if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
@JvmName("strOf") fun str(o: JSONObject, key: String): String? = o.str(key)

/** The elements that are objects. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
@JvmName("objectsOf") fun objects(a: JSONArray): List<JSONObject> = a.objects()

fun JSONObject.intOrNull(key: String): Int? =
    if (!has(key) || isNull(key)) null else (opt(key) as? Number)?.toInt() ?: optString(key).trim().toIntOrNull()

fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
@JvmName("urlEncodeOf") fun urlEncode(s: String): String = s.urlEncode()
