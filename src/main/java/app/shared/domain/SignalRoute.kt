package app.shared.domain

import kotlinx.serialization.Serializable

/** Where JUNO routes a cross-executive signal; JUNO never owns it. */
@Serializable
enum class SignalRoute { PRODUCT_SIGNAL_TO_AXIOM, GROWTH_SIGNAL_TO_ARIA, COMMERCIAL_SIGNAL_TO_RHYS, BRAND_SIGNAL_TO_EZRA, INTELLIGENCE_SIGNAL_TO_ORION, FINANCIAL_REQUEST_TO_CALDER, SUPPORT_SIGNAL_OWNED_BY_SUPPORT }
