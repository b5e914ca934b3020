package app.shared.domain

import kotlinx.serialization.Serializable

/** Who issued or acted on an authority record; only OPERATOR and LEGAL_SECURITY_GATE may lift a freeze. */
@Serializable
enum class AuthorityIssuer { OPERATOR, LEGAL_SECURITY_GATE, EXECUTIVE, SYSTEM }
