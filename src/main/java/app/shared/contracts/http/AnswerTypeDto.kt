/*
 * Answer kinds for agent questions; AgentQuestionResponse defaults to FREE_TEXT.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class AnswerTypeDto { FREE_TEXT, SINGLE_CHOICE, MULTI_CHOICE }
