package com.ixlato.valflix.accounts

/** How the user code is spliced into a fallback URL when no verification_uri_complete is given. */
enum class CodeStyle { PATH, QUERY, PIN }
