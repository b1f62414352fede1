package com.ixlato.valflix.player

/** Fragman akışı: video URL'si, varsa ayrı ses URL'si ve HLS olup olmadığı. */
data class TrailerStream(val videoUrl: String, val audioUrl: String?, val hls: Boolean = false)
