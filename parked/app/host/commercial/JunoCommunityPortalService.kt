package app.host.commercial

import app.host.persistence.Database
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json

// Serves the community portal and gathers the workspace data for a tenant.
class JunoCommunityPortalService(
    private val database: Database? = null,
    private val sqlServerJdbcUrl: String? = null,
    private val rhysRevenuePortalService: RhysRevenuePortalService? = null
) {

    /**
     * Single shared Json instance, configured once at construction by configureJson.
     */
    private val json = Json { configureJson(this) }
    /**
     * Per-tenant cache keyed by tenantId; ConcurrentHashMap allows concurrent snapshot requests
     * for different tenants without external locking.
     */
    private val stateByTenant = ConcurrentHashMap<String, PersistedJunoCommunityState>()

    /**
     * Each call reloads or seeds the tenant's state and recomputes intelligence, loop proof and
     * Q&A, so the snapshot reflects state at call time.
     */
    fun getWorkspaceSnapshot(tenantId: String): JunoCommunityWorkspaceSnapshotDto {
        val state = loadOrSeedState(tenantId)
        // Timestamp is ISO-8601 UTC text from Instant.toString, taken once so every field of this
        // snapshot shares it.
        val now = Instant.now().toString()
        val intelligence = computeIntelligence(state)
        val loopProof = buildFirstRealInteractionLoopProof(state)
        // Fixed set of relationship-memory questions answered against the current state.
        val canonicalQa = listOf(
            queryRelationshipMemory(tenantId, JunoMemoryQueryRequest("Who has interacted with us repeatedly?")),
            queryRelationshipMemory(tenantId, JunoMemoryQueryRequest("What did this person ask last time?", "Alex Morgan")),
            queryRelationshipMemory(tenantId, JunoMemoryQueryRequest("Have we already answered this?", "PO / credit-release invoice onboarding")),
            queryRelationshipMemory(tenantId, JunoMemoryQueryRequest("Who appears interested in CALDER?")),
            queryRelationshipMemory(tenantId, JunoMemoryQueryRequest("Which people have advocated for COLTER?")),
            queryRelationshipMemory(tenantId, JunoMemoryQueryRequest("What recurring concerns are we hearing?"))
        )
        // Constructor arguments are positional, so this order must match the DTO's parameter
        // order.
        return JunoCommunityWorkspaceSnapshotDto(
            tenantId,
            now,
            canonicalMandate(),
            JunoProductionAcceptanceMatrixDto(),
            state.identities,
            state.interactions,
            canonicalEzraContentContexts(),
            state.ezraBrandEscalations,
            state.rhysCommercialHandoffs,
            state.ariaGrowthFeedbackSignals,
            state.reputationalEscalations,
            intelligence,
            loopProof,
            canonicalQa
        )
    }
}
