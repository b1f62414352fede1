@file:JvmName("UsenetKt")

package com.ixlato.valflix.scrape

import java.security.MessageDigest

/** MD5 of the trimmed string, in lower-case hex. */
fun md5(s: String): String =
    MessageDigest.getInstance("MD5").digest(s.trim().toByteArray())
        .joinToString("") { "%02x".format(it) }
