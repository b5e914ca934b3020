package app.shared.domain

import kotlinx.serialization.Serializable

/** NZ UEMA 2007 s4 consent bases; NONE means no basis is proven. */
@Serializable
enum class NzUemaConsentBasis { EXPRESS, INFERRED, DEEMED, NONE }
