package app.shared.domain

import kotlinx.serialization.Serializable

/** Identities start DRAFT; only ACTIVE identities may send. */
@Serializable
enum class CommercialIdentityStatus { DRAFT, ACTIVE, SUSPENDED, REVOKED }
