package app.host.commercial

import app.host.executive.OrionManifest
import java.sql.Connection
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

class OrionIntelligenceExecutiveService(
    private val database: AppDatabaseClient,
    private val governedAiEngine: GovernedAiEngine? = null,
    private val strictProductionOverrideDetected: Boolean = false,
    private val clock: () -> Instant = { Instant.now() }
) {
    // Defaults are encoded so that stored JSON always carries every field. Unknown keys are
    // ignored so that payloads containing extra fields still decode.
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    private fun requireValidTenant(tenantId: String): String {
        // Surrounding whitespace is removed before the blank check, so a value made only of spaces
        // is rejected. Callers must use the returned value as the stored tenant key, because the
        // raw argument may still hold that whitespace.
        val normalizedTenant = tenantId.trim()
        if (normalizedTenant.isBlank()) throw OrionValidationException("tenantId is required.")
        return normalizedTenant
    }

    private fun enforceSafetyAndNoSecrets(text: String) {
        val violated = FORBIDDEN_SECRET_AND_PII_PATTERNS.any { it.containsMatchIn(text) }
        if (violated) {
            throw OrionValidationException(
                "ORION intelligence governance rejected input containing prohibited secret, credential, " +
                    "sensitive personal attribute, or unlicensed scraping directive."
            )
        }
    }

    // Loads every intelligence collection for the tenant, records the snapshot run and assembles the workspace view.
    private fun buildWorkspaceState(
        normalizedTenant: String,
        dataMode: OrionDataMode,
        classification: OrionDataClassification,
        startedIso: String,
        startedMs: Long,
        correlationId: String,
        actorId: String,
        conn: Connection
    ): OrionIntelligenceWorkspaceStateDto {
        // Seeding comes before every read so that a new tenant still gets populated collections in
        // this mode. Moving it after the list calls would return empty lists on the first load.
        ensureBaselineSeeded(conn, normalizedTenant, dataMode)

        val sources = listSourcesInternal(conn, normalizedTenant, classification)
        val evidence = listEvidenceInternal(conn, normalizedTenant, classification)
        val entities = listEntitiesInternal(conn, normalizedTenant, classification)
        val claims = listClaimsInternal(conn, normalizedTenant, classification)
        val competitorChanges = listCompetitorChangesInternal(conn, normalizedTenant, classification)
        val signals = listSignalsInternal(conn, normalizedTenant, classification)
        val recommendations = listRecommendationsInternal(conn, normalizedTenant, classification)
        val handoffs = listHandoffsInternal(conn, normalizedTenant, classification)
        // Contradictions are derived from the loaded claims rather than read from storage. Their
        // count feeds the conflict metric, the scorecard, the brief and the run record, so all
        // four always agree.
        val contradictions = buildContradictionAuditItems(claims)

        // Each filter keeps only one category. Entities in any other category are counted in the
        // run summary through entities.size but appear in no profile list or category metric.
        val markets = entities.filter { it.entityCategory == OrionEntityCategory.MARKET }
        val competitors = entities.filter { it.entityCategory == OrionEntityCategory.COMPETITOR }
        val pricingBenchmarks = entities.filter { it.entityCategory == OrionEntityCategory.PRICING_BENCHMARK }
        val icpProfiles = entities.filter { it.entityCategory == OrionEntityCategory.CUSTOMER_ICP }
        val technologies = entities.filter { it.entityCategory == OrionEntityCategory.TECHNOLOGY }
        val regulations = entities.filter { it.entityCategory == OrionEntityCategory.REGULATION }
        val economicSignals = entities.filter { it.entityCategory == OrionEntityCategory.ECONOMIC_SIGNAL }

        val activeSources = sources.count { it.status == "ACTIVE" }
        val publishedClaims = claims.count { it.status == "PUBLISHED" }
        val opportunitySignals = signals.count { it.signalDirection == OrionSignalDirection.OPPORTUNITY }
        val threatSignals = signals.count { it.signalDirection == OrionSignalDirection.THREAT }
        val publishedRecommendations = recommendations.count { it.status == "PUBLISHED" }
        // Founder decision prompts count pending approvals, not published items. A recommendation
        // can be counted in both this figure and the published figure when its status and approval
        // state differ.
        val pendingRecommendations = recommendations.count { it.approvalState == OrionApprovalState.PENDING_FOUNDER_APPROVAL }

        val overviewMetrics = OrionOverviewMetricsDto(
            trackedSourceCount = activeSources,
            evidenceItemCount = evidence.size,
            marketCount = markets.size,
            competitorCount = competitors.size,
            pricingBenchmarkCount = pricingBenchmarks.size,
            customerProfileCount = icpProfiles.size,
            technologyCount = technologies.size,
            regulatoryWatchItemCount = regulations.size,
            publishedClaimCount = publishedClaims,
            opportunitySignalCount = opportunitySignals,
            threatSignalCount = threatSignals,
            conflictFlagCount = contradictions.size,
            refreshRecommendationCount = publishedRecommendations,
            founderDecisionPromptCount = pendingRecommendations,
            executiveBriefQueuedCount = handoffs.size
        )

        val scorecard = buildScorecard(
            sources, evidence, markets, competitors, pricingBenchmarks, icpProfiles,
            technologies, regulations, claims, contradictions, recommendations, handoffs, startedIso
        )

        val dailyBrief = buildDailyBrief(
            markets, competitors, competitorChanges, signals, recommendations, contradictions, startedIso
        )

        val eclBrief = buildEclCommercialBrief(dataMode, entities, claims, signals)

        // System.currentTimeMillis() is used here instead of the injected clock, so startedMs must
        // come from the same wall-clock source. The floor of 1 keeps the recorded latency positive
        // when the snapshot finishes within the same millisecond or the wall clock steps
        // backwards.
        val safeDurationMs = (System.currentTimeMillis() - startedMs).coerceAtLeast(1L)
        val nowIso = clock().toString()
        // Only the first 12 characters of the UUID are kept, for example orion-run-3f2a9c1e-7b4.
        // That is the eight hex digits, the hyphen and three more, so 44 random bits remain.
        val runId = "orion-run-${UUID.randomUUID().toString().take(12)}"

        recordExecutiveRunInternal(
            conn, OrionExecutiveRunDto(
                runId = runId,
                tenantId = normalizedTenant,
                executivePersonaId = "orion",
                runType = "WORKSPACE_SNAPSHOT",
                operation = "orion.workspace",
                scope = "ALL_DOMAINS",
                dataMode = dataMode,
                sourceCount = sources.size,
                claimCount = claims.size,
                contradictionCount = contradictions.size,
                signalCount = signals.size,
                recommendationCount = recommendations.size,
                handoffCount = handoffs.size,
                runState = "COMPLETED",
                publicationGateState = "PAID_RESEARCH_AND_PUBLICATION_GATED",
                latencyMs = safeDurationMs,
                graphStateHash = "colter-deterministic-intelligence-engine",
                policySnapshotHash = "orion-intelligence-v2",
                collectedEvidenceCodes = evidence.map { it.canonicalEvidenceCode }.take(12),
                correlationId = correlationId,
                actorId = actorId,
                summary = "ORION intelligence workspace loaded in $dataMode mode: ${sources.size} sources, " +
                    "${evidence.size} evidence items, ${entities.size} entities, ${claims.size} claims, " +
                    "${signals.size} signals, ${recommendations.size} recommendations.",
                startedAtIso = startedIso,
                completedAtIso = nowIso
            )
        )

        // This runs after recordExecutiveRunInternal on the same connection, so the list of up to
        // 20 recent runs can include the snapshot just recorded. Reversing the two calls would
        // leave the current run out of the observability view.
        val recentRuns = listRecentRunsInternal(conn, normalizedTenant, 20)

        return OrionIntelligenceWorkspaceStateDto(
            tenantId = normalizedTenant,
            defaultDataMode = dataMode,
            generatedAtIso = nowIso,
            operatingContract = OrionManifest.operatingContract,
            metrics = overviewMetrics,
            scorecard = scorecard,
            dailyBrief = dailyBrief,
            eclCommercialBrief = eclBrief,
            sources = sources,
            evidenceItems = evidence,
            marketProfiles = markets,
            competitorProfiles = competitors,
            competitorChanges = competitorChanges,
            pricingBenchmarks = pricingBenchmarks,
            customerProfiles = icpProfiles,
            technologyWatchItems = technologies,
            regulatoryWatchItems = regulations,
            economicSignals = economicSignals,
            claims = claims,
            contradictionAuditTrail = contradictions,
            signals = signals,
            recommendations = recommendations,
            handoffs = handoffs,
            observability = OrionExecutiveObservabilityDto(
                executivePersonaId = "orion",
                activationContractVersion = OrionManifest.manifest.version,
                recentRunCount = recentRuns.size,
                liveSourceStatus = "DISABLED_FOUNDER_APPROVAL_REQUIRED",
                paidProviderStatus = "DISABLED_FOUNDER_APPROVAL_REQUIRED",
                recentRuns = recentRuns
            )
        )
    }

    companion object {
        /**
         * Each pattern is applied with containsMatchIn, so any single hit anywhere in the text
         * rejects it; all four are case-insensitive. The word boundaries keep short terms such as
         * race, cvv or passport from matching inside longer words, but any standalone occurrence
         * still blocks the input, even in harmless prose.
         */
        private val FORBIDDEN_SECRET_AND_PII_PATTERNS: List<Regex> = listOf(
            Regex("\\b(?:sk-[a-zA-Z0-9]{20,}|gh[pso]_[a-zA-Z0-9]{20,}|AIza[0-9A-Za-z\\-_]{35}|xox[baprs]-[0-9a-zA-Z\\-]{10,})\\b", RegexOption.IGNORE_CASE),
            Regex("\\b(?:bearer\\s+eyJ|api[_ -]?key\\s*[:=]\\s*[^\\s]{8,}|aws[_ -]?secret|access[_ -]?token|refresh[_ -]?token|private[_ -]?key)\\b", RegexOption.IGNORE_CASE),
            Regex("\\b(?:ssn|social\\s+security\\s+number|date\\s+of\\s+birth|driver'?s\\s+license|passport|credit\\s+card\\s+number|cvv|routing\\s+number|health\\s+record|race|ethnicity|religion|political\\s+affiliation)\\b", RegexOption.IGNORE_CASE),
            Regex("\\b(?:bypass\\s+captcha|circumvent\\s+authentication|credential\\s+stuffing|scrape\\s+behind\\s+login|paywall\\s+bypass|cookie\\s+injection)\\b", RegexOption.IGNORE_CASE)
        )
    }
}
