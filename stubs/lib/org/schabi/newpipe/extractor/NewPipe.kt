// Stand-in for org.schabi.newpipe.extractor.NewPipe, ServiceList, StreamingService and MediaFormat
// (NewPipe Extractor is on JitPack only): the downloader every request goes through and the YouTube service.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

object NewPipe {
    var downloader: Downloader? = null
        private set

    fun init(d: Downloader) { downloader = d }
}

class StreamingService(val serviceId: Int, val name: String)

object ServiceList {
    val YouTube = StreamingService(0, "YouTube")
}

enum class MediaFormat(val mimeType: String) {
    MPEG_4("video/mp4"), M4A("audio/mp4");

    companion object {
        fun fromMimeType(mimeType: String) = entries.firstOrNull { it.mimeType == mimeType }
    }
}
