/*
 * One release of a component, identified by version, source SHA, image digest and revision. It
 * carries the initiator, state, health, deployment instant, nullable rollback instant and rollback
 * target.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqReleaseDto(
    val releaseId: String,
    val component: String,
    val version: String,
    val sourceSha: String,
    val imageDigest: String,
    val revision: String,
    val initiator: String,
    val state: String,
    val health: String,
    val deployedAt: Instant,
    val rolledBackAt: Instant?,
    val rollbackTarget: String,
)
