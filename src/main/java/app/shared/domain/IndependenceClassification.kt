package app.shared.domain

import kotlinx.serialization.Serializable

/** Whether a prospect is a real independent company, one the operator controls, or synthetic. */
@Serializable
enum class IndependenceClassification { INDEPENDENT_EXTERNAL, OPERATOR_CONTROLLED, SYNTHETIC, UNKNOWN }
