/*
 * Serializable brief record: lists default to empty, approval, recommendation and vault path are
 * optional, while title, confidence summary, scope and publish time are required.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An ORION brief that keeps facts, inferences and contradictions apart. */
@Serializable
data class ExecutiveBrief(
    val briefId: String,
    val type: Type,
    val title: String,
    val audience: List<String> = emptyList(),
    val facts: List<String> = emptyList(),
    val inferences: List<String> = emptyList(),
    val contradictions: List<String> = emptyList(),
    val confidenceSummary: String,
    val recommendationRef: String? = null,
    val scope: Scope,
    val approvedBy: String? = null,
    val evidenceRefs: List<String> = emptyList(),
    val obsidianPath: String? = null,
    val publishedAt: Instant,
) {
    /**
     * Cadence or trigger of the brief: daily, weekly, per topic, or alert.
     */
    @Serializable
    enum class Type { DAILY, WEEKLY, TOPIC, ALERT }

    /**
     * Distribution scope of the brief, kept apart from the free-form audience list.
     */
    @Serializable
    enum class Scope { INTERNAL, EXECUTIVE_TEAM, FOUNDER }
}
