/*
 * Serializable record of one held lock, tying its key to tenant, item, repository, scope and PR
 * key, with the acquisition time kept as a plain string.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
data class ConductorResourceLock(
    val lockKey: String,
    val tenantId: String,
    val itemId: String,
    val repository: String,
    val targetScope: String,
    val prKey: String,
    val acquiredAt: String,
)
