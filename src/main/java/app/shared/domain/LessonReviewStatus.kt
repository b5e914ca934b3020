/*
 * Serializable set of four lesson review states, each encoded by its constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class LessonReviewStatus { PENDING_REVIEW, ACCEPTED, REJECTED, SUPERSEDED }
