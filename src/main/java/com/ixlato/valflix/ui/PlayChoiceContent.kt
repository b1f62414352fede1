/*
 * Shows a titled choice between playing a request in the app's own player or handing it to another
 * app. Each button first sets the shared state to null and then passes the same context and
 * request to Playback. Only the first button is marked primary and receives the focus requester,
 * so focus lands on it.
 */
package com.ixlato.valflix.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlato.valflix.player.PlayRequest
import com.ixlato.valflix.player.Playback

@Composable
internal fun BoxScope.PlayChoiceContent(
    requester: FocusRequester,
    context: Context,
    request: PlayRequest,
    state: MutableState<PlayRequest?>,
) {
    Column(
        modifier = Modifier.padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Play with", color = VF.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // The state is cleared before Playback.builtIn runs, so the nulling happens even if
            // starting playback fails.
            PillButton(
                "ValFlix Player",
                onClick = {
                    state.value = null
                    Playback.builtIn(context, request)
                },
                requester = requester,
                primary = true,
            )
            // This button clears the state in the same order but calls Playback.external. It takes
            // no requester, so it cannot receive the initial focus.
            PillButton(
                "Another app",
                onClick = {
                    state.value = null
                    Playback.external(context, request)
                },
            )
        }
        // The focus request uses the same requester that was given to the first button.
        RequestFocusOnce(requester)
    }
}
