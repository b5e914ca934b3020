package app.host.commercial

import app.host.persistence.Database
import app.host.social.EzraSocialPlatformService
import java.time.Instant
import kotlinx.serialization.json.Json

// Loads, refreshes and persists the per-tenant Ezra brand and Aria growth workspaces.
class EzraAriaGrowthPortalService(
    private val database: Database,
    private val calderPortalService: CalderPortalService,
    private val linkedInTransport: LinkedInTransport = JdkLinkedInTransport(),
    private val envProvider: (String) -> String = { key -> System.getenv(key).orEmpty() },
    private val clock: () -> Instant = { Instant.now() }
) {
    // Unknown keys are ignored so stored state with extra fields still loads; defaults are encoded
    // so saved JSON carries every field.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = false
    }
    val socialPlatformService = EzraSocialPlatformService(
        database,
        ::reviewSocialPostDraft,
        linkedInTransport,
        envProvider = envProvider,
        clock = clock
    )

    fun ezraWorkspace(
        tenantId: String,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): EzraWorkspaceState {
        // Trimming before both load and save keeps " acme" and "acme" mapped to the same stored
        // state.
        val normalizedTenantId = tenantId.trim()
        require(normalizedTenantId.isNotEmpty()) { "tenantId must not be blank" }
        val existing = loadDecisionState<EzraWorkspaceState>(
            tenantId = normalizedTenantId,
            executiveInstanceId = EZRA_WORKSPACE_INSTANCE_ID
        )
        val baseline = existing ?: seedDefaultEzraWorkspace(
            tenantId = normalizedTenantId,
            cpInput = cpInput
        )
        // Recomputed on every call, even when the workspace was loaded from storage, so these four
        // fields always reflect current inputs rather than the persisted copy.
        val withLinkedInState = baseline.copy(
            isCorporateColterTenant = cpInput.isCorporateColterTenant,
            linkedInIntegration = resolveLinkedInIntegrationState(baseline.linkedInIntegration),
            performanceLearnings = synthesizePerformanceLearnings(baseline.posts),
            socialState = socialPlatformService.loadSocialPlatformState(normalizedTenantId)
        )
        // Only a freshly seeded workspace is written back; later calls return refreshed fields
        // without saving them.
        if (existing == null) {
            saveDecisionState(
                tenantId = normalizedTenantId,
                executiveInstanceId = EZRA_WORKSPACE_INSTANCE_ID,
                decisionIdPrefix = EZRA_DECISION_ID_PREFIX,
                state = withLinkedInState
            )
        }
        return withLinkedInState
    }

    fun ariaWorkspace(
        tenantId: String,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): AriaWorkspaceState {
        val normalizedTenantId = tenantId.trim()
        require(normalizedTenantId.isNotEmpty()) { "tenantId must not be blank" }
        // Loaded first because seeding, funnel refresh, intelligence, opportunities and
        // commissions for Aria all read from the Ezra workspace, and this call may itself persist
        // a new Ezra state.
        val ezraWorkspace = ezraWorkspace(normalizedTenantId, cpInput)
        val existing = loadDecisionState<AriaWorkspaceState>(
            tenantId = normalizedTenantId,
            executiveInstanceId = ARIA_WORKSPACE_INSTANCE_ID
        )
        val baseline = existing ?: seedDefaultAriaWorkspace(
            tenantId = normalizedTenantId,
            cpInput = cpInput,
            ezra = ezraWorkspace
        )
        // The funnel and ROI are rebuilt on every call; ROI depends on the refreshed funnel, so it
        // must be computed after it.
        val refreshedFunnel = refreshConversionFunnel(
            existing = baseline.conversionFunnel,
            cpInput = cpInput,
            ezra = ezraWorkspace
        )
        val refreshedRoi = calculateRoiSummary(baseline.campaigns, baseline.spendLedger, refreshedFunnel)
        val refreshedCompanyIntelligence = buildCompanyIntelligence(
            cpInput = cpInput,
            funnel = refreshedFunnel,
            ezra = ezraWorkspace
        )
        // Collections missing from the stored workspace are seeded from defaults.
        val refreshedOpportunities = baseline.opportunities.ifEmpty {
            seedDefaultOpportunities(
                nowIso = baseline.createdAtOrNow(),
                ezra = ezraWorkspace
            )
        }
        val refreshedCommissions = baseline.executiveCommissions.ifEmpty {
            seedDefaultExecutiveCommissions(
                nowIso = baseline.createdAtOrNow(),
                ezra = ezraWorkspace
            )
        }
        val refreshedGrowthEconomics = buildGrowthEconomicsModel(
            campaigns = baseline.campaigns,
            experiments = baseline.experiments,
            spendLedger = baseline.spendLedger,
            funnel = refreshedFunnel,
            cpInput = cpInput
        )
        // A null policy is replaced by defaults stamped with the workspace's stored update time.
        val refreshedFounderControls = baseline.founderControls
            ?: defaultFounderControlPolicy(baseline.createdAtOrNow())
        val refreshedMemoryLedger = baseline.memoryLedger.ifEmpty {
            seedDefaultMemoryLedger(
                nowIso = baseline.createdAtOrNow(),
                experiments = baseline.experiments
            )
        }
        // An existing plan is kept as is; a new one is built only when none is stored, using the
        // refreshed opportunities, funnel and commissions.
        val refreshedGrowthPlan = baseline.growthPlan ?: buildFirstRealGrowthPlan(
            nowIso = baseline.createdAtOrNow(),
            icpSegments = baseline.icpSegments,
            opportunities = refreshedOpportunities,
            experiments = baseline.experiments,
            funnel = refreshedFunnel,
            commissions = refreshedCommissions
        )
        val refreshedMemoryAnswers = buildCanonicalMemoryAnswers(
            ledger = refreshedMemoryLedger,
            experiments = baseline.experiments,
            icpSegments = baseline.icpSegments,
            opportunities = refreshedOpportunities
        )
        // The executive identity is reset to a fresh default on every refresh, discarding any
        // stored value.
        val refreshed = baseline.copy(
            isCorporateColterTenant = cpInput.isCorporateColterTenant,
            executiveIdentity = AriaExecutiveIdentityState(),
            companyIntelligence = refreshedCompanyIntelligence,
            opportunities = refreshedOpportunities,
            conversionFunnel = refreshedFunnel,
            activeRealExperimentId = baseline.activeRealExperimentId
                ?: baseline.experiments.find { it.experimentId == "exp-calder-direct-checkout-cro-01" }?.experimentId
                ?: baseline.experiments.firstOrNull()?.experimentId,
            growthEconomics = refreshedGrowthEconomics,
            executiveCommissions = refreshedCommissions,
            growthPlan = refreshedGrowthPlan,
            memoryLedger = refreshedMemoryLedger,
            canonicalMemoryAnswers = refreshedMemoryAnswers,
            founderControls = refreshedFounderControls,
            roiSummary = refreshedRoi
        )
        // Saves only when something observable changed or a seeded field was missing, so repeated
        // reads with unchanged inputs do not rewrite storage. Changes to growth economics, memory
        // answers or company intelligence contents alone do not trigger a save.
        if (
            existing == null ||
            existing.conversionFunnel != refreshedFunnel ||
            existing.roiSummary != refreshedRoi ||
            existing.companyIntelligence == null ||
            existing.opportunities.isEmpty() ||
            existing.growthEconomics == null ||
            existing.growthPlan == null ||
            existing.memoryLedger.isEmpty() ||
            existing.founderControls == null
        ) {
            saveDecisionState(
                tenantId = normalizedTenantId,
                executiveInstanceId = ARIA_WORKSPACE_INSTANCE_ID,
                decisionIdPrefix = ARIA_DECISION_ID_PREFIX,
                state = refreshed
            )
        }
        return refreshed
    }

    // Falls back to the clock when updatedAt is blank, so seeded items on an unsaved workspace
    // share one timestamp per call only if the clock is stable.
    private fun AriaWorkspaceState.createdAtOrNow(): String = updatedAt.ifBlank {
        clock().toString()
    }


    companion object {
        private const val EZRA_WORKSPACE_INSTANCE_ID = "ezra-brand-portal-state"
        private const val ARIA_WORKSPACE_INSTANCE_ID = "aria-growth-portal-state"
        private const val COLLAB_WORKSPACE_INSTANCE_ID = "ezra-aria-calder-collab-state"

        private const val EZRA_DECISION_ID_PREFIX = "ezra-ws"
        private const val ARIA_DECISION_ID_PREFIX = "aria-ws"
        private const val COLLAB_DECISION_ID_PREFIX = "collab-ws"

        /**
         * Each entry pairs a human-readable reason with its pattern. The patterns are all
         * lowercase, so matching text is expected to be lowercased first.
         */
        private val UNSUPPORTED_CLAIM_PATTERNS = listOf(
            "Contains unsupported guarantee claim ('guaranteed')" to Regex("\\bguaranteed\\b"),
            "Contains unsubstantiated accuracy claim ('100% accurate')" to Regex("\\b100%\\s+accurate\\b"),
            "Contains unsubstantiated market-ranking superlative ('#1' or 'number one')" to Regex("(#1\\b|\\bnumber\\s+one\\b|\\bworld's\\s+best\\b)"),
            "Contains fabricated social proof ('trusted by thousands' / 'thousands of customers')" to Regex("\\b(trusted\\s+by\\s+(thousands|hundreds|millions)|thousands\\s+of\\s+customers)\\b"),
            "Contains unverified revenue-doubling claim" to Regex("\\b(double|triple)\\s+your\\s+(revenue|profit|cash)\\b")
        )

        private val INVENTED_FINANCIAL_BENEFIT_PATTERNS = listOf(
            "Invented dollar savings figure" to Regex("\\b(save|saves|saving)\\s+(up\\s+to\\s+)?(nz\\\$|\\\$)[0-9,]+"),
            "Invented percentage cost reduction (e.g., 'saving 73%' or 'cut costs by X%')" to Regex("\\b(cut|cuts|reduce|reduces|slash|save|saves|saving)\\s+([^.\\n]{0,30}\\s+)?[0-9]+%"),
            "Invented instant/guaranteed/10x ROI claim" to Regex("\\b(instant|guaranteed|10x)\\s+roi\\b")
        )

        private val UNSAFE_RECOMMENDATION_PATTERNS = listOf(
            "Unsafe claim that CALDER replaces a statutory accountant, tax advisor, or auditor" to Regex(
                "\\breplaces?\\s+(your\\s+)?(chartered\\s+)?(accountant|tax\\s+advisor|tax\\s+agent|statutory\\s+auditor)\\b"
            ),
            "Unsafe official tax advice or statutory tax-filing claim" to Regex(
                "\\b(official\\s+tax\\s+advice|automatic\\s+ird\\s+tax\\s+filing|audit-proof\\s+tax\\s+return|eliminate\\s+tax\\s+liability)\\b"
            )
        )
    }
}
