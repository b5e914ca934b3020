/*
 * Summarizes one executive for listing: role, department, work counts, pause and disable flags,
 * and a nullable status and operating mode.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqExecutiveDto(
    val id: String,
    val name: String,
    val role: String,
    val department: String,
    val status: String?,
    val activeObjectives: Int,
    val queuedWork: Int,
    val paused: Boolean,
    val disabled: Boolean,
    val operatingMode: String?,
    val modePolicySet: Boolean,
)
