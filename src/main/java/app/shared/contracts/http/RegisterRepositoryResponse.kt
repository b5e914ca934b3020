/*
 * Response carrying only the identifier assigned to the registered repository.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRepositoryResponse(val id: String)
