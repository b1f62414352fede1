/*
 * Builds the app's modal dialogs on one shared glass-panel surface: a yes/no confirmation, a
 * single-line text input checked by an async callback, a device-code account-linking flow, and a
 * single-choice picker fed by key/label pairs such as the language list at the top. Each dialog
 * keeps its own remembered state and reports back only through callbacks; every dialog routes
 * closing through the caller's onDismiss. Each one picks a starting focus target and passes it to
 * RequestFocusOnce so remote or keyboard navigation has a defined first element. LinkDialog adds a
 * coroutine that fetches a code once and then polls it until it resolves or times out.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixlato.valflix.accounts.DeviceCode
import com.ixlato.valflix.accounts.PollResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pairs of language code and English display name, in the order a picker would list them; the
 * shape matches ChoiceDialog's options parameter.
 */
val LANGUAGES: List<Pair<String, String>> = listOf(
    "en" to "English",
    "es" to "Spanish",
    "fr" to "French",
    "de" to "German",
    "it" to "Italian",
    "pt" to "Portuguese",
    "nl" to "Dutch",
    "sv" to "Swedish",
    "da" to "Danish",
    "no" to "Norwegian",
    "fi" to "Finnish",
    "pl" to "Polish",
    "ru" to "Russian",
    "uk" to "Ukrainian",
    "tr" to "Turkish",
    "ar" to "Arabic",
    "he" to "Hebrew",
    "hi" to "Hindi",
    "ja" to "Japanese",
    "ko" to "Korean",
    "zh" to "Chinese",
    "th" to "Thai",
    "vi" to "Vietnamese",
    "id" to "Indonesian",
    "el" to "Greek",
    "cs" to "Czech",
    "hu" to "Hungarian",
    "ro" to "Romanian"
)

/** Content surface shared by the dialogs — glass panel with a rounded shape. */
@Composable
fun VfDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        // Opt out of the platform default width; the panel bounds itself with widthIn below.
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Padding comes before background in the chain, so the rounded fill is drawn inside a 20dp
        // margin from the screen edge, and the panel never grows wider than 720dp.
        GlassPanel(
            Modifier
                .padding(20.dp)
                .widthIn(max = 720.dp)
                .background(Color(0xF21C1C22), RoundedCornerShape(20.dp)),
            content = { Column(Modifier.padding(28.dp)) { content() } }
        )
    }
}

/**
 * Two-button confirmation that only reports a choice when the confirm button is pressed; Cancel
 * and any outside dismissal both just call onDismiss.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val cancel = remember { FocusRequester() }
    VfDialog(onDismiss = onDismiss) {
        Text(title, color = VF.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(message, color = VF.textDim, fontSize = 16.sp)
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            PillButton("Cancel", requester = cancel, onClick = onDismiss)
            // Confirm runs the caller's action first and then closes, so callers don't need to
            // dismiss the dialog themselves inside onConfirm.
            PillButton(confirm, onClick = { onConfirm(); onDismiss() })
        }
        // Focus the safe choice (Cancel) so remote input doesn't confirm by default.
        RequestFocusOnce(cancel)
    }
}

/** [onSubmit] returns an error message to show, or null when the input was accepted. */
@Composable
fun InputDialog(
    title: String,
    help: String,
    initial: String = "",
    onDismiss: () -> Unit,
    onSubmit: suspend (String) -> String?
) {
    val layout = LocalLayout.current
    val text = remember { mutableStateOf(initial) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val fieldFocus = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }
    // On phones the text field takes first focus so typing can start at once; on other layouts
    // Cancel is focused instead.
    val focusFieldFirst = layout.isPhone

    // Ignored while a submission is still running.
    fun submit() {
        // Both the IME Done action and the Save button call submit, so this flag stops a second
        // onSubmit from starting while one is still running.
        if (busy.value) return
        busy.value = true
        scope.launch {
            // The callback receives trimmed input, so "  abc " is checked as "abc"; the field
            // itself keeps the untrimmed text.
            val err = onSubmit(text.value.trim())
            // The flag is cleared before the result is acted on, so after an error the user can
            // edit and submit again.
            busy.value = false
            // A null result means accepted and closes the dialog; any string is shown under the
            // field until the next edit clears it.
            if (err == null) onDismiss() else error.value = err
        }
    }

    VfDialog(onDismiss = onDismiss) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(title, color = VF.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(help, color = VF.textDim, fontSize = 15.sp)
                Spacer(Modifier.height(18.dp))
                // Editing clears any shown error, so a stale message never sits next to changed
                // input.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = {
                        text.value = it
                        error.value = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(fieldFocus),
                    placeholder = { Text("Type here…", color = VF.textFaint) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = Color.White,
                        unfocusedBorderColor = VF.glassBorder,
                        cursorColor = Color.White
                    )
                )
                if (error.value != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(error.value ?: "", color = VF.warn, fontSize = 14.sp)
                }
                Spacer(Modifier.height(20.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The button stays pressable while busy; only its label changes, and submit
                    // itself ignores the press.
                    PillButton(
                        if (busy.value) "Checking…" else "Save",
                        onClick = { submit() },
                        primary = true
                    )
                    PillButton("Cancel", requester = cancelFocus, onClick = onDismiss)
                }
            }
        }
        RequestFocusOnce(if (focusFieldFirst) fieldFocus else cancelFocus)
    }
}

/**
 * Shows a device code as a QR image plus a URL and typed code, and closes with onLinked once
 * polling reports approval.
 */
@Composable
fun LinkDialog(
    serviceName: String,
    start: suspend () -> DeviceCode?,
    /** Shown instead of the generic failure when starting the link returns no code. */
    missingSetupHint: String?,
    onLinked: () -> Unit,
    onDismiss: () -> Unit
) {
    // Stays null until start() returns a code; the when block below shows the loading state while
    // it is null.
    val code = remember { mutableStateOf<DeviceCode?>(null) }
    // The one message slot: a terminal failure, expiry, or a missing setup.
    val message = remember { mutableStateOf<String?>(null) }
    val secondsLeft = remember { mutableIntStateOf(0) }
    val close = remember { FocusRequester() }

    // Fetches a code once, then polls until it is approved, refused or expired.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once when the dialog enters composition and is
        // cancelled when it leaves, which also ends the polling loop.
        val dc = start()
        if (dc == null) {
            // A caller-supplied hint takes priority over the generic connection message when no
            // code comes back.
            message.value = missingSetupHint
                ?: "Couldn't start linking with $serviceName. Check your connection and try again."
            return@LaunchedEffect
        }
        code.value = dc
        // Absolute expiry time in milliseconds; for example expiresInSec = 600 puts the deadline
        // ten minutes after the code arrived.
        val deadline = System.currentTimeMillis() + dc.expiresInSec * 1000L
        while (true) {
            if (System.currentTimeMillis() >= deadline) {
                message.value = "The code expired. Close this and try again."
                return@LaunchedEffect
            }
            // Updated once per loop, before the wait, so the on-screen countdown moves in steps of
            // the poll interval rather than every second.
            secondsLeft.intValue = ((deadline - System.currentTimeMillis()) / 1000).toInt()
            // The wait is never shorter than 2 seconds: an interval of 0 or 1 still waits 2000ms,
            // while an interval of 5 waits 5000ms.
            delay(dc.intervalSec.coerceAtLeast(2) * 1000L)
            // A poll that throws is treated as still pending, so a transient error keeps the loop
            // going until approval, refusal or the deadline.
            when (runCatching { dc.poll() }.getOrDefault(PollResult.PENDING)) {
                PollResult.DONE -> {
                    // The success callback fires before the dialog closes itself.
                    onLinked()
                    onDismiss()
                    return@LaunchedEffect
                }
                // A refused approval never turns into DONE, so stop polling.
                PollResult.FAILED -> {
                    // A reason supplied by the code object is preferred over the generic refusal
                    // text.
                    message.value = dc.failureReason()
                        ?: "$serviceName didn't accept the link. Close this and try again."
                    return@LaunchedEffect
                }
                PollResult.PENDING -> {}
            }
        }
    }

    VfDialog(onDismiss = onDismiss) {
        Text(
            "Link $serviceName",
            color = VF.text,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(18.dp))
        // A message outranks the code, so an expiry or failure replaces the QR and user code on
        // screen.
        when {
            message.value != null -> {
                Text(message.value ?: "", color = VF.textDim, fontSize = 17.sp)
            }
            code.value == null -> {
                Loading(Modifier.fillMaxWidth(), "Getting a code…")
            }
            else -> {
                // The earlier branches handle the null case, so code.value holds a code when this
                // branch runs.
                val dc = code.value!!
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        QrImage(dc.qrUrl, 190.dp)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Scan to approve", color = VF.textFaint, fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.width(30.dp))
                    Column {
                        Text("Or on any browser, go to", color = VF.textDim, fontSize = 16.sp)
                        Text(
                            dc.verifyUrl.removePrefix("https://"),
                            color = VF.text,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(14.dp))
                        Text("and enter", color = VF.textDim, fontSize = 16.sp)
                        Text(
                            dc.userCode,
                            color = Color.White,
                            fontSize = 40.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 4.sp
                        )
                        Spacer(Modifier.height(10.dp))
                        // Minutes and zero-padded seconds from the remaining total; 125 seconds
                        // shows as "2:05 left".
                        Text(
                            "Waiting for approval… ${secondsLeft.intValue / 60}:%02d left"
                                .format(secondsLeft.intValue % 60),
                            color = VF.textFaint,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        // Close is present in every state and takes focus, so the dialog can always be left with a
        // single press.
        PillButton("Close", requester = close, onClick = onDismiss)
        RequestFocusOnce(close)
    }
}

/**
 * A single-choice list of (key, label) options: the current one is highlighted and focused,
 * and picking one reports its key and closes.
 */
@Composable
fun ChoiceDialog(
    title: String,
    options: List<Pair<String, String>>,
    current: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Title size, list height and row text size all scale from the current layout values.
    val layout = LocalLayout.current
    val currentFocus = remember { FocusRequester() }
    VfDialog(onDismiss = onDismiss) {
        Text(
            title,
            color = VF.text,
            fontSize = layout.pageTitle * 0.85f,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))
        // The list is capped at 60% of the screen height and scrolls beyond that, at a fixed 360dp
        // width.
        LazyColumn(
            Modifier
                .heightIn(max = layout.screenH * 0.6f)
                .width(360.dp),
            contentPadding = PaddingValues(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Rows are built by index, and each row's key is compared with current to choose its
            // colour, weight and focus.
            items(options.size) { i ->
                val (key, label) = options[i]
                Text(
                    label,
                    color = if (key == current) VF.text else VF.textDim,
                    fontSize = if (layout.isPhone) 20.sp else 17.sp,
                    fontWeight = if (key == current) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .then(if (key == current) Modifier.focusRequester(currentFocus) else Modifier)
                        .fillMaxWidth()
                        .clickable { onPick(key); onDismiss() }
                        .padding(horizontal = 12.dp, vertical = 14.dp)
                )
            }
        }
        // Initial focus goes to the highlighted current option, so opening the picker lands on the
        // existing choice.
        RequestFocusOnce(currentFocus)
    }
}
