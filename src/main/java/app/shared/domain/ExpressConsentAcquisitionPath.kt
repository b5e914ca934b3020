package app.shared.domain

import kotlinx.serialization.Serializable

/** A lawful way to ask a prospect for express consent; asking is never itself proof of consent. */
@Serializable
enum class ExpressConsentAcquisitionPath { NOT_AVAILABLE, AVAILABLE_PHONE_REQUEST_CONSENT, AVAILABLE_OTHER_LAWFUL_CHANNEL }
