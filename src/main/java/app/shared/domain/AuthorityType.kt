/*
 * Serializable enum of two authority kinds: prospect contact and customer-data processing.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AuthorityType { COMMERCIAL_PROSPECT_CONTACT, CUSTOMER_DATA_PROCESSING }
