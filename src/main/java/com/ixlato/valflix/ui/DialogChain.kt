package com.ixlato.valflix.ui

// Shared slot holding the settings dialog to show next.
internal object DialogChain { var next: SettingsDialog? = null }
