package com.ixlato.valflix.ui

// The "resume at" label. Prefers the exact position; falls back to the percent.
data class ResumePoint(val positionMs: Long?, val percent: Float?) {
    fun label(): String {
        val t = positionMs?.let { formatTime(it) }
        if (t != null) return t
        // Percent truncates: 42.9 shows "at 42%"; no position or percent shows "at 0%".
        return "at ${percent?.toInt() ?: 0}%"
    }
}
