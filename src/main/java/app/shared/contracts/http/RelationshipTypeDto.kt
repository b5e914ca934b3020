/*
 * Six relationship kinds, including supports, contradicts and supersedes, encoded by name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RelationshipTypeDto { INFORMS, DERIVED_FROM, SUPPORTS, CONTRADICTS, SUPERSEDES, RELATED }
