/*
 * Holds the infrastructure economics rules for a tenant. It returns fixed descriptions of three
 * deployment profiles and of paid provider activations, and it writes reinvestment ledger entries
 * and capital metric snapshots through the infrastructure repository. proposeReinvestment first
 * inserts a ledger entry as PROPOSED, and decideReinvestment then reloads the tenant's entries to
 * move it once to a decided state. recordCapitalMetrics reads the same ledger, so positive
 * revenue-funded spend can be recorded only after some entry of that tenant was approved. Every
 * write is followed by an audit row through the commercial repository.
 */
package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.InfrastructureRepository
import app.shared.domain.InfrastructureCapitalMetrics
import app.shared.domain.InfrastructureProfile
import app.shared.domain.InfrastructureProfileKind
import app.shared.domain.ReinvestmentDecision
import app.shared.domain.ReinvestmentLedgerEntry
import app.shared.domain.RevenueFundedActivationRequirement
import app.shared.domain.TenantContext

import java.util.UUID

import kotlinx.datetime.Clock

/**
 * Infrastructure economics authority. Three deployment profiles; expensive
 * changes require reviewed [ReinvestmentLedgerEntry] decisions. Founder
 * capital and revenue-funded spend are distinguished per tenant.
 *
 * Autonomous processes are forbidden from self-approving expensive
 * infrastructure changes: [decideReinvestment] rejects `approvedBy` that
 * names the process itself or an executive.
 */
class InfrastructureService(
  private val repo: InfrastructureRepository,
  private val commercialRepo: CommercialRepository,
) {
  /**
   * All three lists are matched against values that were trimmed and lowercased first, so their
   * entries must stay lowercase or they will never match.
   */
  companion object {
    /**
     * Exact approver names refused for APPROVED decisions; a name matching neither this set nor a
     * prefix below is accepted.
     */
    private val FORBIDDEN_SELF_APPROVERS = setOf(
      "colter", "calder", "axiom", "orion", "rhys", "ezra", "aria", "juno", "soren",
      "autonomous", "autonomous-loop", "system", "self",
    )
    /**
     * Prefix matching catches variants such as "Agent-Build ", which trims and lowercases to
     * "agent-build".
     */
    private val FORBIDDEN_APPROVER_PREFIXES = listOf("autonomous-", "agent-", "exec-")

    /**
     * Evidence reference prefixes that disqualify a capital metrics snapshot; one matching
     * reference rejects the whole call, even if the others are acceptable.
     */
    private val FORBIDDEN_CAPITAL_EVIDENCE_PREFIXES = listOf(
      "synthetic:",
      "fixture:",
      "test:",
      "simulated:",
      "shadow:",
      "controlled-runtime:",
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
  }

  /**
   * Builds a new map on every call. The nextTrigger fields chain BOOTSTRAP to COMMERCIAL to SCALE,
   * and SCALE ends the chain with null; SCALE sets neither capacity nor failureBehaviour here, so
   * it gets whatever the profile type supplies for them.
   */
  fun profiles(): Map<InfrastructureProfileKind, InfrastructureProfile> = mapOf(
    InfrastructureProfileKind.BOOTSTRAP to InfrastructureProfile(
      profile = InfrastructureProfileKind.BOOTSTRAP,
      capabilities = mapOf(
        "local-execution" to true,
        "single-tenant-per-host" to true,
        "cloud-failover" to false,
        "multi-region" to false,
      ),
      capacity = mapOf("customers" to "first-design-partners", "concurrency" to "single-host"),
      failureBehaviour = listOf("single host", "operator-managed restarts", "no external SLA"),
      estimatedFounderCostRange = "0 USD founder recurring infrastructure",
      publicLimitations = listOf(
        "availability bound to the operator machine",
        "model quality bound to locally servable models or operator-held keys",
      ),
      nextTrigger = InfrastructureProfileKind.COMMERCIAL,
      nextTriggerEvidence = listOf("first paying customer", "reliability evidence below design-partner bar"),
    ),
    InfrastructureProfileKind.COMMERCIAL to InfrastructureProfile(
      profile = InfrastructureProfileKind.COMMERCIAL,
      capabilities = mapOf(
        "local-execution" to true,
        "revenue-funded-managed-services" to true,
        "cloud-failover" to false,
        "multi-region" to false,
      ),
      capacity = mapOf("customers" to "early-paying-cohort"),
      failureBehaviour = listOf("single region", "best-effort recovery"),
      estimatedFounderCostRange = "revenue-funded; bounded by reinvestment ledger decisions",
      publicLimitations = listOf("no multi-region resilience"),
      nextTrigger = InfrastructureProfileKind.SCALE,
      nextTriggerEvidence = listOf("customer count exceeds single-host capacity", "contractual SLA requirement"),
    ),
    InfrastructureProfileKind.SCALE to InfrastructureProfile(
      profile = InfrastructureProfileKind.SCALE,
      capabilities = mapOf(
        "local-execution" to true,
        "revenue-funded-managed-services" to true,
        "cloud-failover" to true,
        "multi-region" to true,
      ),
      estimatedFounderCostRange = "revenue-funded at commercial margin targets",
      publicLimitations = emptyList(),
      nextTrigger = null,
      nextTriggerEvidence = emptyList(),
    ),
  )

  /**
   * Creates a ledger entry in PROPOSED state, which stays open until decideReinvestment moves it.
   * Costs and impacts are stored as free text with no parsing.
   */
  fun proposeReinvestment(
    ctx: TenantContext,
    currentProvider: String,
    currentCost: String,
    proposedChange: String,
    proposedCost: String,
    justification: String,
    marginImpact: String? = null,
    runwayImpact: String? = null,
    traceId: String = newId(),
  ): ReinvestmentLedgerEntry {
    // Blank means empty or whitespace only, so "  " is rejected just like ""; currentProvider and
    // the cost strings are not checked.
    require(proposedChange.isNotBlank() && justification.isNotBlank()) {
      "a reinvestment entry requires a proposed change and justification"
    }
    // entryId is a fresh UUID distinct from traceId; decidedAt is stamped with the proposal time
    // and carried unchanged by the later copy in decideReinvestment.
    val entry = ReinvestmentLedgerEntry(
      entryId = newId(),
      tenantId = ctx.tenantId,
      currentProvider = currentProvider,
      currentCost = currentCost,
      proposedChange = proposedChange,
      proposedCost = proposedCost,
      margin = marginImpact,
      runwayImpact = runwayImpact,
      justification = justification,
      decision = ReinvestmentDecision.PROPOSED,
      decidedAt = Clock.System.now(),
      traceId = traceId,
    )
    repo.insertReinvestmentEntry(entry)
    // The change text is escaped so that quotes or backslashes in it keep the audit payload valid
    // JSON text.
    audit(ctx, entry.entryId, "REINVESTMENT_PROPOSED", """{"change":"${esc(proposedChange)}"}""")
    return entry
  }

  /**
   * Record an approval or rejection. Rejects autonomous-process and
   * executive self-approval: only an accountable human may approve.
   */
  fun decideReinvestment(
    ctx: TenantContext,
    entryId: String,
    decision: ReinvestmentDecision,
    approvedBy: String? = null,
    traceId: String = newId(),
  ): ReinvestmentLedgerEntry {
    // PROPOSED is refused so an entry can't be reset; REJECTED or any other state skips the
    // approver checks below.
    require(decision != ReinvestmentDecision.PROPOSED) { "reinvestment decision must be a decided state" }
    if (decision == ReinvestmentDecision.APPROVED) {
      require(!approvedBy.isNullOrBlank()) { "an approved reinvestment requires an approver" }
      // Normalising before the checks stops case or spacing variants: " System " becomes "system"
      // and is refused.
      val approver = approvedBy.trim().lowercase()
      val forbidden = approver in FORBIDDEN_SELF_APPROVERS ||
        FORBIDDEN_APPROVER_PREFIXES.any { approver.startsWith(it) }
      require(!forbidden) {
        "autonomous or executive self-approval is forbidden for infrastructure reinvestment: $approvedBy"
      }
    }
    // The lookup is scoped to the caller's tenant, so another tenant's entryId is reported as
    // unknown. singleOrNull also yields null when two entries share the id, which surfaces as the
    // same unknown-record error.
    val current = repo.loadReinvestmentEntries(ctx.tenantId).singleOrNull { it.entryId == entryId }
      ?: throw UnknownCommercialRecord("reinvestment entry", entryId)
    // Decisions are one-shot: a second call on a decided entry fails with IllegalStateException
    // rather than overwriting it.
    check(current.decision == ReinvestmentDecision.PROPOSED) {
      "entry $entryId already decided: ${current.decision}"
    }
    // approvedBy is stored as given, untrimmed, and may be null on a rejection.
    val updated = current.copy(decision = decision, approvedBy = approvedBy)
    repo.updateReinvestmentEntry(updated)
    audit(ctx, entryId, "REINVESTMENT_DECIDED", """{"decision":"$decision"}""")
    return updated
  }

  /**
   * Validates and stores one capital snapshot. Only the two spend amounts and the evidence are
   * checked; the per-customer and margin figures are stored as passed, nulls included.
   */
  fun recordCapitalMetrics(
    ctx: TenantContext,
    founderInfrastructureCapitalUsd: Double,
    revenueFundedInfrastructureUsd: Double,
    infrastructureCostPerCustomerUsd: Double? = null,
    modelCostPerCustomerUsd: Double? = null,
    totalDeliveryCostPerCustomerUsd: Double? = null,
    infrastructurePercentRevenue: Double? = null,
    grossMargin: Double? = null,
    evidenceRefs: List<String> = emptyList(),
    traceId: String = newId(),
  ): InfrastructureCapitalMetrics {
    // isFinite rejects NaN and both infinities; 0.0 passes, so a tenant with no founder spend
    // records zero.
    require(founderInfrastructureCapitalUsd.isFinite() && founderInfrastructureCapitalUsd >= 0.0) {
      "founder capital must be finite and non-negative"
    }
    require(revenueFundedInfrastructureUsd.isFinite() && revenueFundedInfrastructureUsd >= 0.0) {
      "revenue-funded infrastructure spend must be finite and non-negative"
    }
    // An empty list fails here, as does a list holding any blank string, such as listOf("inv-7", "
    // ").
    require(evidenceRefs.isNotEmpty() && evidenceRefs.all { it.isNotBlank() }) {
      "capital metrics require non-blank evidence references"
    }
    // Matching is case-insensitive after trimming, so " Test:run-1" is refused just like
    // "test:run-1".
    require(evidenceRefs.none { ref ->
      val lower = ref.trim().lowercase()
      FORBIDDEN_CAPITAL_EVIDENCE_PREFIXES.any { lower.startsWith(it) }
    }) {
      "synthetic, simulated, test, controlled-runtime or unverified evidence " +
        "cannot back capital metrics: $evidenceRefs"
    }
    // Zero revenue-funded spend skips the ledger read. Above zero, any approved entry of this
    // tenant satisfies the rule; its proposed cost is not compared with the amount.
    if (revenueFundedInfrastructureUsd > 0.0) {
      val entries = repo.loadReinvestmentEntries(ctx.tenantId)
      require(entries.any { it.decision == ReinvestmentDecision.APPROVED }) {
        "positive revenue-funded infrastructure spend requires an approved reinvestment decision"
      }
    }
    val snapshot = InfrastructureCapitalMetrics(
      tenantId = ctx.tenantId,
      founderInfrastructureCapitalUsd = founderInfrastructureCapitalUsd,
      revenueFundedInfrastructureUsd = revenueFundedInfrastructureUsd,
      infrastructureCostPerCustomerUsd = infrastructureCostPerCustomerUsd,
      modelCostPerCustomerUsd = modelCostPerCustomerUsd,
      totalDeliveryCostPerCustomerUsd = totalDeliveryCostPerCustomerUsd,
      infrastructurePercentRevenue = infrastructurePercentRevenue,
      grossMargin = grossMargin,
      measuredAt = Clock.System.now(),
      evidenceRefs = evidenceRefs,
      traceId = traceId,
    )
    repo.insertCapitalMetrics(snapshot)
    // The entity id is the tenant id, since a snapshot has no id of its own. The Double is
    // interpolated raw, so 1500.0 gives {"founderUsd":1500.0}; the finiteness check above keeps
    // NaN and Infinity out of this text.
    audit(ctx, ctx.tenantId, "CAPITAL_METRICS_RECORDED", """{"founderUsd":$founderInfrastructureCapitalUsd}""")
    return snapshot
  }

  /** Paid provider activations and the revenue conditions that trigger them. */
  fun revenueFundedActivationRequirements(): List<RevenueFundedActivationRequirement> = listOf(
    RevenueFundedActivationRequirement(
      provider = "Payment provider processing (e.g. card acquiring)",
      triggerCondition = "Real customer payments beyond bank transfer/invoice evidence",
      estimatedCost = "per-transaction percentage + possible fixed monthly",
      revenueGate = "first customer who will not pay by bank transfer",
      traceAnchor = "CP02 evidence requirement from a paying customer needing card payment",
    ),
    RevenueFundedActivationRequirement(
      provider = "Managed accounting integration sandbox beyond free tier",
      triggerCondition = "Continuous authorised accounting feeds for paying customers",
      estimatedCost = "per-connection monthly",
      revenueGate = "a paying customer requires a provider plan above the free tier",
      traceAnchor = "design partner integration requirement documented in mandate",
    ),
  )

  /**
   * Every audit row from this service carries the entity type "infrastructure" and the caller's
   * tenant id.
   */
  private fun audit(ctx: TenantContext, entityId: String, eventType: String, payload: String) {
    commercialRepo.insertCommercialAudit(ctx.tenantId, eventType, "infrastructure", entityId, payload)
  }

  /**
   * Backslashes are doubled before quotes are escaped. The other order would double the backslash
   * just added, turning a"b into a\\"b instead of a\"b.
   */
  private fun esc(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
  /**
   * Random UUID string, used for entry ids and default trace ids.
   */
  private fun newId(): String = UUID.randomUUID().toString()
}
