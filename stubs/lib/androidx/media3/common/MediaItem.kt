// Stand-in for androidx.media3.common.MediaItem and MediaMetadata (Media3 is on Google's Maven only):
// what to play (its URI, an optional MIME type) and its title and subtitle.
package androidx.media3.common

class MediaItem private constructor(val uri: String, val mimeType: String?, val mediaMetadata: MediaMetadata) {
    class Builder {
        private var uri = ""
        private var mimeType: String? = null
        private var metadata = MediaMetadata(null, null)
        fun setUri(uri: String) = apply { this.uri = uri }
        fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
        fun setMediaMetadata(metadata: MediaMetadata) = apply { this.metadata = metadata }
        fun build() = MediaItem(uri, mimeType, metadata)
    }

    companion object {
        fun fromUri(uri: String) = Builder().setUri(uri).build()
    }
}

class MediaMetadata internal constructor(val title: CharSequence?, val subtitle: CharSequence?) {
    class Builder {
        private var title: CharSequence? = null
        private var subtitle: CharSequence? = null
        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setSubtitle(subtitle: CharSequence?) = apply { this.subtitle = subtitle }
        fun build() = MediaMetadata(title, subtitle)
    }
}
