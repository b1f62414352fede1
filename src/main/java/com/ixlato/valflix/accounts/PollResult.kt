/*
 * Enumerates three poll outcomes: still pending, done, or failed.
 */
package com.ixlato.valflix.accounts

enum class PollResult { PENDING, DONE, FAILED }
