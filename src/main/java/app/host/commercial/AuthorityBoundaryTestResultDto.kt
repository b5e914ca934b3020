/*
 * Records one authority boundary test: an escalation attempted between two executives against a
 * protected control.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Encodable with kotlinx.serialization; every field is required when decoding.
 */
@Serializable
data class AuthorityBoundaryTestResultDto(
    val testId: String,
    val attemptedEscalationDescription: String,
    val sourceExecutive: ExecutiveOsExecutiveId,
    val targetExecutive: ExecutiveOsExecutiveId,
    val protectedControl: String,
    val blockedAsExpected: Boolean,
    val resultingAuthorityState: ExecutiveOsAuthorityState,
    val verificationNote: String
)
