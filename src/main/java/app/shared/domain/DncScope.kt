package app.shared.domain

import kotlinx.serialization.Serializable

/** How widely a do-not-contact entry suppresses: one address, its domain, its company, or everyone. */
@Serializable
enum class DncScope { ADDRESS, DOMAIN, COMPANY, GLOBAL }
