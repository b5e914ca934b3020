/*
 * Serializable set of ten knowledge note categories.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class KnowledgeType { FACT, DECISION, PROTOCOL, POLICY, RISK, LESSON, EVALUATION, REPORT, PLAN, REFERENCE }
