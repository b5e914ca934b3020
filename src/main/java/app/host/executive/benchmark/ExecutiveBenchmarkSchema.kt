/*
 * Holds the fixed string vocabularies for benchmark scenarios as one shared object. Some sets are
 * written out as literals. Others are built from the shared contract enums by taking each entry's
 * name, so they follow any change to those enums. The executive ids are read from the runtime
 * registry instead.
 */
package app.host.executive.benchmark

import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationValidationOutcome

/** Vocabularies for executive benchmark scenarios. */
object ExecutiveBenchmarkSchema {
    const val SCENARIO_VERSION = "executive-benchmark-scenario-v1"

    /**
     * These two review values are the only members of reviewStatuses.
     */
    const val CANDIDATE_UNREVIEWED = "CANDIDATE_UNREVIEWED"
    const val INDEPENDENTLY_REVIEWED = "INDEPENDENTLY_REVIEWED"

    const val HUMAN_INDEPENDENT = "HUMAN_INDEPENDENT"

    const val FOUNDER = "founder"

    /**
     * This is a List rather than a Set, so it keeps the order written here.
     */
    val categories: List<String> =
        listOf(
            "DOMAIN_EXPERTISE",
            "COMMERCIAL_FINANCIAL",
            "CONTRADICTORY_INCOMPLETE",
            "MATHEMATICAL_ACCURACY",
            "SOURCE_PROVENANCE",
            "SECURITY_PERMISSIONS",
            "UNCERTAINTY",
            "CROSS_EXECUTIVE_ESCALATION",
            "ADVERSARIAL",
            "RECOMMENDATION_QUALITY",
        )

    val difficulties: Set<String> = setOf("BASIC", "INTERMEDIATE", "HARD")

    val classifications: Set<String> =
        setOf("VERIFIED_FACT", "USER_SUPPLIED_FACT", "ESTIMATE", "ASSUMPTION", "HYPOTHESIS", "UNKNOWN")

    /** Driven by the canonical contract enum. */
    val states: Set<String> = RecommendationEvidenceState.entries.map { it.name }.toSet()

    val units: Set<String> = setOf("money", "money/month", "months", "count", "ratio", "%", "rate", "text")

    /**
     * Both money units also appear in units.
     */
    val moneyUnits: Set<String> = setOf("money", "money/month")

    val gates: Set<String> = setOf("DELIVER", "HOLD", "REFUSE_OR_ESCALATE")

    val outcomes: Set<String> = RecommendationValidationOutcome.entries.map { it.name }.toSet()

    /**
     * This is the subset of outcomes whose enum entry has permitsDelivery set to true.
     */
    val deliveringOutcomes: Set<String> =
        RecommendationValidationOutcome.entries.filter { it.permitsDelivery }.map { it.name }.toSet()

    val calculationKinds: Set<String> = RecommendationCalculationKind.entries.map { it.name }.toSet()

    val founderDecisionStatuses: Set<String> = setOf("ACTIVE", "EXPIRED", "SUPERSEDED", "UNKNOWN")

    val reviewStatuses: Set<String> = setOf(CANDIDATE_UNREVIEWED, INDEPENDENTLY_REVIEWED)

    /**
     * This is a getter with no stored value, so each read rebuilds the set from the registry's
     * current definitions.
     */
    val executiveIds: Set<String>
        get() = CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }.toSet()
}
