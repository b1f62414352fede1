// Stand-in for org.schabi.newpipe.extractor.stream.Stream, VideoStream, AudioStream and DeliveryMethod
// (NewPipe Extractor is on JitPack only): one stream a video offers, with the URL it is read from.
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.MediaFormat

enum class DeliveryMethod { PROGRESSIVE_HTTP }

abstract class Stream(
    /** The stream's URL when [isUrl]. */
    val content: String,
    val isUrl: Boolean,
    val format: MediaFormat?,
    val deliveryMethod: DeliveryMethod,
)

class VideoStream(content: String, format: MediaFormat?, val isVideoOnly: Boolean, val height: Int) :
    Stream(content, true, format, DeliveryMethod.PROGRESSIVE_HTTP)

class AudioStream(content: String, format: MediaFormat?, val averageBitrate: Int) :
    Stream(content, true, format, DeliveryMethod.PROGRESSIVE_HTTP)
