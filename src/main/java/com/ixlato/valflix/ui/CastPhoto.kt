package com.ixlato.valflix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import com.ixlato.valflix.tmdb.CastMember
import com.ixlato.valflix.tmdb.Tmdb

// A cast member's round headshot. Their initials sit underneath, so they show while the photo
// loads, when it fails, or when there is no photo at all.
@Composable
fun BoxScope.CastPhoto(member: CastMember, layout: Layout) {
    Box(
        Modifier.matchParentSize().clip(CircleShape).background(VF.card),
        contentAlignment = Alignment.Center
    ) {
        // "Bryan Lee Cranston" gives "BL"; a single name gives one letter.
        val initials = member.name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }
        Text(initials.uppercase(), color = VF.textDim, fontSize = layout.meta, fontWeight = FontWeight.SemiBold)
        val photo = Tmdb.img(member.profilePath, "w185")
        if (photo != null) AsyncImage(photo, member.name, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
    }
}
