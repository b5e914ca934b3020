package app.shared.domain

import kotlinx.serialization.Serializable

/** A legal/security override that denies commercial authority whatever the operator granted. */
@Serializable
data class AuthorityDenial(
    val reason: String,
    val issuedBy: AuthorityIssuer = AuthorityIssuer.LEGAL_SECURITY_GATE,
    val precedence: AuthorityPrecedence = AuthorityPrecedence.LEGAL_SECURITY_OVERRIDE,
)
