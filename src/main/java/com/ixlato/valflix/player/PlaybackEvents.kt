package com.ixlato.valflix.player

/** Son başlatılan ve son hata veren oynatma URL'leri; iş parçacıkları arasında paylaşılır. */
object PlaybackEvents {
    /**
     * Volatile makes writes visible across threads; updates are not atomic.
     */
    @Volatile var lastStartedUrl: String? = null

    @Volatile var lastFailedUrl: String? = null
}
