package app.shared.domain

import kotlinx.serialization.Serializable

/** Consequential action classes an executive may propose from Observe/Shadow evidence. */
@Serializable
enum class ObserveActionClass { NETTSTAY_WRITE, EXTERNAL_COMMUNICATION, FINANCIAL_ACTION, GROWTH_ACTION, BRAND_PUBLICATION, PRODUCTION_CHANGE, AUTHORITY_ESCALATION }
