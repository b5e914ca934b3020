/*
 * Holds one ops_release row as written and read by OpsReleaseRepository, with Instant timestamps
 * and a nullable rolledBackAt.
 */
package app.host.ops

import kotlinx.datetime.Instant

data class OpsReleaseRow(
    val releaseId: String,
    val component: String,
    val version: String,
    val sourceSha: String,
    val imageDigest: String,
    val revision: String,
    val initiator: String,
    val status: String,
    val health: String,
    val deployedAt: Instant,
    val rolledBackAt: Instant?,
    val rollbackTarget: String,
)
