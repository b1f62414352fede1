// Stand-in for androidx.media3.common.C (Media3 is on Google's Maven only): the constants ValFlix uses.
package androidx.media3.common

object C {
    /** A time that is not known, such as the duration before the media is open. */
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val TRACK_TYPE_AUDIO = 1
    const val SELECTION_FLAG_DEFAULT = 1
    const val SELECTION_FLAG_FORCED = 2
}
