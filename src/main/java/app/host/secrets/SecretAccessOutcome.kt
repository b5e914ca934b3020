package app.host.secrets

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Outcome of a single secret-read attempt. Records the secretRef (logical
 * name), presence (yes/no), and the time of access. Never carries the secret
 * value itself.
 */
data class SecretAccessOutcome(
    val ref: String,
    val present: Boolean,
    val accessedAt: Instant = Clock.System.now(),
    val failure: String? = null,
)
