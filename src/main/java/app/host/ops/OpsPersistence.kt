/*
 * Returns the current time from the system clock as an Instant.
 */
package app.host.ops

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

fun nowInstant(): Instant = Clock.System.now()
