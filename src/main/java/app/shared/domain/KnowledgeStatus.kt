/*
 * Serializable lifecycle of a knowledge note; KnowledgeNote defaults to ACTIVE.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class KnowledgeStatus { DRAFT, ACTIVE, UNDER_REVIEW, SUPERSEDED, RETIRED }
