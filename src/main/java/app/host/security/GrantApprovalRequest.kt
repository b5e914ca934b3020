/*
 * Serializable request with two optional ids that default to null when omitted.
 */
package app.host.security

import kotlinx.serialization.Serializable

@Serializable
data class GrantApprovalRequest(val classificationId: String? = null, val requestedApprovalId: String? = null)
