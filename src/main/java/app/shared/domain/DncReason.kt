/*
 * Why contact is suppressed: unsubscribe, explicit refusal, hard bounce, complaint, legal request,
 * or operator suppression.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DncReason { UNSUBSCRIBE, EXPLICIT_NO_CONTACT, HARD_BOUNCE, COMPLAINT, LEGAL_REQUEST, OPERATOR_SUPPRESSION }
