/*
 * Serializable enum of the seven follow-up scenario categories.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class FollowUpScenario { POSITIVE, QUESTION, OBJECTION, REFERRAL, NO_RESPONSE, UNSUBSCRIBE, NEGATIVE }
