package com.ixlato.valflix.accounts

/** A live device-code link session a screen can poll. */
data class DeviceCode(
    val userCode: String,                 // the short code to show
    val verifyUrl: String,                // bare URL fallback to open
    val intervalSec: Int,
    val expiresInSec: Int,
    val qrUrl: String = verifyUrl,        // URL encoded into the QR code
    val failureReason: () -> String? = { null }, // last failure detail
    val poll: suspend () -> PollResult,   // check for the grant / expiry / error
)
