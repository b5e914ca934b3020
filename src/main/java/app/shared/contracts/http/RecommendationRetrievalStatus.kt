/*
 * Outcome of retrieving an evidence source: retrieved, not found, denied or failed.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RecommendationRetrievalStatus { RETRIEVED, NOT_FOUND, DENIED, FAILED }
