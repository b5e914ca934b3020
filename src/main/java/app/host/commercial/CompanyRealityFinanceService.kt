/*
 * Records facts about a tenant's finances in CompanyFactRepository and writes one audit row
 * through CommercialRepository after each stored change. New facts go through registerFact, which
 * validates the input and inserts the fact. The three lifecycle methods, markStale,
 * markContradicted and supersede, each load a fact by tenant and id, copy it with changed fields,
 * update it and then audit. Every load and query is keyed by the caller's tenantId, so an id that
 * is not stored under that tenant raises UnknownCommercialRecord.
 */
package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.shared.domain.CompanyFact
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.TenantContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.UUID

/**
 * Registers and maintains facts about a company's finances. Every
 * `INFERRED` and `VERIFIED_FACT` requires an evidence reference. Stale,
 * contradicted and superseded facts are recorded as explicit updates
 * and audited.
 */
class CompanyRealityFinanceService(
    private val repo: CompanyFactRepository,
    private val commercialRepo: CommercialRepository,
) {
    /**
     * Gives the fact a fresh UUID as factId, separate from traceId, and stores it with freshness
     * CURRENT whatever the classification is.
     */
    fun registerFact(
        ctx: TenantContext,
        domain: FinanceDomain,
        claim: String,
        classification: FactClassification,
        source: String,
        sourceType: FactSourceType,
        sourceAuthority: String,
        evidenceReference: String? = null,
        confidence: Int = 0,
        observedAt: Instant = Clock.System.now(),
        verifiedAt: Instant? = null,
        verifiedBy: String? = null,
        reviewDue: Instant? = null,
        traceId: String = newId(),
    ): CompanyFact {
        // A whitespace-only claim such as "  " fails here with IllegalArgumentException before
        // anything is stored.
        require(claim.isNotBlank()) { "a fact requires a claim" }
        require(source.isNotBlank()) { "a fact requires a source" }
        // INFERRED and VERIFIED_FACT claims must carry an evidence reference.
        if (classification == FactClassification.INFERRED ||
            classification == FactClassification.VERIFIED_FACT
        ) {
            // Null, empty and whitespace-only references all fail, while every other
            // classification may pass null.
            require(!evidenceReference.isNullOrBlank()) {
                "$classification requires an evidence reference"
            }
        }
        val fact = CompanyFact(
            factId = newId(),
            tenantId = ctx.tenantId,
            domain = domain,
            claim = claim,
            classification = classification,
            source = source,
            sourceType = sourceType,
            sourceAuthority = sourceAuthority,
            evidenceReference = evidenceReference,
            confidence = confidence,
            freshness = FactFreshness.CURRENT,
            observedAt = observedAt,
            verifiedAt = verifiedAt,
            verifiedBy = verifiedBy,
            reviewDue = reviewDue,
            traceId = traceId,
        )
        repo.insertFact(fact)
        // Domain and classification are enum values interpolated without esc, and the claim text
        // itself is not put in the payload.
        audit(ctx.tenantId, fact.factId, "FACT_REGISTERED", "{\"domain\":\"$domain\",\"classification\":\"$classification\"}")
        return fact
    }

    /**
     * UNKNOWN skips the evidence check in registerFact, so these facts are stored with a null
     * evidenceReference and confidence 0.
     */
    fun registerUnknown(
        ctx: TenantContext,
        domain: FinanceDomain,
        claim: String,
        source: String = "gap-analysis",
        traceId: String = newId(),
    ): CompanyFact = registerFact(
        ctx = ctx,
        domain = domain,
        claim = claim,
        classification = FactClassification.UNKNOWN,
        source = source,
        sourceType = FactSourceType.EXECUTIVE_INFERENCE,
        sourceAuthority = "calder",
        traceId = traceId,
    )

    /**
     * Overwrites the previous classification with STALE and keeps the reason only in the audit
     * payload, so a second call updates and audits again.
     */
    fun markStale(ctx: TenantContext, factId: String, reason: String): CompanyFact {
        val fact = repo.loadFact(ctx.tenantId, factId) ?: throw UnknownCommercialRecord("fact", factId)
        val updated = fact.copy(
            classification = FactClassification.STALE,
            freshness = FactFreshness.STALE,
        )
        repo.updateFact(updated)
        audit(ctx.tenantId, factId, "FACT_STALE", "{\"reason\":\"${esc(reason)}\"}")
        return updated
    }

    fun markContradicted(
        ctx: TenantContext,
        factId: String,
        contradictoryEvidence: List<String>,
        reason: String,
    ): CompanyFact {
        // Checked before the load, so an empty list fails without any repository call.
        require(contradictoryEvidence.isNotEmpty()) { "contradiction requires evidence references" }
        val fact = repo.loadFact(ctx.tenantId, factId) ?: throw UnknownCommercialRecord("fact", factId)
        val updated = fact.copy(
            classification = FactClassification.CONTRADICTED,
            contradictoryEvidence = fact.contradictoryEvidence + contradictoryEvidence,
        )
        repo.updateFact(updated)
        // Records only how many references this call added, not their values.
        audit(ctx.tenantId, factId, "FACT_CONTRADICTED", "{\"reason\":\"${esc(reason)}\",\"evidence\":${contradictoryEvidence.size}}")
        return updated
    }

    fun supersede(
        ctx: TenantContext,
        oldFactId: String,
        superseding: CompanyFact,
    ): CompanyFact {
        // Loading the old fact first means a missing id throws before the superseding fact can be
        // inserted.
        val old = repo.loadFact(ctx.tenantId, oldFactId) ?: throw UnknownCommercialRecord("fact", oldFactId)
        require(superseding.tenantId == ctx.tenantId) { "superseding fact must share the tenant scope" }
        // A superseding fact already stored under this tenant is not rewritten with the passed
        // values.
        if (repo.loadFact(ctx.tenantId, superseding.factId) == null) repo.insertFact(superseding)
        // Only supersededBy changes, so the old fact keeps its classification and freshness.
        val updated = old.copy(supersededBy = superseding.factId)
        repo.updateFact(updated)
        audit(
            ctx.tenantId, oldFactId, "FACT_SUPERSEDED",
            "{\"by\":\"${superseding.factId}\"}",
        )
        return superseding
    }

    fun facts(ctx: TenantContext, domain: FinanceDomain? = null): List<CompanyFact> =
        repo.loadFacts(ctx.tenantId, domain)

    fun unknowns(ctx: TenantContext): List<CompanyFact> =
        repo.loadFactsByClassification(ctx.tenantId, FactClassification.UNKNOWN)

    private fun audit(
        tenantId: String,
        aggregateId: String,
        eventType: String,
        payload: String,
    ) {
        // Every event is filed under entity type "company-fact", with the fact id as its entity
        // id.
        commercialRepo.insertCommercialAudit(
            tenantId = tenantId,
            eventType = eventType,
            entityType = "company-fact",
            entityId = aggregateId,
            payloadJson = payload,
        )
    }

    private fun newId(): String = UUID.randomUUID().toString()

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again; for example, a"b\ becomes a\"b\\.
     */
    private fun esc(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
