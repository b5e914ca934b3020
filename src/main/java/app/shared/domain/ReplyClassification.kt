/*
 * Categories for an inbound reply, from positive interest through objections to unsubscribe, plus
 * UNKNOWN.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ReplyClassification { POSITIVE_INTEREST, DESIGN_PARTNER_INTEREST, MEETING_INTENT, QUESTION, REQUEST_MORE_INFORMATION, OBJECTION, REFERRAL, NOT_NOW, NO_INTEREST, NOT_RELEVANT, UNSUBSCRIBE, UNKNOWN }
