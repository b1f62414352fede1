// Stand-in for org.schabi.newpipe.extractor.exceptions.ExtractionException and ReCaptchaException
// (NewPipe Extractor is on JitPack only).
package org.schabi.newpipe.extractor.exceptions

open class ExtractionException(message: String) : Exception(message)

/** The service wants a captcha solved at [url] before it answers. */
class ReCaptchaException(message: String, val url: String) : ExtractionException(message)
