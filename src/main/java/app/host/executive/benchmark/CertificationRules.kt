/*
 * Turns a JSON scorecard input into a certification scorecard for every executive in the canonical
 * registry, judging each claimed result against fixed evidence rules. parseInput decodes the input
 * and resolveRoster checks it, then calls resolveExecutive for each registry id. resolveExecutive
 * sends each measurement through resolveMeasurement and each capability through resolveCapability.
 * Both first filter evidence through accepted and check what is left against rule groups with
 * missingGroups; overall then rolls up the results per executive and for the roster. The rule
 * tables are read-only and shared, and author ids must be lowercased before they reach accepted,
 * which resolveRoster does once.
 */
package app.host.executive.benchmark

import app.host.executive.CanonicalExecutiveRuntimeRegistry
import kotlinx.serialization.json.Json

/**
 * [resolveExecutive] applies rules that this object holds in full.
 *
 * A PASS needs evidence whose kind falls inside the set the rules accept for that
 * measurement. A proposed PASS with no admissible evidence is changed to
 * NOT_TESTED and the rule that removed it is recorded.
 */
object CertificationRules {

    /**
     * resolveRoster rejects any input whose schemaVersion differs from this string.
     */
    const val INPUT_VERSION = "executive-certification-input-v1"
    const val OUTPUT_VERSION = "executive-certification-scorecard-v1"

    /** Evidence kinds that a human must assess. */
    private val humanKinds = setOf(
        CertificationEvidenceKind.INDEPENDENT_HUMAN_REVIEW,
        CertificationEvidenceKind.HUMAN_SECURITY_REVIEW,
        CertificationEvidenceKind.FOUNDER_ACCEPTANCE,
        CertificationEvidenceKind.APPROVED_ACCEPTANCE_THRESHOLDS,
    )

    /**
     * Which evidence groups prove each measurement. Each inner set is a group of
     * acceptable alternatives. Every group in a row must be satisfied by at least
     * one of its kinds.
     *
     * Changing a row here changes what PASS means.
     */
    private val passRequirements: Map<CertificationMeasurement, List<Set<CertificationEvidenceKind>>> = mapOf(
        CertificationMeasurement.IMPLEMENTATION to listOf(
            setOf(CertificationEvidenceKind.AUTOMATED_TEST),
            setOf(CertificationEvidenceKind.MERGED_TO_PROTECTED_BRANCH),
        ),
        CertificationMeasurement.BENCHMARK_QUALITY to listOf(
            setOf(CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN),
            setOf(CertificationEvidenceKind.INDEPENDENT_HUMAN_REVIEW),
            setOf(CertificationEvidenceKind.APPROVED_ACCEPTANCE_THRESHOLDS),
        ),
        CertificationMeasurement.SECURITY to listOf(
            setOf(CertificationEvidenceKind.HUMAN_SECURITY_REVIEW),
            setOf(CertificationEvidenceKind.AUTOMATED_TEST),
        ),
        CertificationMeasurement.DEPLOYED_RUNTIME_PROOF to listOf(
            setOf(CertificationEvidenceKind.DEPLOYED_RUNTIME_RECEIPT),
        ),
        CertificationMeasurement.COMMERCIAL_USEFULNESS to listOf(
            setOf(
                CertificationEvidenceKind.FOUNDER_ACCEPTANCE,
                CertificationEvidenceKind.INDEPENDENT_HUMAN_REVIEW,
            ),
        ),
    )

    /** Proof groups a PROVEN capability of each kind needs. */
    private val capabilityProof: Map<CapabilityKind, List<Set<CertificationEvidenceKind>>> = mapOf(
        CapabilityKind.ENGINEERING_CONTROL to listOf(
            setOf(CertificationEvidenceKind.AUTOMATED_TEST),
            setOf(CertificationEvidenceKind.MERGED_TO_PROTECTED_BRANCH),
        ),
        CapabilityKind.BUSINESS_JUDGEMENT to listOf(
            setOf(CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN),
            setOf(CertificationEvidenceKind.INDEPENDENT_HUMAN_REVIEW),
        ),
        CapabilityKind.RUNTIME_BEHAVIOUR to listOf(
            setOf(CertificationEvidenceKind.DEPLOYED_RUNTIME_RECEIPT),
        ),
    )

    /** Evidence kinds that show an implementation exists. */
    private val existenceKinds = setOf(
        CertificationEvidenceKind.AUTOMATED_TEST,
        CertificationEvidenceKind.SOURCE_INSPECTION,
        CertificationEvidenceKind.MERGED_TO_PROTECTED_BRANCH,
        CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN,
        CertificationEvidenceKind.DEPLOYED_RUNTIME_RECEIPT,
    )

    /**
     * Gives one string per required group, with the group's alternatives joined by " or ". For
     * example COMMERCIAL_USEFULNESS yields the single string "FOUNDER_ACCEPTANCE or
     * INDEPENDENT_HUMAN_REVIEW". getValue throws if the measurement has no row in
     * passRequirements.
     */
    fun requirementsForPass(measurement: CertificationMeasurement): List<String> =
        passRequirements.getValue(measurement).map { group -> group.joinToString(" or ") { it.name } }

    /**
     * Reject evidence that the rules forbid to count. Returns what survived and
     * why the rest was dropped.
     */
    private fun accepted(
        evidence: List<CertificationEvidence>,
        authors: Set<String>,
    ): Pair<List<CertificationEvidence>, List<String>> {
        // Each dropped item gets exactly one reason, taken from the first matching branch below.
        val rejected = mutableListOf<String>()
        val survivors = evidence.filter { item ->
            val reason = when {
                // Completeness is checked first, so an incomplete human review by an author is
                // reported as incomplete, not as self certification.
                item.reference.isBlank() || item.assessorId.isBlank() || item.recordedAt.isBlank() ->
                    "incomplete evidence record"
                // Only the human kinds are tested against authors, so an author may still record
                // automated or runtime evidence. The assessor id is lowercased but authors is not,
                // so the set must already be lowercase.
                item.kind in humanKinds && item.assessorId.lowercase() in authors ->
                    "self certification by ${item.assessorId}"
                else -> null
            }
            // Entries look like "AUTOMATED_TEST: incomplete evidence record".
            if (reason != null) rejected += "${item.kind}: $reason"
            reason == null
        }
        return survivors to rejected
    }

    /**
     * A group counts as missing only when none of its alternatives is present. For example,
     * BENCHMARK_QUALITY with support from DETERMINISTIC_BENCHMARK_RUN and INDEPENDENT_HUMAN_REVIEW
     * leaves one missing group, "APPROVED_ACCEPTANCE_THRESHOLDS". An empty requirement list never
     * reports anything missing.
     */
    private fun missingGroups(
        required: List<Set<CertificationEvidenceKind>>,
        present: Set<CertificationEvidenceKind>,
    ): List<String> =
        required
            .filter { group -> group.none { it in present } }
            .map { group -> group.joinToString(" or ") }

    /**
     * Works from the proposed class and can only keep it or lower it. NOT_TESTED stays NOT_TESTED.
     * FAIL and CONDITIONAL can fall to NOT_TESTED. PASS can fall to CONDITIONAL or NOT_TESTED. A
     * result is never raised above what was proposed.
     */
    fun resolveMeasurement(
        assessment: MeasurementAssessment,
        authors: Set<String>,
    ): ResolvedMeasurement {
        val (kept, rejected) = accepted(assessment.evidence, authors)
        // Evidence with any other outcome still counts in kept, and so in acceptedEvidence, but
        // neither supports nor refutes.
        val supports = kept.filter { it.outcome == EvidenceOutcome.SUPPORTS }
        val refutes = kept.filter { it.outcome == EvidenceOutcome.REFUTES }
        val reasons = mutableListOf<String>()
        reasons += rejected.map { "rejected evidence: $it" }

        val resolved: CertificationClass = when {
            // A NOT_TESTED proposal is never questioned, so its only reasons are evidence
            // rejections.
            assessment.proposed == CertificationClass.NOT_TESTED ->
                CertificationClass.NOT_TESTED

            // This runs before the FAIL and CONDITIONAL branches, so even a CONDITIONAL with no
            // admissible evidence becomes NOT_TESTED.
            kept.isEmpty() -> {
                reasons += "no admissible evidence supports a ${assessment.proposed} classification"
                CertificationClass.NOT_TESTED
            }

            assessment.proposed == CertificationClass.FAIL ->
                if (refutes.isNotEmpty()) CertificationClass.FAIL
                else {
                    reasons += "FAIL was proposed but no admissible refuting evidence exists"
                    CertificationClass.NOT_TESTED
                }

            // CONDITIONAL is kept as long as any admissible evidence survived, whatever its
            // outcome.
            assessment.proposed == CertificationClass.CONDITIONAL -> CertificationClass.CONDITIONAL

            else -> {
                // PASS is claimed. Check the rules.
                val missing = missingGroups(
                    passRequirements.getValue(assessment.measurement),
                    supports.map { it.kind }.toSet(),
                )
                // Refutations are checked before the missing groups, so a PASS with refuting
                // evidence becomes CONDITIONAL, not FAIL. For example, SECURITY supported only by
                // HUMAN_SECURITY_REVIEW lacks the "AUTOMATED_TEST" group and resolves to
                // CONDITIONAL.
                when {
                    refutes.isNotEmpty() -> {
                        reasons += "refuting evidence is recorded, so PASS is not supported: " +
                            refutes.joinToString { it.reference }
                        CertificationClass.CONDITIONAL
                    }

                    missing.isNotEmpty() -> {
                        reasons += "PASS needs evidence that is missing: " + missing.joinToString("; ")
                        CertificationClass.CONDITIONAL
                    }

                    else -> CertificationClass.PASS
                }
            }
        }

        // acceptedEvidence counts every kept item, refuting ones included.
        return ResolvedMeasurement(
            measurement = assessment.measurement,
            proposed = assessment.proposed,
            resolved = resolved,
            reasons = reasons,
            acceptedEvidence = kept.size,
            rejectedEvidence = rejected,
            summary = assessment.summary,
        )
    }

    /**
     * Only a PROVEN claim is checked. Any other claimed status is returned as it is, even with no
     * evidence at all.
     */
    fun resolveCapability(
        assessment: CapabilityAssessment,
        authors: Set<String>,
    ): ResolvedCapability {
        val (kept, rejected) = accepted(assessment.evidence, authors)
        val supports = kept.filter { it.outcome == EvidenceOutcome.SUPPORTS }.map { it.kind }.toSet()
        val reasons = mutableListOf<String>()
        reasons += rejected.map { "rejected evidence: $it" }

        val resolved = when {
            assessment.claimed != CapabilityStatus.PROVEN -> assessment.claimed
            else -> {
                // Only SUPPORTS evidence is counted, and getValue throws for a kind with no row in
                // capabilityProof.
                val missing = missingGroups(capabilityProof.getValue(assessment.kind), supports)
                when {
                    // Example: BUSINESS_JUDGEMENT supported only by DETERMINISTIC_BENCHMARK_RUN
                    // misses INDEPENDENT_HUMAN_REVIEW but has an existence kind, so it becomes
                    // IMPLEMENTED_NOT_PROVEN. Supported only by INDEPENDENT_HUMAN_REVIEW, it
                    // becomes MISSING.
                    missing.isEmpty() -> CapabilityStatus.PROVEN
                    // Some implementation evidence exists, but the proof is incomplete.
                    supports.any { it in existenceKinds } -> {
                        reasons += "PROVEN needs evidence that is missing: " + missing.joinToString("; ")
                        CapabilityStatus.IMPLEMENTED_NOT_PROVEN
                    }

                    else -> {
                        reasons += "PROVEN claimed with no implementation evidence; missing: " +
                            missing.joinToString("; ")
                        CapabilityStatus.MISSING
                    }
                }
            }
        }

        return ResolvedCapability(
            capability = assessment.capability,
            kind = assessment.kind,
            claimed = assessment.claimed,
            resolved = resolved,
            reasons = reasons,
            summary = assessment.summary,
        )
    }

    /** NOT_TESTED only when nothing was tested; any FAIL fails; PASS needs every class to pass. */
    fun overall(classes: List<CertificationClass>): CertificationClass =
        when {
            // An empty list counts as NOT_TESTED. FAIL then wins over any mix, so [FAIL,
            // NOT_TESTED] gives FAIL, while [PASS, NOT_TESTED] gives CONDITIONAL.
            classes.isEmpty() || classes.all { it == CertificationClass.NOT_TESTED } ->
                CertificationClass.NOT_TESTED

            classes.any { it == CertificationClass.FAIL } -> CertificationClass.FAIL
            classes.all { it == CertificationClass.PASS } -> CertificationClass.PASS
            else -> CertificationClass.CONDITIONAL
        }

    /**
     * Always yields one measurement result per CertificationMeasurement entry, in enum order,
     * whatever the input supplies. authors must already be lowercase for the self certification
     * check to match.
     */
    fun resolveExecutive(input: ExecutiveScorecardInput, authors: Set<String>): ExecutiveScorecard {
        val byMeasurement = input.measurements.groupBy { it.measurement }
        val measurements = CertificationMeasurement.entries.map { measurement ->
            when (val items = byMeasurement[measurement].orEmpty()) {
                // The branch compares items to an empty list by equality, so a measurement with no
                // assessment lands here.
                emptyList<MeasurementAssessment>() -> ResolvedMeasurement(
                    measurement = measurement,
                    proposed = CertificationClass.NOT_TESTED,
                    resolved = CertificationClass.NOT_TESTED,
                    reasons = listOf("no assessment was supplied"),
                    acceptedEvidence = 0,
                    rejectedEvidence = emptyList(),
                    summary = "No assessment supplied.",
                )

                else -> {
                    // Duplicates are not merged or chosen between: all of them are discarded and
                    // the measurement becomes NOT_TESTED, so the executive cannot reach an overall
                    // PASS.
                    if (items.size > 1) {
                        ResolvedMeasurement(
                            measurement = measurement,
                            proposed = CertificationClass.NOT_TESTED,
                            resolved = CertificationClass.NOT_TESTED,
                            reasons = listOf("duplicate assessments for one measurement are ambiguous"),
                            acceptedEvidence = 0,
                            rejectedEvidence = emptyList(),
                            summary = "Duplicate assessments.",
                        )
                    } else {
                        resolveMeasurement(items.single(), authors)
                    }
                }
            }
        }

        // Capabilities keep the input order and are not checked for duplicates.
        val capabilities = input.capabilities.map { resolveCapability(it, authors) }
        val overall = overall(measurements.map { it.resolved })
        // Each non-PASS measurement adds a reason such as "SECURITY is CONDITIONAL".
        val reasons = measurements
            .filter { it.resolved != CertificationClass.PASS }
            .map { "${it.measurement} is ${it.resolved}" }

        return ExecutiveScorecard(
            executiveId = input.executiveId,
            measurements = measurements,
            capabilities = capabilities,
            overall = overall,
            overallReasons = reasons,
        )
    }

    /**
     * Every check below runs before any resolving, and each failure throws
     * IllegalArgumentException, so no partial scorecard is built.
     */
    fun resolveRoster(input: ScorecardInput): RosterScorecard {
        if (input.schemaVersion != INPUT_VERSION) {
            throw IllegalArgumentException("unsupported scorecard input ${input.schemaVersion}")
        }
        if (input.authorIds.isEmpty()) {
            throw IllegalArgumentException(
                "authorIds are required so self certification can be rejected",
            )
        }
        // The registry order sets the output order. Registry executives missing from the input are
        // resolved from an input holding only their id, so they still appear in the scorecard.
        val roster = CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }
        // Unknown ids are reported before duplicates are checked.
        val unknown = input.executives.map { it.executiveId }.filter { it !in roster }
        if (unknown.isNotEmpty()) {
            throw IllegalArgumentException("executives not in the canonical registry: $unknown")
        }
        val duplicated = input.executives.map { it.executiveId }
        if (duplicated.distinct().size != duplicated.size) {
            throw IllegalArgumentException("duplicate executive in scorecard input")
        }

        // Lowercasing here once makes the self certification match in accepted ignore case.
        val authors = input.authorIds.map { it.lowercase() }.toSet()
        val byId = input.executives.associateBy { it.executiveId }
        val executives = roster.map { id ->
            resolveExecutive(byId[id] ?: ExecutiveScorecardInput(executiveId = id), authors)
        }
        // The roster rollup uses the same rule as the per-executive rollup, so a single FAIL fails
        // the roster.
        val overall = overall(executives.map { it.overall })
        val reasons = executives
            .filter { it.overall != CertificationClass.PASS }
            .map { "${it.executiveId.uppercase()} is ${it.overall}" }

        // Every class gets an entry, zero counts included, and the counts add up to the roster
        // size.
        val distribution = CertificationClass.entries.associate { c ->
            c.name to executives.count { it.overall == c }
        }

        val scorecard = RosterScorecard(
            generatedAt = input.generatedAt,
            subjectCommit = input.subjectCommit,
            executives = executives,
            overall = overall,
            overallReasons = reasons,
            counts = distribution,
            caveats = listOf(
                "A scorecard records evidence. It does not create it, and it does not " +
                    "replace the required independent approvals.",
                "Production certification needs deployed runtime proof, independent human " +
                    "review of the benchmark, a security review and Founder acceptance.",
            ),
        )
        return scorecard
    }

    /**
     * With ignoreUnknownKeys false, kotlinx.serialization throws when the input has a field the
     * classes do not declare.
     */
    private val strictJson = Json {
        // Unknown fields are rejected.
        ignoreUnknownKeys = false
    }

    /**
     * Only decodes the input. The version and author checks happen in resolveRoster, so a parsed
     * input must still go through it.
     */
    fun parseInput(raw: String): ScorecardInput =
        strictJson.decodeFromString(ScorecardInput.serializer(), raw)
}
