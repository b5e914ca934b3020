/*
 * Whether a prospect qualifies: not at all, fully, or with constraints.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class QualificationStatus { NOT_QUALIFIED, QUALIFIED, QUALIFIED_WITH_CONSTRAINTS }
