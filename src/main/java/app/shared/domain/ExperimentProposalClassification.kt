/*
 * Serializable enum of four outcomes, from not proposed to approved for design or rejected.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ExperimentProposalClassification { NOT_PROPOSED, PROPOSED, APPROVED_FOR_DESIGN, REJECTED }
