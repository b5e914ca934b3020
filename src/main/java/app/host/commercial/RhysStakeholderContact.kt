/*
 * Holds one stakeholder contact tied to a tenant and account; kotlinx serialization lets
 * properties with defaults be left out of input.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * createdAt and updatedAt are required, unchecked strings; email and lastContactedAt become null
 * when absent.
 */
@Serializable
data class RhysStakeholderContact(
  val contactId: String,
  val tenantId: String,
  val accountId: String,
  val fullName: String,
  val title: String,
  val email: String? = null,
  val stakeholderRole: RhysStakeholderRole,
  val influenceLevel: String = "HIGH",
  val engagementStatus: String = "ACTIVE",
  val lastContactedAt: String? = null,
  val notes: String = "",
  val dataClassification: RhysDataClassification = RhysDataClassification.LIVE,
  val createdAt: String,
  val updatedAt: String
)
