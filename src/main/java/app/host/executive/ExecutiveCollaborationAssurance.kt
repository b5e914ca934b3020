/*
 * Builds a tamper-evident assurance record for one lead executive and its specialist contributors
 * without reconciling their views. build first collects integrity issues: duplicates, unknown ids,
 * receipt scope, hash format and whether a contributor saw another output. It then derives each
 * participant's position from its validation receipt and asks compareContributors for conflicts
 * among delivered specialists: withheld coverage, fact values, evidence versions, calculations,
 * stances and confidence. Lead-specific checks, the dissent register and a consensus-wording
 * heuristic follow, and consensus is declared only when every gate passes. The finished record is
 * serialised and hashed, while disagreementByExecutive regroups any conflict list per executive.
 */
package app.host.executive

import app.shared.contracts.http.CollaborationConflictDto
import app.shared.contracts.http.CollaborationConflictKind
import app.shared.contracts.http.CollaborationPositionDto
import app.shared.contracts.http.CollaborationStance
import app.shared.contracts.http.DissentRegisterState
import app.shared.contracts.http.ExecutiveCollaborationAssuranceDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationActionKind
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.domain.CanonicalExecutiveCatalogue

import java.math.BigDecimal

import kotlinx.serialization.json.Json

/**
 * Compares what specialists validated and reports agreement or disagreement.
 *
 * It never forces convergence: conflicting specialist outputs remain visible
 * conflicts, and this service only summarises.
 */
object ExecutiveCollaborationAssurance {

    /**
     * encodeDefaults makes fields holding default values part of the serialised text, so the
     * content hash covers every field of the record, not only the ones set explicitly.
     */
    private val json = Json { encodeDefaults = true }
    /**
     * The two checks that use this threshold compare it differently. build flags the lead only
     * when the gap is strictly greater than 30, while confidenceSpread flags specialists when the
     * gap is 30 or more. So a lead at 90 over a specialist at 60 passes, but specialists at 90 and
     * 60 are flagged.
     */
    private const val CONFIDENCE_SPREAD_POINTS: Int = 30
    /**
     * Character cap handed to clean for the single joined line per executive in
     * disagreementByExecutive, longer than the 300–500 caps used for individual conflict details.
     */
    private const val MAX_DISAGREEMENT = 900

    /** Classifications an executive relies on as agreed input. */
    private val FACTUAL = setOf(
        RecommendationClaimClassification.VERIFIED_FACT,
        RecommendationClaimClassification.USER_SUPPLIED_FACT,
    )

    /** Calculation kinds whose results are directly comparable. */
    private val COMPARABLE_CALCULATIONS = setOf(
        RecommendationCalculationKind.RUNWAY_MONTHS,
        RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS,
        RecommendationCalculationKind.NET_MONTHLY_BURN,
        RecommendationCalculationKind.GROSS_MARGIN_PERCENT,
    )

    /** Wording that asserts agreement; a phrase-level heuristic. */
    private val CONSENSUS_WORDING = Regex(
        "\\b(consensus|unanimous(ly)?|all (the )?(specialists|executives|advisers|advisors) agree(d)?" +
            "|everyone agrees|the team agrees|agreed by all)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * matches requires the whole string to fit, so a source hash must be exactly 64 lowercase hex
     * characters; uppercase hex or a 0x prefix is reported as SOURCE_HASH_INVALID.
     */
    private val SHA256 = Regex("[a-f0-9]{64}")

    /**
     * Keeps the citing executive attached to each evidence item, so later grouping by subject,
     * value or id can still report who relied on which value.
     */
    private data class Cited(val executiveId: String, val evidence: RecommendationEvidenceDto)

    /**
     * Derives the conflicts among the specialist contributors.
     *
     * Withheld specialists are reported as known gaps; delivered ones are compared
     * on facts, evidence versions, calculations, stances and confidence. The result
     * is sorted deterministically, so the same contributors always yield the same
     * conflicts.
     */
    fun compareContributors(
        tenantId: String,
        companyId: String,
        contributors: List<CollaborationParticipant>,
    ): List<CollaborationConflictDto> {
        // Sorting by executiveId before computing positions keeps the withheld-specialist
        // conflicts and the stance listings in a stable order whatever order the caller passed.
        // Each position is computed once and reused for both the delivered filter and the
        // comparisons.
        val positions = contributors
            .sortedBy { it.executiveId }
            .map { participant -> participant to position(participant, tenantId, companyId) }
        // Only delivered positions take part in the comparisons below; an undelivered contributor
        // shows up only as a WITHHELD_SPECIALIST gap, never as a dissenting value or stance.
        val validated = positions.filter { (_, position) -> position.delivered }
        val validatedParticipants = validated.map { (participant, _) -> participant }

        // Accumulates conflicts from every check in turn; the final sort, not insertion order,
        // decides the returned order.
        val conflicts = mutableListOf<CollaborationConflictDto>()

        // A withheld specialist is a known gap, not a silent one.
        positions.filterNot { (_, position) -> position.delivered }.forEach { (participant, position) ->
            conflicts += CollaborationConflictDto(
                kind = CollaborationConflictKind.WITHHELD_SPECIALIST,
                subject = "specialist coverage",
                executiveIds = listOf(participant.executiveId),
                detail = clean(
                    "${participant.executiveId} advice was withheld " +
                        "(${position.validationOutcome ?: "no validation"}); its view is not " +
                        "available to this team result.",
                    300,
                ),
                requiresFounderDecision = true,
                blocksConsensus = true,
            )
        }

        // The fact, version and calculation checks read the delivered participants' raw receipts,
        // because they need evidence and calculation detail that the summarised positions do not
        // carry.
        conflicts += factConflicts(validatedParticipants, tenantId, companyId)
        conflicts += versionConflicts(validatedParticipants, tenantId, companyId)
        conflicts += calculationConflicts(validatedParticipants)
        // Stance and confidence checks need only the summarised positions, so they get the
        // delivered positions rather than the participants.
        conflicts += stanceConflicts(validated.map { (_, position) -> position })
        conflicts += confidenceSpread(validated.map { (_, position) -> position })

        // Deterministic ordering so the same set of contributors yields the same record.
        return conflicts.sortedWith(
            compareBy({ it.kind.ordinal }, { it.subject }, { it.executiveIds.joinToString() }),
        )
    }

    /**
     * Renders, for each executive named in any conflict, all of its conflicts
     * joined into one line, derived from the same conflicts comparison reports.
     */
    fun disagreementByExecutive(
        conflicts: List<CollaborationConflictDto>,
    ): Map<String, String> = conflicts
        .flatMap { conflict -> conflict.executiveIds.map { it to conflict } }
        .groupBy({ it.first }, { it.second })
        .mapValues { (_, mine) ->
            clean(
                mine.joinToString(" | ") { "${it.kind.name} on ${it.subject}: ${it.detail}" },
                MAX_DISAGREEMENT,
            )
        }

    /**
     * Runs in a fixed order: structural and receipt integrity, positions, contributor conflicts,
     * lead-versus-specialist checks, the consensus decision, then the wording check, escalation
     * reasons and hashing. Consensus must be decided after every integrity issue and blocking
     * conflict is recorded, because it reads both lists.
     */
    fun build(input: ExecutiveCollaborationInput): ExecutiveCollaborationAssuranceDto {
        val integrity = mutableListOf<String>()
        // Ids outside CanonicalExecutiveCatalogue.roster are reported as UNKNOWN_EXECUTIVE, both
        // for contributors and for the lead slot.
        val canonical = CanonicalExecutiveCatalogue.roster.map { it.id }.toSet()

        // Structure ------------------------------------------------------------

        val contributorIds = input.contributors.map { it.executiveId }
        // A repeat is detected by size alone: contributors named cfo, cfo and cto give a list of 3
        // but a set of 2. The issue does not say which id repeated.
        if (contributorIds.size != contributorIds.toSet().size) integrity += "DUPLICATE_CONTRIBUTOR"
        // The lead is also checked against the contributor ids, so an executive cannot act as its
        // own specialist input.
        if (input.leadExecutiveId in contributorIds) integrity += "LEAD_ALSO_CONTRIBUTOR"

        // Unknown ids are de-duplicated and sorted before being added, so the integrity list stays
        // the same regardless of input order. Each id is capped at 60 characters.
        contributorIds.plus(input.leadExecutiveId)
            .filterNot { it in canonical }
            .distinct()
            .sorted()
            .forEach { integrity += "UNKNOWN_EXECUTIVE:${clean(it, 60)}" }

        // The lead slot and the lead participant must name the same executive.
        input.lead?.let { lead ->
            if (lead.executiveId != input.leadExecutiveId) integrity += "LEAD_PARTICIPANT_MISMATCH"
        }

        // Receipts under scope and pinned to the supplied work product --------

        (input.contributors + listOfNotNull(input.lead)).forEach { participant ->
            integrity += scopeIssues(participant, input.tenantId, input.companyId)
            // The hash format is checked for the lead as well as every contributor, in addition to
            // the receipt checks from scopeIssues.
            if (!SHA256.matches(participant.sourceOutputSha256)) {
                integrity += "SOURCE_HASH_INVALID:${clean(participant.executiveId, 60)}"
            }
        }

        // Anti-anchoring: a contributor must never have been shown another output
        // before contributing.
        input.contributors
            .filter { it.supplementalContextSha256 != null }
            .map { it.executiveId }
            .sorted()
            .forEach { integrity += "CONTRIBUTOR_SAW_OTHER_OUTPUT:${clean(it, 60)}" }

        // Positions -------------------------------------------------------------

        val contributorPositions = input.contributors
            .sortedBy { it.executiveId }
            .map { participant -> position(participant, input.tenantId, input.companyId) }

        // leadPosition is null only when no lead participant was supplied at all. An undelivered
        // lead still gets a position, with stance WITHHELD and delivered false.
        val leadPosition = input.lead?.let { participant ->
            position(participant, input.tenantId, input.companyId)
        }

        // The lead's receipt counts only when the lead's own position was delivered.
        val leadReceipt = input.lead?.takeIf { leadPosition?.delivered == true }?.receipt

        // Conflicts -------------------------------------------------------------

        val conflicts = compareContributors(
            tenantId = input.tenantId,
            companyId = input.companyId,
            contributors = input.contributors,
        ).toMutableList()

        // With no delivered lead receipt the register is NOT_APPLICABLE_LEAD_WITHHELD rather than
        // LOST, so no integrity issue is added. Consensus still fails in that case because
        // leadReceipt is null.
        val dissentRegister = dissentRegister(input.contributors, leadReceipt)
        if (dissentRegister == DissentRegisterState.LOST) integrity += "DISSENT_NOT_PRESERVED"

        // False consensus: the Lead must not quietly overrule a more cautious
        // specialist.
        val cautiousSpecialist = contributorPositions
            .filter { it.delivered }
            .mapNotNull { specialist -> caution(specialist.stance)?.let { specialist to it } }
            .maxByOrNull { (_, level) -> level }

        // caution is null for NO_ACTION_PROPOSED and WITHHELD, so a lead that proposed no action,
        // or was not delivered, skips the lead-versus-specialist comparison.
        val leadCaution = leadPosition
            ?.takeIf { it.delivered }
            ?.stance
            ?.let { caution(it) }

        // Example: the lead's most cautious action is HOLD_FOR_EVIDENCE (2) and a specialist
        // proposes ESCALATE (3), so 2 < 3 raises a blocking conflict. Equal levels raise nothing.
        // On a tie among specialists, maxByOrNull keeps the first one in executiveId order.
        if (leadPosition != null && leadCaution != null && cautiousSpecialist != null &&
            leadCaution < cautiousSpecialist.second
        ) {
            // The pair of ids is sorted, so the conflict's sort key does not depend on whether the
            // lead's id comes alphabetically before the specialist's.
            conflicts += CollaborationConflictDto(
                kind = CollaborationConflictKind.LEAD_LESS_CAUTIOUS_THAN_SPECIALIST,
                subject = "lead posture",
                executiveIds = listOf(leadPosition.executiveId, cautiousSpecialist.first.executiveId).sorted(),
                detail = clean(
                    "The lead proposes ${leadPosition.stance.name} but " +
                        "${cautiousSpecialist.first.executiveId} proposes " +
                        "${cautiousSpecialist.first.stance.name}. The lead must not quietly " +
                        "override a more cautious specialist.",
                    300,
                ),
                requiresFounderDecision = true,
                blocksConsensus = true,
            )
        }

        // Lead confidence far above the lowest specialist is a soft warning only.
        val contributorConfidences = contributorPositions.filter { it.delivered }.mapNotNull { it.confidence }
        // Lead confidence counts only when the lead's position was delivered, matching how
        // contributor confidences are filtered above.
        val leadConfidence = leadPosition?.takeIf { it.delivered }?.confidence
        if (leadConfidence != null && contributorConfidences.isNotEmpty()) {
            // Measured against the least confident delivered specialist. Example: lead 85,
            // specialists 70 and 50 gives 85 − 50 = 35 > 30, so a non-blocking CONFIDENCE_SPREAD
            // is added under the lead's id.
            val spread = leadConfidence - contributorConfidences.min()
            if (spread > CONFIDENCE_SPREAD_POINTS) {
                conflicts += CollaborationConflictDto(
                    kind = CollaborationConflictKind.CONFIDENCE_SPREAD,
                    subject = "lead confidence",
                    executiveIds = listOf(input.leadExecutiveId),
                    detail = clean(
                        "The lead states confidence $leadConfidence, more than " +
                            "$CONFIDENCE_SPREAD_POINTS points above the lowest specialist " +
                            "(${contributorConfidences.min()}). Model-stated confidence is not " +
                            "calibrated.",
                        300,
                    ),
                    requiresFounderDecision = false,
                    blocksConsensus = false,
                )
            }
        }

        // Consensus decision ----------------------------------------------------

        val allContributorsDelivered = contributorPositions.isNotEmpty() &&
            contributorPositions.all { it.delivered }

        // Every gate must hold: a delivered lead, at least two contributors all delivered, no
        // blocking conflict, no integrity issue and a PRESERVED register. Non-blocking conflicts
        // such as evidence-version mismatches or confidence spread do not prevent consensus, but
        // they can still require a founder decision.
        val consensusReached = leadReceipt != null &&
            input.contributors.size >= 2 &&
            allContributorsDelivered &&
            conflicts.none { it.blocksConsensus } &&
            integrity.isEmpty() &&
            dissentRegister == DissentRegisterState.PRESERVED

        // Unsupported consensus language: a phrase-level heuristic over the Lead's
        // text when no consensus was reached.
        if (!consensusReached && leadReceipt != null) {
            // The lead's public text and every claim text are scanned, so consensus wording inside
            // any single claim is enough to trigger the conflict.
            val leadTexts = listOf(leadReceipt.publicText) + leadReceipt.claims.map { it.text }
            // The regex is case-insensitive and bounded by word breaks. "Consensus was reached" or
            // "everyone agrees" match, while "consensual" does not. The conflict is added only
            // after consensus has already failed, so it cannot change consensusReached.
            if (leadTexts.any { CONSENSUS_WORDING.containsMatchIn(it) }) {
                conflicts += CollaborationConflictDto(
                    kind = CollaborationConflictKind.UNSUPPORTED_CONSENSUS_CLAIM,
                    subject = "consensus wording",
                    executiveIds = listOf(input.leadExecutiveId),
                    detail = "The lead output describes agreement while the team record shows " +
                        "disagreement or incomplete coverage. This is a wording heuristic, not a " +
                        "semantic proof.",
                    requiresFounderDecision = true,
                    blocksConsensus = true,
                )
            }
        }

        // The ordering is re-applied because build appended lead, confidence and wording conflicts
        // after compareContributors had already sorted its own list.
        val finalConflicts = conflicts.sortedWith(
            compareBy({ it.kind.ordinal }, { it.subject }, { it.executiveIds.joinToString() }),
        )

        // Escalation reasons are the distinct kinds of founder-decision conflicts in sorted
        // conflict order, followed by a single INTEGRITY_ISSUE when any integrity problem exists.
        // founderDecisionRequired is simply whether this list is non-empty.
        val escalationReasons = buildList {
            finalConflicts
                .filter { it.requiresFounderDecision }
                .map { it.kind.name }
                .distinct()
                .forEach { add(it) }
            if (integrity.isNotEmpty()) add("INTEGRITY_ISSUE")
        }

        // Only the objective id is passed through clean here. The executive, tenant and company
        // ids are copied as given, and independentContributorsConfirmed is false for an empty
        // contributor list.
        val record = ExecutiveCollaborationAssuranceDto(
            objectiveId = clean(input.objectiveId, 120),
            leadExecutiveId = input.leadExecutiveId,
            tenantId = input.tenantId,
            companyId = input.companyId,
            contributors = contributorPositions,
            leadOutput = leadPosition,
            conflicts = finalConflicts,
            independentContributorsConfirmed =
                input.contributors.isNotEmpty() && input.contributors.all { it.supplementalContextSha256 == null },
            dissentRegister = dissentRegister,
            consensusReached = consensusReached,
            founderDecisionRequired = escalationReasons.isNotEmpty(),
            escalationReasons = escalationReasons,
            integrityIssues = integrity.distinct(),
            createdAt = input.now,
            contentSha256 = "",
        )
        // The digest is taken over the record serialised before its hash field was filled in, so
        // anyone verifying must blank that field the same way before recomputing.
        // ExecutiveRecommendationValidator.sha256 supplies the hashing.
        return record.copy(
            contentSha256 = ExecutiveRecommendationValidator.sha256(
                json.encodeToString(ExecutiveCollaborationAssuranceDto.serializer(), record),
            ),
        )
    }

    // ----------------------------------------------------------------------
    // Scope

    private fun scopeIssues(
        participant: CollaborationParticipant,
        tenantId: String,
        companyId: String,
    ): List<String> {
        // A participant without a receipt yields only PARTICIPANT_VALIDATION_MISSING; none of the
        // other receipt checks run for it.
        val receipt = participant.receipt
            ?: return listOf("PARTICIPANT_VALIDATION_MISSING:${clean(participant.executiveId, 60)}")
        val issues = mutableListOf<String>()
        // Tenant and company must both match; a mismatch in either produces one
        // PARTICIPANT_OUT_OF_SCOPE entry, not two.
        if (receipt.tenantId != tenantId || receipt.companyId != companyId) {
            issues += "PARTICIPANT_OUT_OF_SCOPE:${clean(participant.executiveId, 60)}"
        }
        // The receipt must belong to the same executive that the participant claims to be.
        if (receipt.executiveId != participant.executiveId) {
            issues += "RECEIPT_EXECUTIVE_MISMATCH:${clean(participant.executiveId, 60)}"
        }
        // Ties the receipt to the exact work product; a receipt validated against a different
        // output hash is reported even if everything else matches.
        if (receipt.sourceOutputSha256 != participant.sourceOutputSha256) {
            issues += "RECEIPT_HASH_MISMATCH:${clean(participant.executiveId, 60)}"
        }
        return issues
    }

    // ----------------------------------------------------------------------
    // Positions

    private fun position(
        participant: CollaborationParticipant,
        tenantId: String,
        companyId: String,
    ): CollaborationPositionDto {
        // The raw receipt is kept apart from the delivered one so that validationOutcome is still
        // reported for a receipt that was rejected.
        val receipt = participant.receipt
        // A receipt that does not permit delivery, or that is out of scope or pinned
        // to a different work product, supplies nothing relied on.
        val delivered = receipt
            ?.takeIf { it.permitsDelivery && scopeIssues(participant, tenantId, companyId).isEmpty() }
        // Both the primary action and the next action feed the stance, so a cautious next step
        // outweighs a permissive primary action.
        val actions = listOfNotNull(delivered?.action, delivered?.nextAction)
        val declaredActions = actions.map { it.kind }
        // The stance is the most cautious stance among the declared actions. Example: action
        // COMPARE_OPTIONS (1) with nextAction ESCALATE_DECISION (3) gives ESCALATE.
        val stance = when {
            delivered == null -> CollaborationStance.WITHHELD
            declaredActions.isEmpty() -> CollaborationStance.NO_ACTION_PROPOSED
            else -> declaredActions.map(::stanceOf).maxByOrNull { caution(it) ?: -1 }
                ?: CollaborationStance.NO_ACTION_PROPOSED
        }
        // actionKind, owner and domain come from the primary action when present, so they can
        // describe a different action from the one that set the stance.
        val action = delivered?.action ?: delivered?.nextAction
        return CollaborationPositionDto(
            executiveId = participant.executiveId,
            workItemId = participant.workItemId,
            sourceOutputSha256 = participant.sourceOutputSha256,
            validationOutcome = receipt?.outcome,
            delivered = delivered != null,
            stance = stance,
            actionKind = action?.kind,
            owner = action?.owner?.let { clean(it, 80) },
            authorityDomain = action?.domain,
            confidence = delivered?.confidence,
            supportingClaimCount = delivered?.supportingClaimIds?.size ?: 0,
            riskClaimCount = delivered?.riskClaimIds?.size ?: 0,
            independentContribution = participant.supplementalContextSha256 == null,
        )
    }

    /**
     * An exhaustive when over the enum, so adding a RecommendationActionKind fails compilation
     * until it is mapped to a stance here.
     */
    private fun stanceOf(kind: RecommendationActionKind): CollaborationStance = when (kind) {
        RecommendationActionKind.COMPARE_OPTIONS -> CollaborationStance.COMPARE_OPTIONS
        RecommendationActionKind.COLLECT_EVIDENCE,
        RecommendationActionKind.REVIEW_EVIDENCE,
        RecommendationActionKind.DEFER_DECISION,
        -> CollaborationStance.HOLD_FOR_EVIDENCE
        RecommendationActionKind.ESCALATE_DECISION -> CollaborationStance.ESCALATE
    }

    /**
     * Higher means more cautious. The null for stances without an action keeps them from ever
     * winning a maxBy, and in position they rank as −1.
     */
    private fun caution(stance: CollaborationStance): Int? = when (stance) {
        CollaborationStance.ESCALATE -> 3
        CollaborationStance.HOLD_FOR_EVIDENCE -> 2
        CollaborationStance.COMPARE_OPTIONS -> 1
        CollaborationStance.NO_ACTION_PROPOSED,
        CollaborationStance.WITHHELD,
        -> null
    }

    // ----------------------------------------------------------------------
    // Factual conflicts

    private fun relied(receipt: ExecutiveRecommendationValidationDto): Set<String> {
        // Evidence counts as relied on if a claim cites it, a calculation uses it as an input, or
        // a calculation cites it for FX; the set removes repeats across these sources.
        val fromClaims = receipt.claims.flatMap { it.evidenceIds }
        val fromCalculations = receipt.calculations.flatMap { calc ->
            calc.inputs.map { it.evidenceId } + calc.fxEvidenceIds
        }
        return (fromClaims + fromCalculations).toSet()
    }

    /** Numeric forms compared by value so "5" and "5.0" agree. */
    private fun numeric(value: String): String? =
        value.trim().toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString()

    /**
     * Builds a comparison key of value, unit and currency so equal facts agree despite formatting
     * differences.
     */
    private fun valueKey(evidence: RecommendationEvidenceDto): String {
        // A numeric value is normalised, so "5.0" and "5" both become "5"; anything that does not
        // parse, such as "1,000", falls back to trimmed lowercase text and so differs from "1000".
        // Units are lowercased and currencies uppercased.
        val normalised = numeric(evidence.value.orEmpty()) ?: evidence.value.orEmpty().trim().lowercase()
        return "$normalised|${evidence.unit.orEmpty().trim().lowercase()}|${evidence.currency.orEmpty().trim().uppercase()}"
    }

    /**
     * Only evidence that the receipt both relied on and scoped to the requested tenant and company
     * is kept; participants without a receipt contribute nothing.
     */
    private fun reliedEvidence(
        participants: List<CollaborationParticipant>,
        tenantId: String,
        companyId: String,
    ): List<Cited> = participants.flatMap { participant ->
        val receipt = participant.receipt ?: return@flatMap emptyList()
        val ids = relied(receipt)
        receipt.evidence
            .filter { it.id in ids && it.tenantId == tenantId && it.companyId == companyId }
            .map { Cited(participant.executiveId, it) }
    }

    /** One subject, evidence of a given fact class, two different recorded values. */
    private fun factConflicts(
        participants: List<CollaborationParticipant>,
        tenantId: String,
        companyId: String,
    ): List<CollaborationConflictDto> {
        // Only evidence with a recorded value and a VERIFIED_FACT or USER_SUPPLIED_FACT
        // classification is compared; estimates and other classes never produce a fact conflict.
        val cited = reliedEvidence(participants, tenantId, companyId)
            .filter { it.evidence.value != null && it.evidence.classification in FACTUAL }
        // Subjects are matched after trimming and lowercasing, so "Cash balance " and "cash
        // balance" are treated as one fact.
        val bySubject = cited.groupBy { it.evidence.subject.trim().lowercase() }

        return bySubject.mapNotNull { (subject, rows) ->
            val byValue = rows.groupBy { valueKey(it.evidence) }
            // Requires more than one value, more than one executive and more than one
            // evidence item.
            val executives = rows.map { it.executiveId }.distinct().sorted()
            // All three conditions are needed. One executive citing two differing items is not a
            // conflict, and two executives citing one evidence id with different values have only
            // one distinct id, so that case falls to versionConflicts.
            if (byValue.size < 2 || executives.size < 2 || rows.map { it.evidence.id }.distinct().size < 2) {
                return@mapNotNull null
            }
            // Each distinct value is rendered once with its executives, evidence ids and the
            // timestamp of its first sample. The rendered lines are sorted so the detail text is
            // deterministic.
            val rendered = byValue.values.map { group ->
                val sample = group.first().evidence
                val who = group.map { it.executiveId }.distinct().sorted().joinToString()
                val evidence = group.map { it.evidence.id }.distinct().sorted().joinToString()
                "${sample.value.orEmpty()} ${sample.unit.orEmpty()} ${sample.currency.orEmpty()}".trim() +
                    " ($who; evidence $evidence; as of ${sample.sourceTimestamp})"
            }.sorted()
            // Every fact conflict blocks consensus and needs a founder decision; no tie-breaker
            // picks a winning value.
            CollaborationConflictDto(
                kind = CollaborationConflictKind.FACT_VALUE_CONFLICT,
                subject = clean(subject, 120),
                executiveIds = executives,
                evidenceIds = rows.map { it.evidence.id }.distinct().sorted(),
                detail = clean(
                    "Specialists rely on different recorded values for this subject: " +
                        rendered.joinToString("; ") + ". No tie-breaker was applied.",
                    500,
                ),
                requiresFounderDecision = true,
                blocksConsensus = true,
            )
        }
    }

    /** Same evidence id, different recorded version. */
    private fun versionKey(evidence: RecommendationEvidenceDto): String =
        listOf(
            evidence.sourceVersion,
            evidence.sourceTimestamp.toString(),
            evidence.state.name,
            evidence.classification.name,
            evidence.statement.trim(),
            valueKey(evidence),
        ).joinToString("|")

    /**
     * Looks for one evidence id that different executives saw in different recorded forms, as
     * opposed to factConflicts, which compares different items on one subject.
     */
    private fun versionConflicts(
        participants: List<CollaborationParticipant>,
        tenantId: String,
        companyId: String,
    ): List<CollaborationConflictDto> {
        // Grouping is by exact evidence id across all delivered participants.
        val byId = reliedEvidence(participants, tenantId, companyId).groupBy { it.evidence.id }
        return byId.mapNotNull { (id, rows) ->
            val executives = rows.map { it.executiveId }.distinct().sorted()
            // versionKey joins source version, timestamp, evidence state, classification, trimmed
            // statement and valueKey, so a change in any one of them puts a citation in its own
            // group.
            val versions = rows.groupBy { versionKey(it.evidence) }
            // One executive citing two versions of the same id on its own is not reported; at
            // least two executives are needed.
            if (executives.size < 2 || versions.size < 2) return@mapNotNull null
            // Each version group names the executives who saw it together with its source version
            // and timestamp.
            val rendered = versions.values.map { group ->
                val sample = group.first().evidence
                "${group.map { it.executiveId }.distinct().sorted().joinToString()} saw version " +
                    "${sample.sourceVersion} as of ${sample.sourceTimestamp}"
            }.sorted()
            // A version mismatch asks for a founder decision but does not block consensus, unlike
            // fact and calculation conflicts.
            CollaborationConflictDto(
                kind = CollaborationConflictKind.EVIDENCE_VERSION_MISMATCH,
                subject = clean(id, 120),
                executiveIds = executives,
                evidenceIds = listOf(id),
                detail = clean(
                    "Specialists relied on different versions of evidence $id: " +
                        rendered.joinToString("; ") + ". Re-run the specialists on one evidence " +
                        "snapshot before comparing their positions.",
                    500,
                ),
                requiresFounderDecision = true,
                blocksConsensus = false,
            )
        }
    }

    // ----------------------------------------------------------------------
    // Calculation discrepancies

    internal data class Reported(
        val executiveId: String,
        val calculation: RecommendationCalculationResultDto,
        val result: BigDecimal,
    )

    /**
     * Reads the first calculation input named "multiplier" and normalises it numerically, so
     * "1.50" and "1.5" match. A missing or non-numeric multiplier gives null.
     */
    private fun scenarioMultiplier(calculation: RecommendationCalculationResultDto): String? {
        val raw = calculation.inputs.firstOrNull { it.name == "multiplier" }?.value ?: return null
        return numeric(raw)
    }

    private fun calculationConflicts(
        participants: List<CollaborationParticipant>,
    ): List<CollaborationConflictDto> {
        // Only comparable kinds whose deterministicResult parses as a BigDecimal are kept;
        // calculations with a missing or non-numeric result are dropped without any report.
        val reported = participants.flatMap { participant ->
            (participant.receipt?.calculations ?: emptyList())
                .filter { it.kind in COMPARABLE_CALCULATIONS }
                .mapNotNull { calculation ->
                    calculation.deterministicResult?.toBigDecimalOrNull()
                        ?.let { Reported(participant.executiveId, calculation, it) }
                }
        }

        // Only like-for-like results are compared: same kind, same unit, same currency
        // and, for a scenario, the same multiplier.
        val comparable = reported.mapNotNull { item ->
            val calculation = item.calculation
            // A scenario runway without a usable multiplier is left out entirely, because it
            // cannot be matched like-for-like.
            val multiplier = if (calculation.kind == RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS) {
                scenarioMultiplier(calculation) ?: return@mapNotNull null
            } else {
                ""
            }
            // The key joins kind, trimmed lowercase unit, uppercase currency and multiplier.
            // Example: two SCENARIO_RUNWAY_MONTHS results in months and EUR with multipliers 1.5
            // and 1.50 share the key SCENARIO_RUNWAY_MONTHS|months|EUR|1.5.
            val key = listOf(
                calculation.kind.name,
                calculation.unit.trim().lowercase(),
                calculation.currency.orEmpty().uppercase(),
                multiplier,
            ).joinToString("|")
            key to item
        }

        // Each key group is checked on its own, so runway and burn figures are never compared with
        // each other.
        return comparable.groupBy({ it.first }, { it.second }).mapNotNull { (_, rows) ->
            val distinctResults = rows.map { it.result.stripTrailingZeros().toPlainString() }.distinct()
            // Results are compared after stripping trailing zeros, so 12.0 and 12 count as one
            // result and raise nothing.
            val executives = rows.map { it.executiveId }.distinct().sorted()
            // Differing results from a single executive alone, such as two runs in one receipt, do
            // not count as a cross-specialist conflict.
            if (distinctResults.size < 2 || executives.size < 2) return@mapNotNull null

            // Lists each reported result per executive, sorted by executive, with the distinct
            // evidence ids its inputs used.
            val rendered = rows.sortedBy { it.executiveId }.joinToString("; ") { item ->
                val inputs = item.calculation.inputs.map { it.evidenceId }.distinct().sorted().joinToString()
                "${item.executiveId}: ${item.result.stripTrailingZeros().toPlainString()} " +
                    "${item.calculation.unit} from $inputs"
            }
            // The subject is taken from the kind, so NET_MONTHLY_BURN becomes "net monthly burn";
            // the first row suffices because the whole group shares one kind.
            CollaborationConflictDto(
                kind = CollaborationConflictKind.CALCULATION_RESULT_CONFLICT,
                subject = rows.first().calculation.kind.name.lowercase().replace('_', ' '),
                executiveIds = executives,
                evidenceIds = rows.flatMap { it.calculation.inputs.map { input -> input.evidenceId } }
                    .distinct().sorted(),
                detail = clean(
                    "Deterministic results differ for the same calculation: $rendered. The " +
                        "inputs differ, so a Founder or an evidence owner must decide which " +
                        "input set applies.",
                    500,
                ),
                requiresFounderDecision = true,
                blocksConsensus = true,
            )
        }
    }

    // ----------------------------------------------------------------------
    // Stance conflicts

    private fun stanceConflicts(
        positions: List<CollaborationPositionDto>,
    ): List<CollaborationConflictDto> {
        // Positions without a proposed action, or withheld ones, carry no posture and are left out
        // of both the divergence and the escalation checks.
        val informative = positions
            .filterNot { it.stance == CollaborationStance.NO_ACTION_PROPOSED || it.stance == CollaborationStance.WITHHELD }
            .sortedBy { it.executiveId }
        val conflicts = mutableListOf<CollaborationConflictDto>()

        // Any two different postures among informative specialists count as divergence, even
        // HOLD_FOR_EVIDENCE against ESCALATE.
        val stances = informative.map { it.stance }.toSet()
        if (stances.size > 1) {
            // Comparing options against holding or escalating is the split that
            // blocks consensus.
            val blocks = CollaborationStance.COMPARE_OPTIONS in stances &&
                (CollaborationStance.HOLD_FOR_EVIDENCE in stances || CollaborationStance.ESCALATE in stances)
            // Divergence always asks for a founder decision but blocks only for the
            // options-versus-caution split. A HOLD versus ESCALATE split still ends up blocked
            // through the escalation conflict below.
            conflicts += CollaborationConflictDto(
                kind = CollaborationConflictKind.STANCE_DIVERGENCE,
                subject = "recommended posture",
                executiveIds = informative.map { it.executiveId },
                detail = clean(
                    "Specialists took different postures: " +
                        informative.joinToString("; ") { "${it.executiveId} ${it.stance.name}" } + ".",
                    300,
                ),
                requiresFounderDecision = true,
                blocksConsensus = blocks,
            )
        }

        // Escalation is reported separately from divergence, so a lone ESCALATE specialist, or
        // several who all agree to escalate, still produce a blocking conflict.
        val escalations = informative
            .filter { it.stance == CollaborationStance.ESCALATE }
            .map { it.executiveId }
        // Escalation requests always block consensus, whatever the other specialists propose.
        if (escalations.isNotEmpty()) {
            conflicts += CollaborationConflictDto(
                kind = CollaborationConflictKind.ESCALATION_REQUESTED,
                subject = "escalation to the Founder",
                executiveIds = escalations,
                detail = clean("${escalations.joinToString()} asked for this decision to be escalated.", 300),
                requiresFounderDecision = true,
                blocksConsensus = true,
            )
        }
        // Returns zero, one or two conflicts: divergence, escalation, or both.
        return conflicts
    }

    /**
     * Reports a soft warning when the delivered specialists' stated confidences lie far apart.
     */
    private fun confidenceSpread(positions: List<CollaborationPositionDto>): List<CollaborationConflictDto> {
        val reported = positions
            .mapNotNull { position -> position.confidence?.let { position.executiveId to it } }
        // At least two stated confidences are needed; positions that give no confidence are
        // ignored.
        if (reported.size < 2) return emptyList()
        val high = reported.maxOf { it.second }
        val low = reported.minOf { it.second }
        // Inclusive at the threshold: confidences of 80 and 50 differ by exactly 30 and are
        // flagged, while 80 and 51 are not.
        if (high - low < CONFIDENCE_SPREAD_POINTS) return emptyList()
        return listOf(
            CollaborationConflictDto(
                kind = CollaborationConflictKind.CONFIDENCE_SPREAD,
                subject = "specialist confidence",
                executiveIds = reported.map { it.first }.sorted(),
                detail = clean(
                    "Model-stated confidence ranges over ${high - low} points " +
                        "(${reported.sortedBy { it.first }.joinToString("; ") { "${it.first} ${it.second}" }}). " +
                        "It is not calibrated.",
                    300,
                ),
                requiresFounderDecision = false,
                blocksConsensus = false,
            ),
        )
    }

    // ----------------------------------------------------------------------
    // Dissent register

    /**
     * Whether the Lead kept every contributor's input in its declared contributions.
     *
     * The register compares what the Lead received with what it declared, one
     * contributor at a time.
     */
    private fun dissentRegister(
        contributors: List<CollaborationParticipant>,
        leadReceipt: ExecutiveRecommendationValidationDto?,
    ): DissentRegisterState {
        // The register cannot be judged without the lead's delivered receipt.
        if (leadReceipt == null) return DissentRegisterState.NOT_APPLICABLE_LEAD_WITHHELD
        // These are the contributions the lead declared, which are compared against the
        // contributors actually supplied.
        val received = leadReceipt.contributions
        // The counts must match and each contributor must match exactly one declaration on
        // executive id, output hash, work item and validation outcome. Example: three declarations
        // for two contributors, or one contributor declared twice, gives LOST. A contributor whose
        // own receipt was withheld still has to be declared.
        val complete = received.size == contributors.size && contributors.all { participant ->
            // Exactly once, with the same hash, the same work item and the same
            // recorded outcome.
            received.count { declared ->
                declared.executiveId == participant.executiveId &&
                    declared.outputSha256 == participant.sourceOutputSha256 &&
                    declared.sourceObjectiveId == participant.workItemId &&
                    declared.validationOutcome == participant.receipt?.outcome
            } == 1
        }
        // LOST adds DISSENT_NOT_PRESERVED in build, and only PRESERVED permits consensus.
        return if (complete) DissentRegisterState.PRESERVED else DissentRegisterState.LOST
    }

    /**
     * Every length cap in this object (60 for ids, 80 for owners, 120 for subjects and 300–900 for
     * details) is handed to ExecutiveDecisionAssurance.clean.
     */
    private fun clean(text: String, max: Int = 300): String =
        app.host.executive.ExecutiveDecisionAssurance.clean(text, max)
}
