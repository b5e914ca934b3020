/*
 * Record lifecycle states, DRAFT through ARCHIVED, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class MentalThinkingRecordStateDto { DRAFT, ACTIVE, NEEDS_REVIEW, CONFLICTED, RESOLVED, SUPERSEDED, ARCHIVED }
