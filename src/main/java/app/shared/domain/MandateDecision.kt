package app.shared.domain

import kotlinx.serialization.Serializable

/** Answer to "may this executive do this?" under a customer mandate. */
@Serializable
enum class MandateDecision { PERMITTED, APPROVAL_REQUIRED, PROHIBITED, OUT_OF_SCOPE }
