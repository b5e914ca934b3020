package app.shared.domain

import kotlinx.serialization.Serializable

/** Stored by name in authority tables; renaming a constant breaks stored rows. */
@Serializable
enum class AuthorityStatus { ACTIVE, SUPERSEDED, REVOKED, EXPIRED }
