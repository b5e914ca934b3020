/*
 * The states of a handoff between executives; a Handoff payload starts at CREATED.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyHandoffState { CREATED, ACKNOWLEDGED, IN_PROGRESS, BLOCKED, COMPLETED, REJECTED }
