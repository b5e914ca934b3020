/*
 * Serializable context selection reasons: mandatory, or retrieved as a relevant record.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ContextSelectionReasonDto { MANDATORY, RETRIEVED_RELEVANT_RECORD }
