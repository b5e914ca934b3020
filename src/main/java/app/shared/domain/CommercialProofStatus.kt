package app.shared.domain

import kotlinx.serialization.Serializable

/** Stored gate state; PROVEN and REVOKED are reached only through prove() and revoke(). */
@Serializable
enum class CommercialProofStatus { NOT_STARTED, IN_PROGRESS, PARTIAL, BLOCKED, FAILED, PROVEN, REVOKED }
