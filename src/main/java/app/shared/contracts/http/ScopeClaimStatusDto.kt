/*
 * Scope claim states, serialized by constant name, for example ACTIVE or EXPIRED.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ScopeClaimStatusDto { ACTIVE, TRANSFERRING, RELEASED, EXPIRED, CONFLICTED }
