/*
 * Wraps one shadow run with the instant the response was generated.
 */
package app.shared.contracts.http

import app.shared.domain.NettstayShadowRun
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqNettstayShadowRunDto(
    val run: NettstayShadowRun,
    val generatedAt: Instant,
)
