/*
 * Offer types, FREE, SUBSCRIPTION or USAGE_BASED, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class OfferTypeDto { FREE, SUBSCRIPTION, USAGE_BASED }
