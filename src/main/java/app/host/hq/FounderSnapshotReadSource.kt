/*
 * Defines the tenant-scoped reads a founder snapshot is assembled from: latest and historical
 * observe data, shadow runs, company reality, decisions, facts, model workloads over a time
 * window, finance, and executive outputs. Apart from the authorised tenant id, every member takes
 * the tenant id as its first argument. Only the executive-output read has a body, returning an
 * empty list unless an implementation overrides it.
 */
package app.host.hq

import app.host.executive.ExecutiveOutputSnapshot
import app.shared.domain.CommercialDecisionRecord
import app.shared.domain.CompanyFact
import app.shared.domain.CompanyRealitySnapshot
import app.shared.domain.DecisionRecord
import app.shared.domain.ModelWorkloadRecord
import app.shared.domain.NettstayObserveSnapshot
import app.shared.domain.NettstayShadowRun
import kotlinx.datetime.Instant
import kotlin.time.Duration

interface FounderSnapshotReadSource {
    val authorisedTenantId: String

    fun latestObserve(tenantId: String): FounderSnapshotObserveRead

    fun observeHistory(tenantId: String, limit: Int): List<NettstayObserveSnapshot>

    fun shadowHistory(tenantId: String, limit: Int): List<NettstayShadowRun>

    fun companyReality(tenantId: String): CompanyRealitySnapshot

    fun companyBrainDecisions(tenantId: String): List<DecisionRecord>

    fun companyFacts(tenantId: String): List<CompanyFact>

    fun commercialDecisions(tenantId: String): List<CommercialDecisionRecord>

    fun modelWorkloads(tenantId: String, fromInclusive: Instant, toExclusive: Instant): List<ModelWorkloadRecord>

    fun finance(tenantId: String): FounderSnapshotFinanceRead

    /**
     * Executive outputs for the founder snapshot. Defaults to an empty list.
     */
    fun executiveOutputs(
        tenantId: String,
        asOf: Instant,
        maxAge: Duration,
        sourceObserveCycleId: String,
    ): List<ExecutiveOutputSnapshot> = emptyList()
}
