// Stand-in for androidx.media3.common.MimeTypes (Media3 is on Google's Maven only).
package androidx.media3.common

object MimeTypes {
    const val APPLICATION_M3U8 = "application/x-mpegURL"
}
