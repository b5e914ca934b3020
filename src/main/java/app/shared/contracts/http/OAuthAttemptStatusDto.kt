/*
 * OAuth attempt statuses, PENDING through EXPIRED, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class OAuthAttemptStatusDto { PENDING, CONSUMED, CANCELLED, EXPIRED }
