/*
 * Completeness of a decision assurance section, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class DecisionAssuranceSectionStatus { COMPLETE, PARTIAL, MISSING }
