/*
 * Serializable freshness grades; KnowledgeNote defaults to UNKNOWN when none is given.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class FreshnessState { CURRENT, REVIEW_DUE, STALE, INVALIDATED, UNKNOWN }
