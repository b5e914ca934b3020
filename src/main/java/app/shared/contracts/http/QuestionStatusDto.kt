/*
 * Question lifecycle states: open, answered, deferred or cancelled.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class QuestionStatusDto { OPEN, ANSWERED, DEFERRED, CANCELLED }
