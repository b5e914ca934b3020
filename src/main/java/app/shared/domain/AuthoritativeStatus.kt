package app.shared.domain

import kotlinx.serialization.Serializable

/** Authority of a knowledge note: only AUTHORITATIVE and APPROVED notes count as facts. */
@Serializable
enum class AuthoritativeStatus { PROPOSED, APPROVED, AUTHORITATIVE, SUPERSEDED, RETIRED }
