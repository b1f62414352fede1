// Stand-in for androidx.media3.common.Tracks (Media3 is on Google's Maven only): the track groups of
// the playing media, each with its type and whether the device can play it.
package androidx.media3.common

class Tracks(val groups: List<Group>) {
    class Group(val type: Int, val isSupported: Boolean)
}
