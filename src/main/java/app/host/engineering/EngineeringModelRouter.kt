package app.host.engineering

import app.host.persistence.EngineeringRepository
import app.shared.domain.EngineeringModelCandidate
import app.shared.domain.EngineeringModelClass
import app.shared.domain.EngineeringRiskClass
import app.shared.domain.ProviderAvailability

/**
 * Engineering-typed model selection. Policies bind to model CLASSES, never a vendor.
 * The router picks the cheapest CURRENTLY-ROUTABLE candidate that clears the class's
 * quality floor — "cheapest passing", not "cheapest" — so neither an unavailable
 * candidate nor a cheap one that fails its quality bar can win.
 */
class EngineeringModelRouter(private val repo: EngineeringRepository) {

    data class RoutingDecision(
        val selected: EngineeringModelCandidate,
        val reviewer: EngineeringModelCandidate?,
        val rationale: String,
    )

    /**
     * Which model class the task needs, and whether an independent reviewer class is
     * required. SECURITY_CRITICAL / IRREVERSIBLE_PRODUCTION demand an independent review pass.
     */
    fun requiredClasses(risk: EngineeringRiskClass): Pair<EngineeringModelClass, EngineeringModelClass?> = when (risk) {
        EngineeringRiskClass.LOW -> EngineeringModelClass.ENGINEERING_FAST to null
        EngineeringRiskClass.NORMAL -> EngineeringModelClass.ENGINEERING_STANDARD to null
        EngineeringRiskClass.REPOSITORY_SCALE -> EngineeringModelClass.ENGINEERING_REPOSITORY_SCALE to null
        EngineeringRiskClass.DEEP -> EngineeringModelClass.ENGINEERING_DEEP to null
        /**
         * Security-critical work gets the security review class, while irreversible production
         * work gets the general review class.
         */
        EngineeringRiskClass.SECURITY_CRITICAL -> EngineeringModelClass.ENGINEERING_DEEP to EngineeringModelClass.ENGINEERING_SECURITY_REVIEW
        EngineeringRiskClass.IRREVERSIBLE_PRODUCTION -> EngineeringModelClass.ENGINEERING_DEEP to EngineeringModelClass.ENGINEERING_REVIEW
    }

    /** Cheapest currently-routable candidate in [modelClass] that clears its quality floor. */
    fun cheapestPassing(modelClass: EngineeringModelClass): EngineeringModelCandidate? =
        repo.loadCandidates(modelClass.name)
            .filter { it.meetsQualityFloor }
            .filter { it.availability == ProviderAvailability.AVAILABLE_NOW || it.availability == ProviderAvailability.LOCAL_POSSIBLE }
            .minWithOrNull(compareBy({ it.estimatedCostPerTaskUsd ?: Double.MAX_VALUE }, { it.model }))

    fun route(risk: EngineeringRiskClass): RoutingDecision {
        val (required, reviewerClass) = requiredClasses(risk)
        val selected = cheapestPassing(required)
            ?: throw NoPassingModelException("no available candidate meets the quality floor for $required")
        // Only risks with a reviewer class look one up; a missing reviewer fails the whole route
        // rather than proceeding unreviewed.
        val reviewer = reviewerClass?.let {
            cheapestPassing(it) ?: throw NoPassingModelException("risk $risk requires an independent reviewer of class $it; none available")
        }
        // Two distinct classes could still return the same candidate, so identity is checked by
        // candidate id; this throws IllegalArgumentException, not NoPassingModelException.
        require(reviewer == null || reviewer.candidateId != selected.candidateId) { "the reviewer model must be independent of the implementer" }
        val rationale = "risk=$risk required=$required cheapest-passing=${selected.model} (${selected.provider})" +
            (reviewer?.let { "; independent reviewer=${it.model} (${it.provider})" } ?: "")
        return RoutingDecision(selected, reviewer, rationale)
    }
}
