package app.shared.domain

import kotlinx.serialization.Serializable

/** Stored by name; the session repository queries "TERMINATED" literally. */
@Serializable
enum class CognitiveSessionStatus { CREATED, ACTING, AWAITING_APPROVAL, TERMINATED, FAILED }
