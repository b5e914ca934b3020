/*
 * Tracks a pricing experiment through three stages: opening it at a list price, recording a quote
 * outcome, then recording delivery economics. Each later stage finds the experiment among the
 * tenant's stored experiments, builds a changed copy and writes it back through the ledger
 * repository, returning that copy. Only opening and quote recording write a commercial audit
 * entry.
 */
package app.host.commercial

import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.PricingExperiment
import app.shared.domain.TenantContext
import kotlinx.datetime.Clock
import java.util.UUID

// Pricing experimentation: records the economics and buying signals of offering something at a price,
// and writes a commercial audit entry for each opened experiment and recorded quote.
class PricingExperimentService(
    private val ledger: CommercialLedgerRepository,
    private val commercialRepo: CommercialRepository,
) {
    /** Opens a pricing experiment for an offer/package. */
    fun openExperiment(
        ctx: TenantContext,
        executiveId: String,
        offer: String,
        listPrice: Double,
        currency: String,
        customerSegment: String? = null,
        traceId: String = newId(),
    ): PricingExperiment {
        // A blank offer is rejected before anything is persisted or audited.
        require(offer.isNotBlank()) { "an experiment requires an offer/package" }
        // The experiment id and the default trace id come from separate newId calls, so they
        // differ.
        val experiment = PricingExperiment(
            experimentId = newId(),
            tenantId = ctx.tenantId,
            executiveId = executiveId,
            customerSegment = customerSegment,
            offer = offer, listPrice = listPrice, currency = currency,
            createdAt = Clock.System.now(),
            traceId = traceId,
        )
        // The experiment is stored before the audit entry, so a failed insert leaves no audit
        // record.
        ledger.insertPricingExperiment(experiment)
        audit(ctx.tenantId, experiment.experimentId, "PRICING_EXPERIMENT_OPENED",
            "{\"offer\":\"${esc(offer)}\",\"listPrice\":$listPrice,\"currency\":\"${esc(currency)}\"}")
        return experiment
    }

    /** Records a quote outcome; a discount needs a reason and a rejection needs an objection. */
    fun recordQuoteOutcome(
        ctx: TenantContext,
        experimentId: String,
        quotedPrice: Double,
        discount: Double? = null,
        discountReason: String? = null,
        accepted: Boolean,
        objection: String? = null,
        salesCycleDays: Int? = null,
    ): PricingExperiment {
        // Lookup is scoped to the caller's tenant, so another tenant's id is not found;
        // singleOrNull also yields null on duplicate ids, and both cases throw.
        val existing = ledger.loadPricingExperiments(ctx.tenantId).singleOrNull { it.experimentId == experimentId }
            ?: throw UnknownCommercialRecord("pricing experiment", experimentId)
        // Only nullness is checked here, so a blank reason passes.
        if (discount != null) require(discountReason != null) { "a discount requires a reason" }
        // An accepted quote may still carry an objection; only rejections require one.
        if (!accepted) require(!objection.isNullOrBlank()) { "a rejection requires an objection" }
        // Every quote field is overwritten, including with nulls, so a second call without a
        // discount clears an earlier one.
        val updated = existing.copy(
            quotedPrice = quotedPrice, discount = discount, discountReason = discountReason,
            accepted = accepted, objection = objection, salesCycleDays = salesCycleDays,
        )
        ledger.updatePricingExperiment(updated)
        audit(ctx.tenantId, experimentId, "PRICING_QUOTE_RECORDED", "{\"accepted\":$accepted}")
        return updated
    }

    /** Records delivery economics; values left null keep what the experiment already has. */
    fun recordDeliveryEconomics(
        ctx: TenantContext,
        experimentId: String,
        onboardingCost: Double? = null,
        monthlyRuntimeCost: Double? = null,
        humanDependencyCost: Double? = null,
        realisedValue: Double? = null,
    ): PricingExperiment {
        val existing = ledger.loadPricingExperiments(ctx.tenantId).singleOrNull { it.experimentId == experimentId }
            ?: throw UnknownCommercialRecord("pricing experiment", experimentId)
        // A null argument keeps the stored value, so a cost can be changed (500.0 to 0.0) but
        // never cleared back to null.
        val updated = existing.copy(
            onboardingCost = onboardingCost ?: existing.onboardingCost,
            monthlyRuntimeCost = monthlyRuntimeCost ?: existing.monthlyRuntimeCost,
            humanDependencyCost = humanDependencyCost ?: existing.humanDependencyCost,
            realisedValue = realisedValue ?: existing.realisedValue,
        )
        // No audit entry is written for economics updates.
        ledger.updatePricingExperiment(updated)
        return updated
    }

    fun experiments(ctx: TenantContext): List<PricingExperiment> = ledger.loadPricingExperiments(ctx.tenantId)

    private fun audit(tenantId: String, aggregateId: String, eventType: String, payload: String) =
        commercialRepo.insertCommercialAudit(tenantId, eventType, "pricing-experiment", aggregateId, payload)

    /**
     * Backslashes are escaped before quotes so the escapes added for quotes are not doubled: a"b
     * becomes a\"b.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
    private fun newId(): String = UUID.randomUUID().toString()
}
