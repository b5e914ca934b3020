/*
 * Returns only the id of the model assignment.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SetModelAssignmentResponse(val assignmentId: String)
