/*
 * Shows the release held in the updater's latest field, with Download opening its URL and Later
 * closing the dialog. When latest is null nothing is composed. Focus starts on Download.
 */
package com.ixlato.valflix.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlato.valflix.graph

/** The release the last update check found: its version and notes, Download or Later. */
@Composable
fun UpdateDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Reads what the last check stored; with no release found the function returns before
    // composing the dialog.
    val update = ctx.graph.updater.latest ?: return
    // Remembered so the same requester serves Download and the one-time focus request below.
    val download = remember { FocusRequester() }
    VfDialog(onDismiss = onDismiss) {
        Text("Update available: ${update.version}", color = VF.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(update.notes, color = VF.textDim, fontSize = 16.sp)
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The download page opens outside ValFlix, in whatever app takes the link.
            PillButton("Download", requester = download, primary = true, onClick = {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                onDismiss()
            })
            // Later only dismisses; the updater's latest is left as it is.
            PillButton("Later", onClick = onDismiss)
        }
        RequestFocusOnce(download)
    }
}
