/*
 * Offer statuses, DRAFT, PUBLISHED or RETIRED, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class OfferStatusDto { DRAFT, PUBLISHED, RETIRED }
