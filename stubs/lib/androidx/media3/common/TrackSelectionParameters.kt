// Stand-in for androidx.media3.common.TrackSelectionParameters (Media3 is on Google's Maven only):
// the audio and text track preferences a player is given.
package androidx.media3.common

class TrackSelectionParameters private constructor(
    val preferredAudioLanguages: List<String>,
    val preferredTextLanguages: List<String>,
    val ignoredTextSelectionFlags: Int,
    val selectUndeterminedTextLanguage: Boolean,
) {
    fun buildUpon() = Builder(this)

    class Builder internal constructor(from: TrackSelectionParameters?) {
        private var audio = from?.preferredAudioLanguages ?: emptyList()
        private var text = from?.preferredTextLanguages ?: emptyList()
        private var ignoredText = from?.ignoredTextSelectionFlags ?: 0
        private var undetermined = from?.selectUndeterminedTextLanguage ?: false
        // Tags are stored as given, unlike Media3, which normalizes language codes before storing
        // them.
        fun setPreferredAudioLanguage(language: String?) = apply { audio = listOfNotNull(language) }
        fun setPreferredTextLanguage(language: String?) = apply { text = listOfNotNull(language) }
        fun setIgnoredTextSelectionFlags(flags: Int) = apply { ignoredText = flags }
        fun setSelectUndeterminedTextLanguage(select: Boolean) = apply { undetermined = select }
        fun build() = TrackSelectionParameters(audio, text, ignoredText, undetermined)
    }

    companion object {
        val DEFAULT = Builder(null).build()
    }
}
