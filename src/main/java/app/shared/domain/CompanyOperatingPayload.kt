package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a company ledger event records; validated by [CompanyOperatingPolicy.validatePayload]. */
@Serializable
sealed class CompanyOperatingPayload {

    /** A decision the founder must take (PENDING) or has taken. */
    @Serializable
    @SerialName("DECISION")
    data class Decision(
        val decisionId: String,
        val question: String,
        val whyNeeded: String,
        val ownerExecutive: String,
        val recommendation: String,
        val risk: String,
        val evidenceRefs: List<String> = emptyList(),
        /** The governed action the decision would authorise, if any. */
        val action: String? = null,
        val status: FounderDecisionState = FounderDecisionState.PENDING,
        val outcome: String? = null,
    ) : CompanyOperatingPayload()

    /** Executives disagree; [positions] maps each party to its position. */
    @Serializable
    @SerialName("CONFLICT")
    data class Conflict(
        val conflictId: String,
        val issue: String,
        val positions: Map<String, String>,
        val evidenceRefs: List<String> = emptyList(),
        val boundary: String,
        val arbiter: String,
        val recommendation: String,
        val resolution: String? = null,
    ) : CompanyOperatingPayload()

    /** [fromExecutive] depends on [toExecutive]; cycles are refused. */
    @Serializable
    @SerialName("DEPENDENCY")
    data class Dependency(
        val dependencyId: String,
        val fromExecutive: String,
        val toExecutive: String,
        val dependencyKind: String,
        val reason: String,
        val evidenceRefs: List<String> = emptyList(),
        val satisfied: Boolean = false,
    ) : CompanyOperatingPayload()

    /**
     * Work passed between two different executives; the workspace lists it until its status
     * becomes COMPLETED or REJECTED.
     */
    @Serializable
    @SerialName("HANDOFF")
    data class Handoff(
        val handoffId: String,
        val sourceExecutive: String,
        val targetExecutive: String,
        val reason: String,
        val band: CompanyWorkBand,
        val evidenceRefs: List<String> = emptyList(),
        val status: CompanyHandoffState = CompanyHandoffState.CREATED,
        val outcome: String? = null,
        val sourceEntityId: String? = null,
        val sourceState: String? = null,
    ) : CompanyOperatingPayload()

    /** A reconciled historical record, loaded from the bundled reconciliation resource. */
    @Serializable
    @SerialName("HISTORY")
    data class History(
        val historicalId: String,
        val state: String,
        val reason: String,
        val evidenceRefs: List<String> = emptyList(),
    ) : CompanyOperatingPayload()

    /** Readiness evidence an executive recorded for a source commit; not independent acceptance. */
    @Serializable
    @SerialName("READINESS")
    data class Readiness(
        val executiveId: String,
        val proof: ReadinessProof,
    ) : CompanyOperatingPayload()

    /**
     * Not a payload subtype, so it has no serial name. The workspace reports VERIFIED only if
     * every check value is true, and compares imageDigest only when both it and the deployed image
     * are known.
     */
    @Serializable
    data class ReadinessProof(
        val sourceCommit: String,
        val imageDigest: String? = null,
        val verifiedBy: String,
        val verifiedAt: Instant,
        /** Check name to pass/fail; must cover [CompanyOperatingPolicy.REQUIRED_READINESS_CHECKS]. */
        val checks: Map<String, Boolean>,
        val evidenceRefs: List<String> = emptyList(),
    )

    /** Evidence-backed priority factors for the event's objective. */
    @Serializable
    @SerialName("PRIORITISATION")
    data class Prioritisation(
        val factors: CompanyPriorityFactors,
        val evidenceRefs: List<String> = emptyList(),
    ) : CompanyOperatingPayload()

    /** A daily brief or weekly review; both period ends are inclusive. */
    @Serializable
    @SerialName("REVIEW")
    data class Review(
        val periodStart: Instant,
        val periodEnd: Instant,
        val weekly: Boolean,
        val sections: Map<String, List<String>>,
        val evidenceRefs: List<String> = emptyList(),
    ) : CompanyOperatingPayload()

    /** Activity observed in an executive's own system; only the system may record it. */
    @Serializable
    @SerialName("NATIVE_ACTIVITY")
    data class NativeActivity(
        val executiveId: String,
        val sourceRef: String,
        val status: String,
        val sourceUpdatedAt: Instant,
        val summary: String,
        val nodeRefs: List<String> = emptyList(),
        val approvalRequired: Boolean = false,
        val actorId: String? = null,
        val correlationId: String? = null,
        val operation: String? = null,
        val latencyMs: Long? = null,
        /** True when no earlier event carries the same [sourceRef]. */
        val firstObservation: Boolean = false,
    ) : CompanyOperatingPayload() {
        // Getter with no backing field: it is not serialized. It lets NativeActivity be read under
        // the same evidence name as the other payloads.
        val evidenceRefs: List<String> get() = nodeRefs
    }
}
