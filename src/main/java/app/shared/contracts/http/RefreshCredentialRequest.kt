/*
 * Request body naming the tenant whose credential is refreshed.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RefreshCredentialRequest(val tenantId: String)
