package app.shared.domain

import kotlinx.serialization.Serializable

/** Availability and authorisation state of an outreach channel; only AVAILABLE_AUTHORISED may send. */
@Serializable
enum class ChannelAuthorisation { AVAILABLE_AUTHORISED, AVAILABLE_NOT_AUTHORISED, UNAVAILABLE }
