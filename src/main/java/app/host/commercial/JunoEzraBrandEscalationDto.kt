/*
 * Holds one escalation record as plain strings: its identifiers, trigger type, requested guidance,
 * applied boundary, status and creation time.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer for this class, and each property name becomes the
 * encoded field name.
 */
@Serializable
data class JunoEzraBrandEscalationDto(
  val escalationId: String,
  val tenantId: String,
  val interactionId: String,
  val identityId: String,
  val triggerType: String,
  val requestedBrandGuidance: String,
  val approvedBrandBoundaryApplied: String,
  val status: String,
  val createdAt: String,
)
