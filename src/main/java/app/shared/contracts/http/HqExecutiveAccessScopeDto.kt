/*
 * Gives an executive's mandate and the data scopes it may reach.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqExecutiveAccessScopeDto(
    val executiveId: String,
    val mandate: String,
    val dataScopes: List<String>,
)
