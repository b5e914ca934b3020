package app.host.executive

import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyOperatingPolicy
import app.shared.domain.CompanyPriorityFactors
import app.shared.domain.CompanyWorkPriority
import java.util.UUID

class CompanyOperatingSystemService {
    // Companion helpers: opaque id generation, the proven-owner guard, owner routing by question
    // keywords, work priority, and the latest-event selectors for decisions, dependencies and conflicts.
    companion object {
        val REQUIRED_READINESS_CHECKS: Set<String> = CompanyOperatingPolicy.REQUIRED_READINESS_CHECKS

        /**
         * Gives the 32 hex characters of the UUID with its hyphens removed.
         */
        internal fun opaqueId(value: UUID = UUID.randomUUID()): String =
            value.toString().replace("-", "")

        fun requireProvenOwner(executiveId: String) {
            // The match is exact and case-sensitive. Every other id passes without any check.
            if (executiveId == "calder") {
                throw CompanyOperatingDenied(
                    "CALDER_FINANCIAL_REASONING_REMEDIATION: no independently proven material finance authority is currently registered"
                )
            }
        }

        // Routes a question to the owners of the first keyword group it mentions.
        fun consultationOwners(question: String): List<String> {
            val q = question.lowercase()
            return when {
                // The branches are checked top to bottom and the first match wins, so a question
                // naming both cash and security goes only to the finance owners. Matching is by
                // substring on the lowercased text: "marketing" also contains "market", but the
                // brand group is checked first and claims it.
                listOf("finance", "finances", "financial", "cash", "bank", "revolut", "gst", "tax", "runway", "burn", "invoice", "invoices", "azure cost").any(q::contains) ->
                    listOf("calder", "rhys", "axiom")
                listOf("brand", "website", "marketing", "linkedin", "brandsite.example", "growth").any(q::contains) ->
                    listOf("ezra", "aria", "orion")
                listOf("support", "community", "ticket", "feedback", "onboarding").any(q::contains) ->
                    listOf("juno", "aria", "rhys")
                listOf("delivery", "sla", "customer success", "operations").any(q::contains) ->
                    listOf("aria", "juno", "axiom")
                listOf("market", "competitor", "strategy", "intelligence", "positioning").any(q::contains) ->
                    listOf("orion", "rhys", "ezra")
                listOf("acme", "engagement", "sell", "revenue", "commercial", "sales").any(q::contains) ->
                    listOf("rhys", "juno", "orion", "soren", "axiom", "aria", "calder")
                listOf("secure", "security", "risk", "soc 2", "ciso").any(q::contains) ->
                    listOf("soren", "axiom", "calder")
                listOf("technical", "release", "platform", "architecture", "conductor").any(q::contains) ->
                    listOf("axiom", "soren")
                else -> listOf("rhys", "aria", "juno", "orion", "soren", "axiom", "calder", "ezra")
            }
        }

        fun priority(
            objective: CompanyObjective,
            factors: CompanyPriorityFactors?,
            blocked: Boolean
        ): CompanyWorkPriority = CompanyOperatingPolicy.priority(objective, factors, blocked)

        /**
         * groupBy keeps list order, so last() is the latest entry only if events are ordered
         * oldest first. The result holds one entry per decisionId, in order of each id's first
         * appearance. An empty list gives an empty result.
         */
        private fun latestDecisions(events: List<CompanyOperatingEvent>) =
            events.mapNotNull { it.payload as? CompanyOperatingPayload.Decision }
                .groupBy { it.decisionId }
                .values
                .map { it.last() }

        /**
         * Same latest-per-id rule as latestDecisions, keyed by dependencyId.
         */
        private fun latestDependencies(events: List<CompanyOperatingEvent>) =
            events.mapNotNull { it.payload as? CompanyOperatingPayload.Dependency }
                .groupBy { it.dependencyId }
                .values
                .map { it.last() }

        /**
         * Same latest-per-id rule as latestDecisions, keyed by conflictId.
         */
        private fun latestConflicts(events: List<CompanyOperatingEvent>) =
            events.mapNotNull { it.payload as? CompanyOperatingPayload.Conflict }
                .groupBy { it.conflictId }
                .values
                .map { it.last() }
    }
}
