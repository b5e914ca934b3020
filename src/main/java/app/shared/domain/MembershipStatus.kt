/*
 * Serializable set of three membership states, encoded by constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MembershipStatus { ACTIVE, SUSPENDED, REVOKED }
