package com.ixlato.valflix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlato.valflix.scrape.Source

@Composable
private fun SourceRow(source: Source, debridNames: Map<String, String>, requester: FocusRequester, onClick: () -> Unit) {
    val l = LocalLayout.current
    Focusable(onClick, Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), focusScale = 1.02f, requester = requester) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (focused) Color.White.copy(alpha = 0.22f) else VF.glass)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Quality + debrid badges — debrid badges stack UNDER the quality
            // label so sources cached on multiple debrids show all of them.
            Column(Modifier.width((l.rowTitle.value * 7f).dp)) {
                // Only the exact string "4K" gets the accent colour. The match is case-sensitive.
                Text(source.quality, color = if (source.quality == "4K") VF.accent else VF.text, fontSize = l.rowTitle, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // A direct source always shows only "Ready to play", even if cachedOn is
                // non-empty. Debrid badges appear only for non-direct sources.
                if (source.isDirect) {
                    Badge("Ready to play", VF.cached, Color.Black)
                } else if (source.cachedOn.isEmpty()) {
                    Badge("UNCACHED", VF.glassStrong)
                } else {
                    // Sorting makes the badge order the same whatever order cachedOn arrives in. A
                    // key missing from debridNames shows as its uppercased key.
                    source.cachedOn.sorted().forEach { key ->
                        val name = debridNames[key] ?: key.uppercase()
                        Badge(name, debridColor(key), Color.Black)
                        Spacer(Modifier.height(3.dp))
                    }
                }
            }
            // Name + tech chips.
            Column(Modifier.weight(1f)) {
                Text(source.name, color = VF.text, fontSize = l.cardTitle, lineHeight = l.cardTitle * 1.3f, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(5.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val L = LocalLayout.current
                    @Composable
                    fun chip(text: String, color: Color) =
                        Box(Modifier.clip(RoundedCornerShape(5.dp)).background(color.copy(alpha = 0.16f)).padding(horizontal = 5.dp, vertical = 2.dp)) {
                            Text(text, color = color, fontSize = L.tiny, fontWeight = FontWeight.Bold)
                        }
                    // HDR values not listed here fall back to the hdr10 colour.
                    source.hdr?.let { v -> chip(v, when (v) { "DV" -> VF.accent; "IMAX" -> VF.imax; "HDR10+" -> VF.cached; else -> VF.hdr10 }) }
                    source.codec?.let { chip(it, VF.uncached) }
                    // The Atmos chip is hidden on 4K sources, matched case-insensitively. Any
                    // other audio value always gets a chip.
                    source.audio?.let { a -> if (!(a.equals("Atmos", true) && source.quality == "4K")) chip(a, VF.accent) }
                    source.size3d?.let { v -> chip("3D $v", VF.mango) }
                    source.language?.let { chip(it, VF.cached) }
                }
            }
            // The weighted middle column takes all remaining width, so this gap keeps its chips
            // off the right column.
            Spacer(Modifier.width(16.dp))
            // Size + provider + seeds
            Column(horizontalAlignment = Alignment.End) {
                // A size of zero or below hides the line. For example, 1.5 shows as "1.50 GB",
                // with the default locale's decimal separator.
                if (source.sizeGb > 0) Text("%.2f GB".format(source.sizeGb), color = VF.text, fontSize = l.meta, fontWeight = FontWeight.SemiBold)
                Text(source.provider.uppercase(), color = VF.textFaint, fontSize = l.small, fontWeight = FontWeight.Bold)
                // A zero seed count hides this line rather than showing "0 seeds".
                if (source.seeders > 0) Text("${source.seeders} seeds", color = VF.textFaint, fontSize = l.small)
            }
        }
    }
}
