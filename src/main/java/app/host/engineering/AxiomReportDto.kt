package app.host.engineering

import kotlinx.serialization.Serializable

/**
 * The one record AXIOM stores and reports: components, dependencies, decisions, quality signals,
 * tech debt, risks, release states, handoffs, runs and evaluation reports all share this shape and
 * are kept as JSON in each table's payload_json. `category` is the record's kind or type and
 * `priority` its band (P0_IMMEDIATE ...) or, for risks, its severity.
 */
@Serializable
data class AxiomReportDto(
    val id: String = "",
    val tenantId: String = "",
    val dataClassification: String = AxiomModes.LIVE,
    val status: String = "",
    val category: String = "",
    val title: String = "",
    val summary: String = "",
    val componentId: String? = null,
    /** The record this one points at: a dependency's target component, a SOREN finding, an ORION brief. */
    val targetRef: String? = null,
    val priority: String = "",
    val fromExecutive: String = "",
    val toExecutive: String = "",
    val toolName: String = "",
    val actorId: String? = null,
    val correlationId: String? = null,
    val durationMs: Long? = null,
    /** Runs: trigger|tool|mode|outcome|approval|evidence|correlation|actor|createdAt. */
    val meta: String = "",
    val fact: String = "",
    val assessment: String = "",
    val risk: String = "",
    val recommendation: String = "",
    /** Scorecard dimension -> PASS, ATTENTION, FAIL or UNKNOWN. */
    val metrics: Map<String, String> = emptyMap(),
    val evidenceRefs: List<String> = emptyList(),
    val createdAt: String = "",
    val updatedAt: String = "",
) {
    /**
     * Getter-only aliases of id with no backing field. They are not serialized, and both read the
     * same value for runs and handoffs.
     */
    val runId: String get() = id
    val handoffId: String get() = id
}
