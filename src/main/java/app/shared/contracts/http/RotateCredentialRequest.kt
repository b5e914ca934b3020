/*
 * Carries a tenant id and a secret value as plain strings; neither field has a default.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RotateCredentialRequest(
    val tenantId: String,
    val secretValue: String,
)
