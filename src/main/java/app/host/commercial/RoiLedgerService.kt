/*
 * Records tenant-scoped cost and value entries in a ledger repository, moves value entries up a
 * classification ladder, and builds read models over the stored rows. Writes go through shared
 * validation and are then inserted. Value creation and promotion also write audit rows through the
 * commercial repository. Promotion loads the stored entry and picks the first denial reason that
 * applies. Either way it logs a transition row, and it updates the entry only when no reason
 * applies. The read side groups amounts by currency. `isRealCommercialEvidenceRef` decides which
 * evidence counts at creation, at promotion and again at read time, and no state is held in memory
 * between calls.
 */
package app.host.commercial

import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.AutonomousActionRecord
import app.shared.domain.HumanInterventionKind
import app.shared.domain.HumanInterventionRecord
import app.shared.domain.RoiCostCategory
import app.shared.domain.RoiCostEntry
import app.shared.domain.RoiValueCategory
import app.shared.domain.RoiValueEntry
import app.shared.domain.TenantContext
import app.shared.domain.ValueClassification
import app.shared.domain.ValueClassificationTransition

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Guarded ROI ledger.
 *
 * Metric rules enforced here:
 * - ROI is never computed as a number: the read model exposes costs and
 *   values separately ([totals]) and produces no percent/ROI figure at all.
 * - [ValueClassification] promotions advance exactly one rung and are
 *   evidence-gated. A failed promotion is recorded (with its reason) but
 *   never applied to the entry.
 */
class RoiLedgerService(
    private val ledger: CommercialLedgerRepository,
    private val commercialRepo: CommercialRepository,
) {
    /**
     * Costs carry no classification, so only the common checks run here, and unlike recordValue no
     * audit row is written. Currency is stored as given, neither trimmed nor checked, so "USD" and
     * "usd " end up as separate keys in every per-currency total.
     */
    fun recordCost(
        ctx: TenantContext,
        category: RoiCostCategory,
        amount: Double,
        currency: String,
        description: String,
        evidenceRef: String? = null,
        traceId: String = newId(),
    ): RoiCostEntry {
        // Null is passed for the attribution ref because costs have none. A cost evidenceRef is
        // only screened for blankness and the sample:/fabricated: prefixes, not the full non-real
        // prefix list.
        validateCommonEntry(amount, description, evidenceRef, null, traceId)
        // Text fields are trimmed only after validation, so stored values lose surrounding
        // whitespace. The entryId is always a fresh UUID, independent of the caller's traceId.
        val entry = RoiCostEntry(
            entryId = newId(),
            tenantId = ctx.tenantId,
            category = category,
            amount = amount,
            currency = currency,
            description = description.trim(),
            evidenceRef = evidenceRef?.trim(),
            recordedAt = Clock.System.now(),
            traceId = traceId.trim(),
        )
        // The entry is returned only after the insert call returns, so a throwing repository
        // yields no entry.
        ledger.insertCostEntry(entry)
        return entry
    }

    /**
     * Records a value entry under its current [classification]. A
     * classification above ESTIMATED at creation requires the
     * corresponding evidence refs up front.
     */
    fun recordValue(
        ctx: TenantContext,
        category: RoiValueCategory,
        amount: Double,
        currency: String,
        description: String,
        classification: ValueClassification,
        evidenceRef: String? = null,
        attributionEvidenceRef: String? = null,
        traceId: String = newId(),
    ): RoiValueEntry {
        // Common checks run before the classification checks, so a blank description or a sample:
        // ref is reported ahead of any missing-evidence error.
        validateCommonEntry(amount, description, evidenceRef, attributionEvidenceRef, traceId)
        validateEvidenceFor(classification, evidenceRef, attributionEvidenceRef)
        val entry = RoiValueEntry(
            entryId = newId(),
            tenantId = ctx.tenantId,
            category = category,
            amount = amount,
            currency = currency,
            description = description.trim(),
            classification = classification,
            evidenceRef = evidenceRef?.trim(),
            attributionEvidenceRef = attributionEvidenceRef?.trim(),
            recordedAt = Clock.System.now(),
            traceId = traceId.trim(),
        )
        ledger.insertValueEntry(entry)
        // The payload is hand-built JSON from the enum names, with no escaping needed because only
        // enum values are interpolated.
        audit(ctx.tenantId, entry.entryId, "VALUE_RECORDED",
            """{"category":"$category","classification":"$classification"}""")
        return entry
    }

    /**
     * Promotes a value entry one rung up the evidence ladder: OBSERVED
     * needs an observation ref; ATTRIBUTABLE additionally needs the
     * attribution basis. A failed promotion is audited (and recorded as a
     * denied transition) but the entry's classification is NOT changed.
     */
    fun promoteValue(
        ctx: TenantContext,
        valueEntryId: String,
        to: ValueClassification,
        actor: String,
        evidenceRef: String? = null,
        attributionEvidenceRef: String? = null,
        traceId: String = newId(),
    ): RoiValueEntry {
        // These two failures throw IllegalArgumentException before the entry is loaded, so unlike
        // the denial reasons below they leave no transition or audit row.
        require(actor.isNotBlank()) { "value promotion requires an identified actor" }
        require(traceId.isNotBlank()) { "value promotion requires a non-blank traceId" }
        // The lookup is scoped to the caller's tenant. Another tenant's id behaves like a missing
        // one and throws before anything is written.
        val entry = ledger.loadValueEntry(ctx.tenantId, valueEntryId)
            ?: throw UnknownCommercialRecord("value entry", valueEntryId)
        val from = entry.classification
        // Omitted refs fall back to the stored ones. Going to OBSERVED_VALUE can therefore supply
        // just the observation ref, and the next step can supply just the attribution ref because
        // the observation ref is already stored.
        val effectiveEvidenceRef = evidenceRef ?: entry.evidenceRef
        val effectiveAttributionEvidenceRef = attributionEvidenceRef ?: entry.attributionEvidenceRef
        // Branches are tried in order and the first match wins, so the rung check comes before any
        // evidence check. Staying in place, skipping a rung or moving down all fail the ordinal
        // test; for example, from ordinal 1 only ordinal 2 passes.
        val denialReason: String? = when {
            to.ordinal != from.ordinal + 1 ->
                "promotion must advance exactly one rung ($from -> $to denied)"
            // An explicitly blank ref is denied rather than falling back to the stored one; only
            // null triggers the fallback.
            evidenceRef != null && evidenceRef.isBlank() ->
                "promotion observation evidenceRef must not be blank"
            attributionEvidenceRef != null && attributionEvidenceRef.isBlank() ->
                "promotion attributionEvidenceRef must not be blank"
            // The effective ref is judged, so a stored "test:run-1" with no new ref supplied is
            // denied here.
            to == ValueClassification.OBSERVED_VALUE && !isRealCommercialEvidenceRef(effectiveEvidenceRef) ->
                "OBSERVED_VALUE requires non-synthetic observation evidence"
            to == ValueClassification.ATTRIBUTABLE_VALUE && !isRealCommercialEvidenceRef(effectiveEvidenceRef) ->
                "ATTRIBUTABLE_VALUE requires non-synthetic observation evidence"
            to == ValueClassification.ATTRIBUTABLE_VALUE &&
                !isRealCommercialEvidenceRef(effectiveAttributionEvidenceRef) ->
                "ATTRIBUTABLE_VALUE requires non-synthetic defined attribution evidence"
            else -> null
        }
        // On denial, the transition is logged with allowed=false, the audit row is written, and
        // then ValuePromotionException is thrown; the value entry row itself is never touched.
        if (denialReason != null) {
            ledger.insertClassificationTransition(
                ValueClassificationTransition(
                    transitionId = newId(),
                    tenantId = ctx.tenantId,
                    valueEntryId = valueEntryId,
                    fromState = from,
                    toState = to,
                    allowed = false,
                    reason = denialReason,
                    evidenceRef = evidenceRef?.trim().takeIf { !it.isNullOrEmpty() },
                    actor = actor.trim(),
                    createdAt = Clock.System.now(),
                    traceId = traceId.trim(),
                )
            )
            audit(ctx.tenantId, valueEntryId, "VALUE_PROMOTION_DENIED",
                """{"from":"$from","to":"$to"}""")
            throw ValuePromotionException(denialReason)
        }
        // copy keeps entryId, amount, recordedAt and the other fields, changing only the
        // classification and the trimmed effective refs.
        val updated = entry.copy(
            classification = to,
            evidenceRef = effectiveEvidenceRef?.trim(),
            attributionEvidenceRef = effectiveAttributionEvidenceRef?.trim(),
        )
        // The entry is updated first, then the allowed transition is logged, then the audit row is
        // written, in that order.
        ledger.updateValueEntryClassification(updated)
        ledger.insertClassificationTransition(
            ValueClassificationTransition(
                transitionId = newId(),
                tenantId = ctx.tenantId,
                valueEntryId = valueEntryId,
                fromState = from,
                toState = to,
                allowed = true,
                reason = "guarded promotion",
                evidenceRef = updated.evidenceRef,
                actor = actor.trim(),
                createdAt = Clock.System.now(),
                traceId = traceId.trim(),
            )
        )
        audit(ctx.tenantId, valueEntryId, "VALUE_PROMOTED",
            """{"from":"$from","to":"$to"}""")
        return updated
    }

    /**
     * Returns every cost entry for the tenant, as loaded by the repository.
     */
    fun costs(ctx: TenantContext): List<RoiCostEntry> = ledger.loadCostEntries(ctx.tenantId)

    /**
     * The window bounds are passed straight to the repository, which does the filtering.
     */
    fun costs(
        ctx: TenantContext,
        fromInclusive: Instant,
        toExclusive: Instant,
    ): List<RoiCostEntry> = ledger.loadCostEntries(ctx.tenantId, fromInclusive, toExclusive)

    /**
     * Returns every value entry for the tenant whatever its classification.
     */
    fun values(ctx: TenantContext): List<RoiValueEntry> = ledger.loadValueEntries(ctx.tenantId)

    /**
     * Same pass-through as the windowed costs overload.
     */
    fun values(
        ctx: TenantContext,
        fromInclusive: Instant,
        toExclusive: Instant,
    ): List<RoiValueEntry> = ledger.loadValueEntries(ctx.tenantId, fromInclusive, toExclusive)

    /**
     * The costs-vs-values read model: totals per currency, deliberately with
     * no ROI/percentage figure anywhere.
     */
    fun totals(ctx: TenantContext): Map<String, Pair<Double, Double>> {
        // Every value counts here, claimed and estimated included; evidencedTotals is the filtered
        // variant.
        val costByCurrency = costs(ctx).groupBy { it.currency }
            .mapValues { (_, entries) -> entries.sumOf { it.amount } }
        val valueByCurrency = values(ctx).groupBy { it.currency }
            .mapValues { (_, entries) -> entries.sumOf { it.amount } }
        // The key set is the union of both currency sets, with the cost sum first in each pair and
        // 0.0 for a missing side. Example: costs {EUR: 10} and values {USD: 5} give {EUR: (10.0,
        // 0.0), USD: (0.0, 5.0)}.
        return (costByCurrency.keys + valueByCurrency.keys).associateWith { currency ->
            (costByCurrency[currency] ?: 0.0) to (valueByCurrency[currency] ?: 0.0)
        }
    }

    /**
     * Product-facing totals are intentionally stricter than raw ledger
     * storage. Claims and unverifiable estimates remain stored as-is but
     * are not allowed to inflate an executive value figure.
     */
    fun evidencedTotals(
        ctx: TenantContext,
        fromInclusive: Instant,
        toExclusive: Instant,
    ): Map<String, Pair<Double, Double>> {
        // Costs are summed unfiltered; only values are screened.
        val costByCurrency = costs(ctx, fromInclusive, toExclusive).groupBy { it.currency }
            .mapValues { (_, entries) -> entries.sumOf { it.amount } }
        // Evidence is rechecked at read time, so rows whose refs fail the current prefix list are
        // dropped even if they were stored under a higher class.
        val evidencedValues = values(ctx, fromInclusive, toExclusive).filter { entry ->
            when (entry.classification) {
                ValueClassification.CLAIMED_VALUE,
                ValueClassification.ESTIMATED_VALUE -> false
                ValueClassification.OBSERVED_VALUE -> isRealCommercialEvidenceRef(entry.evidenceRef)
                ValueClassification.ATTRIBUTABLE_VALUE ->
                    isRealCommercialEvidenceRef(entry.evidenceRef)
                        && isRealCommercialEvidenceRef(entry.attributionEvidenceRef)
            }
        }
        val valueByCurrency = evidencedValues.groupBy { it.currency }
            .mapValues { (_, entries) -> entries.sumOf { it.amount } }
        return (costByCurrency.keys + valueByCurrency.keys).associateWith { currency ->
            (costByCurrency[currency] ?: 0.0) to (valueByCurrency[currency] ?: 0.0)
        }
    }

    fun evaluateRetentionWindow(
        ctx: TenantContext,
        fromInclusive: Instant,
        toExclusive: Instant,
        benchmarkEvidenceRefs: List<String> = emptyList(),
    ): RetentionWindowReport {
        // Equal bounds fail too, since the window must be strictly non-empty.
        require(fromInclusive < toExclusive) { "retention window must have fromInclusive < toExclusive" }
        // A single non-real benchmark ref aborts the whole report. Survivors are trimmed and then
        // de-duplicated, so " ref-a" and "ref-a" collapse into one.
        val cleanedBenchmarks = benchmarkEvidenceRefs.map { ref ->
            require(isRealCommercialEvidenceRef(ref)) {
                "benchmark evidenceRef must be non-blank and non-synthetic"
            }
            ref.trim()
        }.distinct()

        // The same repository calls as the windowed costs/values overloads, plus the intervention
        // and action loads.
        val windowCosts = ledger.loadCostEntries(ctx.tenantId, fromInclusive, toExclusive)
        val windowValues = ledger.loadValueEntries(ctx.tenantId, fromInclusive, toExclusive)
        val windowInterventions = ledger.loadHumanInterventions(ctx.tenantId, fromInclusive, toExclusive)
        val windowActions = ledger.loadAutonomousActions(ctx.tenantId, fromInclusive, toExclusive)

        // Activity comes from all four sources, so a cost entry alone still counts as a day of
        // activity.
        val activityInstants = buildList<Instant> {
            windowCosts.forEach { add(it.recordedAt) }
            windowValues.forEach { add(it.recordedAt) }
            windowInterventions.forEach { add(it.occurredAt) }
            windowActions.forEach { add(it.occurredAt) }
        }
        // Instant.toString is ISO-8601 in UTC, so the first ten characters are the yyyy-MM-dd part
        // and days are counted as distinct UTC calendar days.
        val observedActiveDays = activityInstants
            .map { it.toString().substring(0, 10) }
            .toSet().size

        val autonomousSucceeded = windowActions.count { it.succeeded }.toLong()
        val autonomousFailed = windowActions.count { !it.succeeded }.toLong()
        val approvalCount = windowInterventions.count { it.kind == HumanInterventionKind.APPROVAL }.toLong()
        val correctionCount = windowInterventions.count { it.kind == HumanInterventionKind.CORRECTION }.toLong()
        val overrideCount = windowInterventions.count { it.kind == HumanInterventionKind.OVERRIDE }.toLong()
        // A hidden rescue counts whatever its kind, so an APPROVAL flagged hiddenRescue is counted
        // both as an approval and as a rescue.
        val rescueCount = windowInterventions.count {
            it.kind == HumanInterventionKind.RESCUE || it.hiddenRescue
        }.toLong()
        val escalationCount = windowInterventions.count { it.kind == HumanInterventionKind.ESCALATION }.toLong()
        val totalHumanMinutes = windowInterventions.sumOf { it.humanMinutes }

        // Escalations are left out of the denominator. Example: 6 succeeded, 1 failed, 2
        // approvals, 1 rescue gives 10 and a ratio of 0.6. A hidden-rescue approval adds 2 to the
        // denominator.
        val denominator = autonomousSucceeded + autonomousFailed + approvalCount +
            correctionCount + overrideCount + rescueCount
        // A null ratio means there was nothing to measure, kept distinct from a measured 0.0 and
        // avoiding division by zero.
        val executiveAutonomyRatio: Double? =
            if (denominator == 0L) null else autonomousSucceeded.toDouble() / denominator.toDouble()

        val costByCurrency = windowCosts.groupBy { it.currency }
            .mapValues { (_, entries) -> entries.sumOf { it.amount } }
        // Claimed and estimated amounts are reported in their own bucket without any evidence
        // check.
        val claimedOrEstimated = windowValues
            .filter {
                it.classification == ValueClassification.CLAIMED_VALUE ||
                    it.classification == ValueClassification.ESTIMATED_VALUE
            }
            .groupBy { it.currency }
            .mapValues { (_, entries) -> entries.sumOf { it.amount } }
        // Observed or attributable rows whose refs fail the check fall into no value bucket at
        // all.
        val observedEntries = windowValues.filter {
            it.classification == ValueClassification.OBSERVED_VALUE &&
                isRealCommercialEvidenceRef(it.evidenceRef)
        }
        val attributableEntries = windowValues.filter {
            it.classification == ValueClassification.ATTRIBUTABLE_VALUE &&
                isRealCommercialEvidenceRef(it.evidenceRef) &&
                isRealCommercialEvidenceRef(it.attributionEvidenceRef)
        }
        val observedByCurrency = observedEntries
            .groupBy { it.currency }
            .mapValues { (_, entries) -> entries.sumOf { it.amount } }
        val attributableByCurrency = attributableEntries
            .groupBy { it.currency }
            .mapValues { (_, entries) -> entries.sumOf { it.amount } }
        // Observation refs also take the observation refs of attributable entries, de-duplicated
        // across both lists.
        val observationRefs = (observedEntries.mapNotNull { it.evidenceRef } +
            attributableEntries.mapNotNull { it.evidenceRef }).distinct()
        val attributionRefs = attributableEntries.mapNotNull { it.attributionEvidenceRef }.distinct()

        // Retention needs activity on at least two UTC days plus either a succeeded autonomous
        // action or at least one evidenced value entry.
        val retainedUsageObserved =
            observedActiveDays >= 2 &&
                (autonomousSucceeded > 0 || observedEntries.isNotEmpty() || attributableEntries.isNotEmpty())

        return RetentionWindowReport(
            tenantId = ctx.tenantId,
            windowStart = fromInclusive,
            windowEnd = toExclusive,
            firstActivityAt = activityInstants.minOrNull(),
            lastActivityAt = activityInstants.maxOrNull(),
            observedActiveDays = observedActiveDays,
            autonomousSucceededCount = autonomousSucceeded,
            failedActionCount = autonomousFailed,
            humanApprovalCount = approvalCount,
            humanCorrectionCount = correctionCount,
            humanOverrideCount = overrideCount,
            humanRescueCount = rescueCount,
            escalationCount = escalationCount,
            totalHumanMinutes = totalHumanMinutes,
            autonomyDenominator = denominator,
            executiveAutonomyRatio = executiveAutonomyRatio,
            costByCurrency = costByCurrency,
            claimedOrEstimatedValueByCurrency = claimedOrEstimated,
            observedValueByCurrency = observedByCurrency,
            attributableValueByCurrency = attributableByCurrency,
            observationEvidenceRefs = observationRefs,
            attributionEvidenceRefs = attributionRefs,
            benchmarkEvidenceRefs = cleanedBenchmarks,
            retainedUsageObserved = retainedUsageObserved,
        )
    }

    private fun validateCommonEntry(
        amount: Double,
        description: String,
        evidenceRef: String?,
        attributionEvidenceRef: String?,
        traceId: String,
    ) {
        // NaN, infinities and negatives are rejected; zero is allowed.
        require(amount.isFinite() && amount >= 0.0) { "ledger amount must be finite and non-negative" }
        require(description.isNotBlank()) { "ledger description must not be blank" }
        require(traceId.isNotBlank()) { "ledger traceId must not be blank" }
        if (evidenceRef != null) require(evidenceRef.isNotBlank()) { "evidenceRef must not be blank when provided" }
        if (attributionEvidenceRef != null) {
            require(attributionEvidenceRef.isNotBlank()) {
                "attributionEvidenceRef must not be blank when provided"
            }
        }
        // The phrase checks use the trimmed, lowercased text, while the regex runs on the raw text
        // with IGNORE_CASE. "Delivered 250% ROI" is rejected, but "250 % ROI" passes because %
        // must follow the digits directly.
        val normalizedDescription = description.trim().lowercase()
        require(
            !normalizedDescription.contains("sample billing") &&
                !normalizedDescription.contains("fabricated") &&
                !normalizedDescription.contains("market superiority") &&
                !FABRICATED_ROI_PERCENT_REGEX.containsMatchIn(description)
        ) {
            "sample billing and fabricated percentage or market superiority claims are prohibited"
        }
        // Only the sample: and fabricated: prefixes are refused here. Other non-real prefixes such
        // as test: are stored, and later fail the promotion and read-time evidence checks.
        listOfNotNull(evidenceRef, attributionEvidenceRef).forEach { ref ->
            val normalized = ref.trim().lowercase()
            require(!normalized.startsWith("sample:") && !normalized.startsWith("fabricated:")) {
                "sample billing and fabricated evidence references are prohibited"
            }
        }
    }

    private fun validateEvidenceFor(
        classification: ValueClassification,
        evidenceRef: String?,
        attributionEvidenceRef: String?,
    ) {
        // Claimed and estimated values need no evidence at creation.
        when (classification) {
            ValueClassification.CLAIMED_VALUE,
            ValueClassification.ESTIMATED_VALUE -> Unit

            // Unlike validateCommonEntry, this applies the full non-real prefix list.
            ValueClassification.OBSERVED_VALUE -> require(isRealCommercialEvidenceRef(evidenceRef)) {
                "OBSERVED_VALUE requires observation evidence at creation"
            }

            ValueClassification.ATTRIBUTABLE_VALUE -> {
                require(isRealCommercialEvidenceRef(evidenceRef)) {
                    "ATTRIBUTABLE_VALUE requires observation evidence at creation"
                }
                require(isRealCommercialEvidenceRef(attributionEvidenceRef)) {
                    "ATTRIBUTABLE_VALUE requires attribution evidence at creation"
                }
            }
        }
    }

    /**
     * Synthetic, simulated, sample, test-only, unknown, unverified,
     * or internal reference shapes are not commercial evidence. A caller
     * may have supplied such a string, but it cannot buy a higher ROI class
     * or make a retention window look proven.
     */
    private fun isRealCommercialEvidenceRef(ref: String?): Boolean {
        // Null and blank refs never count as evidence.
        if (ref == null || ref.isBlank()) return false
        val normalized = ref.trim().lowercase()
        // The placeholders must match exactly after trimming and lowercasing, so "None" is
        // rejected but "none yet" is accepted.
        if (normalized in setOf("n/a", "none", "null")) return false
        // Matching is by prefix only, so "SYNTHETIC:x" is rejected after lowercasing but "ref
        // synthetic:x" passes. "shadow-ops-" has no colon and matches any ref starting with that
        // text.
        return NON_REAL_EVIDENCE_PREFIXES.none { normalized.startsWith(it) }
    }

    private fun audit(tenantId: String, aggregateId: String, type: String, payload: String) {
        // The source is fixed to "roi-ledger", and the repository call takes the arguments in a
        // different order from this helper's parameters.
        commercialRepo.insertCommercialAudit(tenantId, type, "roi-ledger", aggregateId, payload)
    }

    /**
     * Ids are random UUID strings, so repeated calls never reuse an id through this helper.
     */
    private fun newId(): String = UUID.randomUUID().toString()

    companion object {
        // Refs are lowercased before comparison, so every entry here must be lowercase to match.
        private val NON_REAL_EVIDENCE_PREFIXES = listOf(
            "synthetic:",
            "test:",
            "fixture:",
            "simulated:",
            "controlled-runtime:",
            "sample:",
            "fabricated:",
            "shadow-ops-",
            "shadow:",
            "customer-zero:",
            "self-compile:",
            "self-review:",
            "internal:",
            "unverified:",
            "unknown:",
            "contradicted:",
            "blocked:",
            "rights-blocked:",
            "stale:",
            "superseded:",
        )

        // The leading word boundary means "x50% roi" does not match. The trailing one means "50%
        // rois" does not match either, while "12.5%roi" does.
        private val FABRICATED_ROI_PERCENT_REGEX = Regex(
            pattern = """\b\d+(\.\d+)?%\s*roi\b""",
            option = RegexOption.IGNORE_CASE,
        )
    }
}
