/*
 * Draws the top hero block of a details screen inside a lazy list item: a logo image or the title,
 * a metadata line, an optional tagline and the overview, then a wrapping row of action buttons.
 * Sizes and spacing come from the Layout parameter, and phones get a full-width text block and
 * tighter padding. Most parameters are not used here and are passed straight to DetailsActions,
 * along with the shared watchlist, resume and trailer states. The buttons row reports its focus
 * through buttonsFocused.
 */
package com.ixlato.valflix.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.tmdb.Details
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.MediaType
import com.ixlato.valflix.tmdb.Tmdb
import kotlinx.coroutines.CoroutineScope

/**
 * FlowRow is an experimental layout API, hence the opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LazyItemScope.DetailsHeader(
    layout: Layout,
    item: MediaItem,
    playFocus: FocusRequester,
    details: Details,
    buttonsFocused: MutableState<Boolean>,
    graph: AppGraph,
    playTarget: Triple<Int, Int, Boolean>?,
    nav: Nav,
    scope: CoroutineScope,
    context: Context,
    inWatchlist: MutableState<Boolean?>,
    prefsVersion: State<Int>,
    askResume: MutableState<Pair<Episode?, ResumePoint>?>,
    trailerLoading: MutableState<Boolean>,
    watchlistBusy: MutableState<Boolean>,
) {
    // The minimum height is a fraction of the screen height: 56% for TV and 68% otherwise, so with
    // screenH of 800.dp a TV hero is at least 448.dp and a movie hero at least 544.dp.
    // Arrangement.Bottom pushes the text and buttons to the bottom of that space. The top padding
    // adds safeV and topInset plus 8.dp on phones or 24.dp elsewhere.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = layout.screenH * if (item.type == MediaType.TV) 0.56f else 0.68f)
            .padding(horizontal = layout.edge)
            .padding(top = layout.safeV + layout.topInset + if (layout.isPhone) 8.dp else 24.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Bottom,
    ) {
        // The text block takes the full width on phones but only half on larger layouts. The
        // buttons row sits outside it and keeps the full width.
        Column(
            modifier = Modifier.fillMaxWidth(if (layout.isPhone) 1f else 0.5f),
        ) {
            // The logo is requested at the w500 size. A null result means there is no logo, so the
            // title is drawn as text instead.
            val logo = Tmdb.img(details.logoPath, "w500")
            if (logo != null) {
                // Height is capped at 56.dp on phones and 72.dp elsewhere, and width at 320.dp.
                // Fit keeps the logo's aspect ratio, and BottomStart pins it to the bottom-left of
                // that box.
                AsyncImage(
                    model = logo,
                    contentDescription = item.title,
                    modifier = Modifier
                        .heightIn(max = if (layout.isPhone) 56.dp else 72.dp)
                        .widthIn(max = 320.dp)
                        .fillMaxWidth(),
                    alignment = Alignment.BottomStart,
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text(
                    item.title,
                    color = VF.text,
                    fontSize = layout.heroTitle,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(10.dp))
            // metaLine builds a one-line summary from the item and its details, and it is cut with
            // an ellipsis if it is too long.
            Text(
                text = metaLine(item, details),
                color = VF.textDim,
                fontSize = layout.meta,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When the tagline is blank, both it and its spacer are skipped, so no empty gap is
            // left.
            if (details.tagline.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    details.tagline,
                    color = VF.text,
                    fontSize = layout.body,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(6.dp))
            // The overview is shown collapsed to three lines, with a line height of 1.35 times the
            // body font size.
            AutoScrollText(
                item.overview,
                color = VF.textDim,
                fontSize = layout.body,
                lineHeight = layout.body * 1.35f,
                linesWhenCollapsed = 3,
            )
        }
        Spacer(Modifier.height(16.dp))
        // hasFocus stays true while any button inside the row holds focus. So buttonsFocused
        // tracks the whole row rather than a single button.
        FlowRow(
            Modifier.onFocusChanged { buttonsFocused.value = it.hasFocus },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            DetailsActions(
                item,
                graph,
                playTarget,
                nav,
                details,
                scope,
                playFocus,
                context,
                inWatchlist,
                prefsVersion,
                askResume,
                trailerLoading,
                watchlistBusy,
            )
        }
        // Requests focus on the same playFocus that is handed to DetailsActions.
        RequestFocusOnce(playFocus)
    }
}
