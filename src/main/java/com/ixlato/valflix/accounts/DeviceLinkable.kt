package com.ixlato.valflix.accounts

/**
 * OAuth device-code link: the service shows a code + URL, the user approves
 * on another device, we poll until granted.
 */
interface DeviceLinkable : Linkable {
    /** True → start flow immediately shows the short code (type it at the URL);
     *  false → service uses a URL-embedded token with no manual code. */
    val codeLinking: Boolean get() = true
    /**
     * The caller repeats the returned session's poll until it reports grant, expiry or error.
     */
    suspend fun startDeviceLink(): DeviceCode?
}
