/*
 * Lists freshness states; each serializes by its constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class FreshnessStateDto { CURRENT, REVIEW_DUE, STALE, INVALIDATED, UNKNOWN }
