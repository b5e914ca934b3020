/*
 * Serializable enum of the eight areas intelligence records cover.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class IntelligenceType { MARKET, COMPETITOR, CUSTOMER, PRICING, TECHNOLOGY, REGULATORY, PARTNER, INTERNAL }
