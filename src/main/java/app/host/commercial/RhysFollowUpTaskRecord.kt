/*
 * Holds one follow-up task for an opportunity, with its drafted message or plan, due date,
 * founder-approval requirement, approval status and execution state.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can encode and decode this record only if RhysApprovalState is also
 * serializable.
 */
@Serializable
data class RhysFollowUpTaskRecord(
    val taskId: String,
    val opportunityId: String,
    val organisationName: String,
    val taskType: String,
    val title: String,
    val draftedMessageOrPlan: String,
    val dueDate: String,
    val requiresFounderApprovalToSend: Boolean,
    val approvalStatus: RhysApprovalState,
    val executionState: String,
    val createdAt: String
)
