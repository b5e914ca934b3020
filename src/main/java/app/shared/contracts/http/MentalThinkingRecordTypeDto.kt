/*
 * Record types, such as NOTE, DECISION or RISK, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class MentalThinkingRecordTypeDto { NOTE, DECISION, ASSUMPTION, LESSON, RISK, OPEN_QUESTION }
