/*
 * Serializable verdict on whether and when a contact may lawfully be reached.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class LawfulContactability { CONTACTABLE_NOW, CONTACTABLE_AFTER_CONSENT_REQUEST, NOT_CONTACTABLE }
