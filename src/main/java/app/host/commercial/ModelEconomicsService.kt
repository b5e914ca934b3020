/*
 * Validates and stores per-tenant model workload records in the commercial ledger, and reads them
 * back as raw lists or as cost totals. Every method goes through the one injected ledger
 * repository, so records written by recordWorkload are what costByModel and both workloads
 * overloads later load. Model selection is a pure in-memory pick over the given candidates and
 * never touches the ledger. None of the calls depend on being made in a particular order.
 */
package app.host.commercial

import app.host.persistence.CommercialLedgerRepository
import app.shared.domain.ModelCandidate
import app.shared.domain.ModelQualityResult
import app.shared.domain.ModelWorkloadRecord
import app.shared.domain.TenantContext
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Record model/provider/workload economics. A workload may be attributed
 * only to an explicit external customer outcome; shared dependency costs must
 * stay under shared/unallocated surfaces and must not feed customer outcomes.
 * Model selection only ever considers candidates that meet the declared
 * quality floor.
 */
class ModelEconomicsService(private val ledger: CommercialLedgerRepository) {

    fun recordWorkload(
        ctx: TenantContext,
        executiveId: String,
        taskClass: String,
        provider: String,
        model: String,
        inputTokens: Long,
        outputTokens: Long,
        directCostUsd: Double,
        latencyMs: Long,
        qualityResult: ModelQualityResult,
        skillId: String? = null,
        modelVersion: String? = null,
        retryCount: Int = 0,
        retryCostUsd: Double = 0.0,
        fallbackModel: String? = null,
        fallbackReason: String? = null,
        humanCorrection: Boolean = false,
        customerOutcomeRef: String? = null,
        traceId: String = newId(),
    ): ModelWorkloadRecord {
        // All argument checks run before anything is built or persisted, so a failing require
        // throws IllegalArgumentException and nothing is written to the ledger.
        require(executiveId.isNotBlank()) { "workload requires an executiveId" }
        require(taskClass.isNotBlank()) { "workload requires a task class" }
        require(provider.isNotBlank() && model.isNotBlank()) { "workload requires a non-blank provider and model" }
        require(traceId.isNotBlank()) { "workload requires a non-blank traceId" }
        require(latencyMs >= 0L) { "workload latencyMs must be non-negative" }
        // isFinite rejects NaN and both infinities.
        require(directCostUsd.isFinite() && retryCostUsd.isFinite()) { "workload costs must be finite" }
        // No synthetic/fixture/shared/unallocated cost is attributed to a customer outcome:
        // a supplied outcome reference must be an explicit external/real identifier.
        if (customerOutcomeRef != null) {
            // Trimming and lowercasing make the prefix check case- and whitespace-insensitive, so
            // " Shared:abc" is caught by "shared:". The record still stores the caller's original
            // string.
            val normalizedOutcome = customerOutcomeRef.trim().lowercase()
            require(normalizedOutcome.isNotEmpty()) { "customerOutcomeRef must not be blank when provided" }
            // Prefixes include the colon, so "test:42" is rejected while "testing:42" passes.
            require(FORBIDDEN_OUTCOME_PREFIXES.none { normalizedOutcome.startsWith(it) }) {
                "shared/unallocated or non-external customerOutcomeRef cannot be attributed to a customer outcome: $customerOutcomeRef"
            }
        }
        // The record id is a fresh UUID, separate from traceId. occurredAt comes from the system
        // clock at call time and is never supplied by the caller.
        val record = ModelWorkloadRecord(
            id = newId(),
            tenantId = ctx.tenantId,
            executiveId = executiveId,
            skillId = skillId,
            taskClass = taskClass,
            provider = provider,
            model = model,
            modelVersion = modelVersion,
            inputTokens = inputTokens,
            outputTokens = outputTokens,
            directCostUsd = directCostUsd,
            latencyMs = latencyMs,
            retryCount = retryCount,
            retryCostUsd = retryCostUsd,
            fallbackModel = fallbackModel,
            fallbackReason = fallbackReason,
            qualityResult = qualityResult,
            humanCorrection = humanCorrection,
            customerOutcomeRef = customerOutcomeRef,
            occurredAt = Clock.System.now(),
            traceId = traceId,
        )
        // The record is inserted before it is returned, so a throwing insert means the caller gets
        // no record.
        ledger.insertModelWorkload(record)
        return record
    }

    /**
     * Cheapest candidate that still meets the declared quality floor;
     * a candidate that fails its quality floor is never eligible.
     */
    fun selectCheapestPassingModel(candidates: List<ModelCandidate>): ModelCandidate? =
        candidates
            .filter {
                // Returns null for an empty list or when no candidate passes. On tied cost,
                // minByOrNull keeps the first in list order. For example, A (0.02, fails floor), B
                // (0.05) and C (0.05) gives B.
                it.meetsQualityFloor &&
                    it.provider.isNotBlank() &&
                    it.model.isNotBlank() &&
                    it.estimatedCostUsd.isFinite() &&
                    it.estimatedCostUsd >= 0.0
            }
            .minByOrNull { it.estimatedCostUsd }

    /**
     * Keys are "provider/model", each summing direct plus retry cost; records p/m at 1.0+0.2 and
     * 0.5+0.0 give p/m to 1.7. Every call reloads all of the tenant's workloads.
     */
    fun costByModel(ctx: TenantContext): Map<String, Double> =
        ledger.loadModelWorkloads(ctx.tenantId)
            .groupBy { "${it.provider}/${it.model}" }
            .mapValues { (_, records) -> records.sumOf { it.directCostUsd + it.retryCostUsd } }

    fun workloads(ctx: TenantContext): List<ModelWorkloadRecord> =
        ledger.loadModelWorkloads(ctx.tenantId)

    /**
     * The time bounds go straight to the repository, which does the filtering.
     */
    fun workloads(
        ctx: TenantContext,
        fromInclusive: Instant,
        toExclusive: Instant,
    ): List<ModelWorkloadRecord> =
        ledger.loadModelWorkloads(ctx.tenantId, fromInclusive, toExclusive)

    /**
     * This also supplies the default traceId, so a defaulted traceId is always a different UUID
     * from the record id.
     */
    private fun newId(): String = UUID.randomUUID().toString()

    companion object {
        // Entries must stay lowercase because they are matched against the lowercased reference.
        private val FORBIDDEN_OUTCOME_PREFIXES = listOf(
            "shared:",
            "unallocated:",
            "synthetic:",
            "simulated:",
            "shadow:",
            "test:",
            "fixture:",
            "controlled-runtime:",
            "unverified:",
            "unknown:",
            "contradicted:",
            "stale:",
            "superseded:",
        )
    }
}
