/*
 * Ties one tenant's executive to a mandate and note-data scopes, empty by default.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveAccessScope(
    val tenantId: String,
    val executiveId: String,
    val mandate: ExecutiveMandate,
    val dataScopes: Set<NoteDataScope> = emptySet(),
)
