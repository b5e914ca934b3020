/*
 * Kinds of correction: correction, clarification, supersession, or retraction.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CorrectionType { CORRECTION, CLARIFICATION, SUPERSESSION, RETRACTION }
