package app.shared.domain

import kotlinx.serialization.Serializable

/** Ordering of authority sources; a higher rank may supersede a restriction it names. */
@Serializable
enum class AuthorityPrecedence(val rank: Int) {
    /**
     * Declaration order matches rank order, so ordinal and rank agree here.
     */
    SYSTEM_DEFAULT(0),
    TEMPORARY_RESTRICTION(10),
    ACTIVE_OPERATOR_AUTHORITY(20),
    LEGAL_SECURITY_OVERRIDE(30),
}
