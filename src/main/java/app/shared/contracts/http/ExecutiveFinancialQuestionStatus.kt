/*
 * States whether a question matched a supported template or needs clarification.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveFinancialQuestionStatus { SUPPORTED_TEMPLATE, CLARIFICATION_REQUIRED }
