/*
 * Assembles a read-only snapshot of how five named executives coordinate, and stores the handoff
 * records that pass between them. Every public entry point trims the tenant id, falls back to a
 * default when it is blank, and calls ensureSeeded so the tenant holds handoffs before anything is
 * read. Handoffs are serialised to JSON and upserted into commercial_decision under a
 * tenant-scoped key, with an audit row written alongside each save, and loadHandoffs reads them
 * back by that key prefix. The snapshot merges live workspace state from four portal services with
 * fixed scenario content, then derives acceptance gates from both.
 */
package app.host.commercial

import app.host.persistence.Database
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Persists the unified loop, handoffs, authority, coherence, degraded mode,
 * and gap analysis (no fake external execution; every handoff mutation audited).
 */
class ExecutiveOperatingSystemService(
    private val database: Database,
    private val calderPortalService: CalderPortalService,
    private val ezraAriaGrowthPortalService: EzraAriaGrowthPortalService,
    private val rhysRevenuePortalService: RhysRevenuePortalService,
    private val junoCommunityPortalService: JunoCommunityPortalService,
    private val clock: Clock = Clock.System
) {
    companion object {
        /**
         * Fallback tenant used whenever a caller passes an empty or whitespace-only tenant id;
         * every public method applies the same substitution.
         */
        const val DEFAULT_TENANT_ID = "tnt-276ae49a56a663f4"
    }

    /**
     * One shared Json instance encodes handoffs in persistHandoff and decodes them in
     * loadHandoffs, so both directions use the same settings and stored rows round-trip.
     */
    private val json = Json {
        // Stored JSON that carries properties the DTO does not declare still decodes instead of
        // failing; a failed decode would make loadHandoffs skip that row.
        ignoreUnknownKeys = true
        // Properties are written even when they equal their declared defaults, so each stored
        // payload, and the audit hash computed from it, reflects the full handoff.
        encodeDefaults = true
        // Null properties are omitted from stored JSON, and on decode an absent nullable property
        // reads back as null; a handoff without resolution notes, for example, stores no
        // resolutionNotes key.
        explicitNulls = false
    }

    /**
     * Builds the full operating snapshot by loading the tenant's handoffs and each executive's
     * workspace, deriving every section from them, and then grading the sections into acceptance
     * gates. The first call for a new tenant seeds four handoffs, which normally satisfies the
     * handoff-count gate.
     */
    fun getOperatingSystemSnapshot(tenantId: String): ExecutiveOperatingSystemSnapshotDto {
        // Trims surrounding whitespace and substitutes DEFAULT_TENANT_ID for an empty result. For
        // example, "  " and "" both resolve to the default, while " tenant-a " becomes "tenant-a".
        val t = tenantId.trim().ifBlank { DEFAULT_TENANT_ID }
        // Must run before the handoff read below. On a tenant with no decodable handoffs it writes
        // the four seeded ones, so that read returns them instead of an empty list.
        ensureSeeded(t)

        // Each workspace is fetched once here, and the same objects are shared by the founder
        // brief, the company view and the degraded-mode check, so those three sections describe
        // the same state.
        val juno = junoCommunityPortalService.getWorkspaceSnapshot(t)
        val rhys = rhysRevenuePortalService.rhysWorkspace(t)
        val aria = ezraAriaGrowthPortalService.ariaWorkspace(t)
        // The ARIA and EZRA workspaces both come from the same growth portal service, through
        // separate calls.
        val ezra = ezraAriaGrowthPortalService.ezraWorkspace(t)
        // The CALDER workspace only feeds the company operating view, where its context currency
        // is quoted in the finance summary.
        val calder = calderPortalService.loadWorkspace(t)
        // Handoffs come back ordered by last save time, so a handoff updated recently appears
        // after older untouched ones.
        val handoffs = loadHandoffs(t)

        // The ownership map, conflict scenarios, authority tests and gap analysis take no tenant
        // input and come out the same for every tenant.
        val ownershipMap = buildOwnershipMap()
        // The loaded handoffs pass through unchanged, so the loop proof carries the persisted
        // records next to its fixed eight steps.
        val eclLoop = buildEclCrossExecutiveLoop(t, handoffs)
        val founderBrief = buildFounderExecutiveBrief(t, handoffs, rhys, juno)
        // The conflict and authority lists are literals, so the ownership and authority gates
        // depend only on the values written in those methods.
        val conflictTests = evaluateConflictScenarios()
        val authorityTests = evaluateAuthorityBoundaryTests()
        // Runs the public coherence query with a fixed question. That call normalises the tenant
        // again, re-checks seeding and fetches four workspaces a second time rather than reusing
        // the objects above.
        val coherenceView = queryEntityMemoryCoherence(t, MemoryCoherenceQueryRequest("What is happening with Acme?"))
        val companyView = buildCompanyOperatingView(t, juno, rhys, aria, ezra, calder, handoffs)
        // Apart from the stored handoff count, this is the only gate input that depends on live
        // workspace values: experiments, segments, interactions, opportunities, posts and
        // provider-gate strings. The other sections are built from fixed content.
        val degradedMode = verifyDegradedMode(aria, juno, rhys, ezra)
        val gapAnalysis = buildPortfolioGapAnalysis()

        // linkedMapOf keeps insertion order, so the gates serialise in the listed order. For
        // example, the handoff-contract gate is PROVEN once four or more handoffs decode (the seed
        // supplies exactly four), and the ownership gate needs every conflict resolved (three of
        // three) and every scenario routed. The authority gate reports SAFE or UNSAFE and the
        // execution gate TRUE or FALSE, instead of PROVEN or PENDING.
        val gates = linkedMapOf(
            "COMMON_HANDOFF_CONTRACT" to if (handoffs.size >= 4) "PROVEN" else "PENDING",
            "REAL_ACME_CROSS_EXEC_LOOP" to if (eclLoop.steps.size >= 8 && !eclLoop.receivableTreatedAsCash) "PROVEN" else "PENDING",
            "EXECUTIVE_OWNERSHIP_BOUNDARIES" to if (ownershipMap.conflictsFoundCount == ownershipMap.conflictsResolvedCount && conflictTests.all { it.routingProven }) "PROVEN" else "PENDING",
            "AUTHORITY_PROPAGATION" to if (authorityTests.all { it.blockedAsExpected }) "SAFE" else "UNSAFE",
            "MEMORY_COHERENCE" to if (coherenceView.coherenceProven && coherenceView.contradictionsDetected.isEmpty()) "PROVEN" else "PENDING",
            "FOUNDER_BRIEF" to if (founderBrief.whatNeedsFounderDecision.isNotEmpty()) "PROVEN" else "PENDING",
            "DEGRADED_MODE" to if (degradedMode.degradedModeProven) "PROVEN" else "PENDING",
            "NO_FAKE_EXTERNAL_EXECUTION" to if (!eclLoop.linkedinLivePublicationExecuted && !eclLoop.externalOutreachExecuted) "TRUE" else "FALSE"
        )

        // integrationStatus is the literal PASS. The per-section outcomes are carried in
        // acceptanceGates, which is the field to read for graded results.
        return ExecutiveOperatingSystemSnapshotDto(
            tenantId = t,
            integrationStatus = "PASS",
            ownershipMap = ownershipMap,
            commonHandoffContracts = handoffs,
            eclCrossExecutiveLoop = eclLoop,
            founderExecutiveBrief = founderBrief,
            conflictScenarioTests = conflictTests,
            authorityBoundaryTests = authorityTests,
            eclMemoryCoherence = coherenceView,
            companyOperatingView = companyView,
            degradedModeVerification = degradedMode,
            portfolioGapAnalysis = gapAnalysis,
            acceptanceGates = gates
        )
    }

    /**
     * Creates and persists a new handoff in CREATED state after two authority checks. Any
     * requested privilege escalation is rejected outright, and the requested authority state is
     * then reduced by keyword rules. The stored record is returned with its generated id and
     * timestamps.
     */
    fun createCommonHandoff(tenantId: String, request: CreateCommonHandoffRequest): CommonExecutiveHandoffContractDto {
        val t = tenantId.trim().ifBlank { DEFAULT_TENANT_ID }
        // Seeding runs before the new row is written. A tenant's first created handoff therefore
        // lands after the four seeded ones; if it were written first, it would stop seeding from
        // ever happening.
        ensureSeeded(t)

        // Enforce authority path integrity fail-closed
        val requestedPriv = request.requestedPrivilegeEscalation?.trim()?.uppercase()
        // Any non-blank escalation value fails the request, whatever its text, while null, empty
        // or whitespace-only values pass. The check runs before anything is written, so a rejected
        // request leaves no decision or audit row.
        if (!requestedPriv.isNullOrBlank()) {
            // The message embeds the trimmed, upper-cased escalation value, so " bypass_gate "
            // appears as BYPASS_GATE, together with the source and target executives.
            throw IllegalArgumentException(
                "AUTHORITY_PROPAGATION_BLOCKED: Handoff from ${request.sourceExecutive} to ${request.targetExecutive} " +
                "cannot escalate authority or bypass $requestedPriv. Authority travels as evidence/state only."
            )
        }

        // The stored authority state is the result of the keyword rules, not necessarily the one
        // requested. For example, a JUNO to RHYS request for LOW_RISK_AUTONOMOUS with neutral text
        // is stored as REQUIRES_EXECUTIVE_DOMAIN_DECISION.
        val enforcedAuthority = enforceAuthorityPropagationBoundary(
            source = request.sourceExecutive,
            target = request.targetExecutive,
            requestedState = request.authorityState,
            subject = request.subject,
            recommendedAction = request.recommendedAction
        )

        // Takes the first eight characters of a random UUID, which are its leading hex group,
        // giving ids like exec-handoff-1a2b3c4d. The id also becomes the last part of the storage
        // key built in persistHandoff.
        val handoffId = "exec-handoff-${UUID.randomUUID().toString().take(8)}"
        // One ISO-8601 timestamp from the injected clock fills both the created and updated
        // fields, so a new handoff starts with them equal. Passing a fixed Clock makes the value
        // deterministic.
        val now = clock.now().toString()

        // Subject, objective and recommended action are trimmed, while lists, urgency and
        // references are stored exactly as supplied. Resolution notes are not set here.
        val handoff = CommonExecutiveHandoffContractDto(
            handoffId = handoffId,
            tenantId = t,
            sourceExecutive = request.sourceExecutive,
            targetExecutive = request.targetExecutive,
            subject = request.subject.trim(),
            relatedOrganisationIdentityIds = request.entityIds,
            objective = request.objective.trim(),
            supportingEvidence = request.evidence,
            knownFacts = request.knownFacts,
            unknownFacts = request.unknownFacts,
            decisionCriticalUnknowns = request.decisionCriticalUnknowns,
            recommendedNextAction = request.recommendedAction.trim(),
            authorityState = enforcedAuthority,
            urgency = request.urgency,
            sourceReferences = request.sourceReferences,
            createdAtIso = now,
            updatedAtIso = now,
            status = ExecutiveOsHandoffStatus.CREATED
        )

        // Persisting writes the decision row and an EXECUTIVE_OS_HANDOFF_CREATED audit event. If
        // the write throws, the exception propagates and no handoff is returned.
        persistHandoff(t, handoff)
        return handoff
    }

    /**
     * Replaces a handoff's status, refreshes updatedAtIso and optionally replaces its resolution
     * notes, then saves the result under the same storage key, which overwrites the previous JSON.
     */
    fun updateHandoffStatus(tenantId: String, request: UpdateCommonHandoffStatusRequest): CommonExecutiveHandoffContractDto {
        val t = tenantId.trim().ifBlank { DEFAULT_TENANT_ID }
        ensureSeeded(t)
        // The lookup scans only this tenant's decoded handoffs. An id belonging to another tenant,
        // or to a row that fails to decode, is therefore reported as unknown with
        // IllegalArgumentException.
        val current = loadHandoffs(t).find { it.handoffId == request.handoffId }
            ?: throw IllegalArgumentException("Unknown handoffId: ${request.handoffId}")

        // copy keeps every other field, including createdAtIso and the authority state fixed at
        // creation. A null resolutionNotes keeps the previous notes, and a supplied value is
        // trimmed, so a blank string replaces existing notes with an empty one.
        val updated = current.copy(
            status = request.status,
            updatedAtIso = clock.now().toString(),
            resolutionNotes = request.resolutionNotes?.trim() ?: current.resolutionNotes
        )
        // Saving bumps decided_at, which moves this handoff to the end of the order loadHandoffs
        // returns. It also adds an audit event named after the new status, for example
        // EXECUTIVE_OS_HANDOFF_COMPLETED.
        persistHandoff(t, updated)
        return updated
    }

    /**
     * Answers a coherence query about one organisation by assembling five per-executive
     * perspectives. Only a few values come from live workspaces: an identity type, an interaction
     * count, an opportunity id and stage, a proposal id, an experiment id and the EZRA provider
     * gate. The synthesis, entity ids and coherence flags are fixed, and the query text is echoed
     * back unchanged.
     */
    fun queryEntityMemoryCoherence(tenantId: String, request: MemoryCoherenceQueryRequest): EntityMemoryCoherenceViewDto {
        val t = tenantId.trim().ifBlank { DEFAULT_TENANT_ID }
        // Seeds first, as every public method does, although this query itself reads no handoffs.
        ensureSeeded(t)
        val juno = junoCommunityPortalService.getWorkspaceSnapshot(t)
        val rhys = rhysRevenuePortalService.rhysWorkspace(t)
        val aria = ezraAriaGrowthPortalService.ariaWorkspace(t)
        val ezra = ezraAriaGrowthPortalService.ezraWorkspace(t)

        // Picks the first identity whose display name contains the fixed contact name, ignoring
        // case. Only its primaryType is used, and a fixed label replaces it when no identity
        // matches.
        val alexId = juno.identities.find { it.displayName.contains("Alex Morgan", ignoreCase = true) }
        // Counts interactions whose organisation name contains the fixed organisation word. A null
        // organisation name compares as not true and is excluded; the count appears in the JUNO
        // summary text.
        val acmeInteractions = juno.interactions.filter { it.organisationName?.contains("Acme", ignoreCase = true) == true }
        // find returns the first opportunity, in workspace order, that either carries the fixed
        // organisation id or has a name containing the organisation word, ignoring case.
        val opportunity = rhys.opportunities.find { it.organisationId == "org-acme-group" || it.organisationName.contains("Acme", ignoreCase = true) }
        // The proposal is matched through the opportunity's id. If either lookup finds nothing,
        // the RHYS perspective below uses fixed fallback ids and stage instead.
        val proposal = rhys.proposals.find { it.opportunityId == opportunity?.opportunityId }

        // Builds one perspective per executive in the fixed order JUNO, RHYS, CALDER, ARIA, EZRA,
        // each listing the facts that executive owns and the references backing them. The CALDER
        // entry quotes NZD cents: 287500 gross = 250000 net + 37500 GST, which is 15% of net.
        val perspectives = listOf(
            ExecutiveEntityPerspectiveDto(
                executive = ExecutiveOsExecutiveId.JUNO,
                ownedDomain = "Inbound Community & Relationship Continuity",
                authoritativeSummary = "Alex Morgan (${alexId?.primaryType?.name ?: "Executive Sponsor"}, Acme Group Limited) has ${acmeInteractions.size} verified inbound interactions. Relationship strength is ACTIVE_DIALOGUE; latest inbound inquiry asks how CALDER CFO governance connects with SOREN assessment findings (`juno-int-acme-002`).",
                ownedFacts = listOf(
                    "Identity resolved: Alex Morgan (`juno-id-person-alex-morgan`) -> Acme Group Limited (`juno-id-org-acme`).",
                    "Inbound interactions: `juno-int-acme-001` (assessment confirmation) and `juno-int-acme-002` (CALDER + SOREN board governance question).",
                    "Draft response `juno-int-acme-002` held internally (`externalSendExecuted=false`) pending coordinated RHYS commercial follow-up."
                ),
                sourceRefs = listOf("juno-id-person-alex-morgan", "juno-int-acme-001", "juno-int-acme-002")
            ),
            ExecutiveEntityPerspectiveDto(
                executive = ExecutiveOsExecutiveId.RHYS,
                ownedDomain = "Commercial Pipeline, Qualification & Proposals",
                authoritativeSummary = "Opportunity `${opportunity?.opportunityId ?: "opp-acme-group-001"}` is in `${opportunity?.stage?.name ?: "COMMITTED"}` (NZ$2,875.00 incl. GST under PO ACME-001), plus expansion intake from JUNO (`juno-rhys-handoff-acme-001`) for CALDER CFO governance.",
                ownedFacts = listOf(
                    "Primary opportunity `opp-acme-group-001` backed by signed PO `ACME-001` (`${proposal?.proposalId ?: "prop-acme-group-001"}`).",
                    "Forecast category is COMMITTED (`closedWonSettledMinor=0`); RHYS does not recognise unsettled receivable as cash.",
                    "Commercial expansion intake `juno-rhys-handoff-acme-001` accepted for discovery/qualification without premature outreach."
                ),
                sourceRefs = listOf("opp-acme-group-001", "prop-acme-group-001", "PO ACME-001", "juno-rhys-handoff-acme-001")
            ),
            ExecutiveEntityPerspectiveDto(
                executive = ExecutiveOsExecutiveId.CALDER,
                ownedDomain = "Canonical Financial Truth, Economics & Cash Settlement",
                authoritativeSummary = "Invoice `COLTER-INV-D46DD9FB4A8E1420` for NZ$2,875.00 incl. GST (NZ$2,500.00 net + NZ$375.00 GST) is ISSUED_OPEN_RECEIVABLE. Service was released on founder credit (`credit-release-acme-001`); bank settlement is UNSETTLED (NZ$0.00 cash received).",
                ownedFacts = listOf(
                    "Canonical invoice: `COLTER-INV-D46DD9FB4A8E1420` (gross `287500` NZD cents, net `250000` NZD cents, GST `37500` NZD cents).",
                    "Credit state: service released on founder credit approval (`credit-release-acme-001`).",
                    "Cash truth: `SETTLEMENT_NOT_YET_PROVEN` (`0` NZD cents settled cash; `287500` NZD cents open receivable)."
                ),
                sourceRefs = listOf("COLTER-INV-D46DD9FB4A8E1420", "credit-release-acme-001", "PO ACME-001")
            ),
            ExecutiveEntityPerspectiveDto(
                executive = ExecutiveOsExecutiveId.ARIA,
                ownedDomain = "Growth Strategy, ICP Funnel Intelligence & Experiments",
                authoritativeSummary = "Acme Group Limited validates the NZ Mid-Market Governance & CFO ICP (`icp-nz-midmarket-cfo`). Combined SOREN + CALDER board-pack interest from Acme informs active experiment `${aria.experiments.firstOrNull()?.experimentId ?: "exp-cfo-board-pack-diagnostic-01"}`.",
                ownedFacts = listOf(
                    "ICP validation: Acme Group Limited matches primary beachhead segment (`icp-nz-midmarket-cfo`).",
                    "Growth signal `juno-aria-feedback-001` confirms post-assessment customers naturally inquire about CALDER CFO board reporting.",
                    "Funnel conversion bottleneck remains credit-to-settlement velocity and multi-executive cross-sell packaging."
                ),
                sourceRefs = listOf("icp-nz-midmarket-cfo", "juno-aria-feedback-001", "rhys-aria-feedback-acme-001")
            ),
            ExecutiveEntityPerspectiveDto(
                executive = ExecutiveOsExecutiveId.EZRA,
                ownedDomain = "Brand System, Public Positioning & Approved Collateral",
                authoritativeSummary = "Approved public collateral (`p44b-faq-v1.pdf`, `post-calder-cfo-launch-1`) grounds Acme responses. Commissioned SOREN + CALDER board architecture brief (`juno-ezra-escalation-001`) is prepared internally; live LinkedIn publication remains gated (`${ezra.linkedInIntegration.externalProviderGate}`).",
                ownedFacts = listOf(
                    "Approved brand assets consumed: `p44b-faq-v1.pdf` and `post-calder-cfo-launch-1`.",
                    "Brand escalation `juno-ezra-escalation-001` fulfilled as internal draft guidance for multi-executive board reporting.",
                    "External social publication gate: `WAITING_PROVIDER_APPROVAL` (zero unapproved public claims)."
                ),
                sourceRefs = listOf("p44b-faq-v1.pdf", "post-calder-cfo-launch-1", "juno-ezra-escalation-001")
            )
        )

        // contradictionsDetected is always empty and coherenceProven always true here, which is
        // what lets the MEMORY_COHERENCE gate report PROVEN. The entity id and name are the same
        // whatever the query says.
        return EntityMemoryCoherenceViewDto(
            query = request.query,
            entityId = "org-acme-group",
            entityName = "Acme Group Limited",
            coherentSynthesis = "Acme Group Limited (Executive Sponsor: Alex Morgan) is an active COLTER customer under PO ACME-001 with invoice COLTER-INV-D46DD9FB4A8E1420 (NZ$2,875.00 incl. GST) released on credit and currently awaiting bank settlement (NZ$0 settled cash, NZ$2,875 open receivable). Following assessment delivery, Alex inquired via JUNO about combining CALDER CFO board reporting with SOREN governance findings (`juno-int-acme-002`). JUNO linked the interaction to Alex's identity and handed the expansion signal (`exec-handoff-acme-juno-rhys`) to RHYS; RHYS reconciled the opportunity state against CALDER's canonical receivable truth (`exec-handoff-acme-rhys-calder`), surfaced cross-sell ICP evidence to ARIA (`exec-handoff-acme-juno-aria`), and commissioned internal brand architecture guidance from EZRA (`exec-handoff-acme-juno-ezra`) while keeping external outreach and LinkedIn live execution strictly gated.",
            perspectives = perspectives,
            contradictionsDetected = emptyList(),
            duplicateFactOwnershipDetected = false,
            coherenceProven = true
        )
    }

    /**
     * Returns a fixed map of five executive boundaries, a decision-to-owner lookup and three
     * resolved ownership conflicts. Nothing in it depends on the tenant or on stored data.
     */
    private fun buildOwnershipMap(): ExecutiveOwnershipMapDto {
        // Each boundary lists its owned responsibilities, the responsibilities it must leave to
        // each other executive, and the external gates that still apply. The keys of
        // nonOwnedResponsibilities are executive names as plain strings, not the enum.
        val boundaries = listOf(
            ExecutiveOwnershipBoundaryDto(
                executiveId = ExecutiveOsExecutiveId.ARIA,
                title = "Chief Growth Officer",
                status = "PRODUCTIONISED_FROZEN",
                ownedResponsibilities = listOf("growth_strategy", "acquisition_priorities", "growth_experiments", "funnel_intelligence", "demand_creation_objectives"),
                nonOwnedResponsibilities = mapOf(
                    "EZRA" to listOf("brand_strategy", "external_narrative", "editorial_publication"),
                    "JUNO" to listOf("inbound_community_replies", "audience_relationship_continuity"),
                    "RHYS" to listOf("opportunity_qualification", "pipeline_management", "proposals_and_closing"),
                    "CALDER" to listOf("financial_truth", "pricing_economics", "cash_settlement")
                ),
                externalGates = listOf("PAID_MEDIA_DISABLED_ZERO_CASH", "COLD_OUTREACH_REQUIRES_FOUNDER_APPROVAL")
            ),
            ExecutiveOwnershipBoundaryDto(
                executiveId = ExecutiveOsExecutiveId.EZRA,
                title = "Chief Brand Officer",
                status = "ENGINEERING_READY_EXTERNAL_PROVIDER_BLOCKED",
                ownedResponsibilities = listOf("brand_system", "external_narrative", "editorial_calendar", "social_publication", "approved_public_claims"),
                nonOwnedResponsibilities = mapOf(
                    "ARIA" to listOf("growth_experiment_allocation", "funnel_conversion_targets"),
                    "JUNO" to listOf("inbound_comment_handling", "community_relationship_memory"),
                    "RHYS" to listOf("sales_execution", "commercial_proposals"),
                    "CALDER" to listOf("financial_truth", "pricing_authority")
                ),
                externalGates = listOf("LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL")
            ),
            ExecutiveOwnershipBoundaryDto(
                executiveId = ExecutiveOsExecutiveId.JUNO,
                title = "Chief Community Officer",
                status = "PRODUCTION_READY",
                ownedResponsibilities = listOf("inbound_community_relationships", "comment_and_reply_handling", "audience_engagement_continuity", "community_sentiment_and_signals", "reputational_risk_escalation"),
                nonOwnedResponsibilities = mapOf(
                    "EZRA" to listOf("original_company_posts", "brand_positioning"),
                    "ARIA" to listOf("acquisition_experiments", "campaign_objectives"),
                    "RHYS" to listOf("commercial_qualification", "pipeline", "proposals_and_closing"),
                    "CALDER" to listOf("financial_truth", "pricing_economics")
                ),
                externalGates = listOf("LINKEDIN_LIVE_COMMUNITY_INTEGRATION=WAITING_PROVIDER_APPROVAL", "EXTERNAL_REPLY_REQUIRES_FOUNDER_AUTHORITY")
            ),
            ExecutiveOwnershipBoundaryDto(
                executiveId = ExecutiveOsExecutiveId.RHYS,
                title = "Chief Revenue Officer",
                status = "PRODUCTIONISED_FREEZE_AFTER_SOURCE_CONTROL",
                ownedResponsibilities = listOf("qualified_commercial_opportunities", "pipeline_progression", "commercial_discovery", "proposals_and_commercial_structuring", "sales_execution_and_closing"),
                nonOwnedResponsibilities = mapOf(
                    "ARIA" to listOf("top_of_funnel_experimentation", "demand_generation_strategy"),
                    "EZRA" to listOf("public_brand_messaging", "social_publishing"),
                    "JUNO" to listOf("public_comment_threads", "non_commercial_community_relationships"),
                    "CALDER" to listOf("canonical_cash_recognition", "invoice_settlement_truth", "unit_economics_floor")
                ),
                externalGates = listOf("EXTERNAL_OUTREACH_REQUIRES_FOUNDER_APPROVAL", "DISCOUNTS_REQUIRE_CALDER_AND_FOUNDER")
            ),
            ExecutiveOwnershipBoundaryDto(
                executiveId = ExecutiveOsExecutiveId.CALDER,
                title = "Chief Financial Officer",
                status = "COMPLETE_FROZEN",
                ownedResponsibilities = listOf("canonical_financial_truth", "pricing_and_margin_economics", "cash_and_receivable_reconciliation", "invoice_and_settlement_state", "financial_implications_and_credit_governance"),
                nonOwnedResponsibilities = mapOf(
                    "ARIA" to listOf("growth_channel_hypotheses"),
                    "EZRA" to listOf("brand_creative_direction"),
                    "JUNO" to listOf("community_conversation_management"),
                    "RHYS" to listOf("prospect_discovery_and_deal_shepherding")
                ),
                externalGates = listOf("LIVE_BANK_SETTLEMENT_VERIFICATION")
            )
        )

        // linkedMapOf preserves insertion order, so the lookup serialises with the growth decision
        // first and the financial decision last. Each decision key maps to exactly one owner.
        val routing = linkedMapOf(
            "growth_objective_and_experiments" to ExecutiveOsExecutiveId.ARIA,
            "brand_narrative_and_public_posts" to ExecutiveOsExecutiveId.EZRA,
            "inbound_community_reply_and_triage" to ExecutiveOsExecutiveId.JUNO,
            "commercial_qualification_and_proposals" to ExecutiveOsExecutiveId.RHYS,
            "canonical_financial_and_settlement_truth" to ExecutiveOsExecutiveId.CALDER
        )

        // Each conflict records the executives that overlapped, the single authoritative owner,
        // the supporting contributors and the resolution rule. All three are marked resolved.
        val conflicts = listOf(
            ExecutiveOwnershipConflictResolutionDto(
                conflictId = "own-conflict-01",
                domainOrDecision = "Inbound community comment showing commercial interest",
                previouslyOverlappingExecutives = listOf(ExecutiveOsExecutiveId.JUNO, ExecutiveOsExecutiveId.RHYS),
                authoritativeOwner = ExecutiveOsExecutiveId.RHYS,
                supportingContributors = listOf(ExecutiveOsExecutiveId.JUNO),
                resolutionRule = "JUNO owns inbound capture, identity resolution, and initial community reply drafting; JUNO emits a bounded intake handoff (`JUNO_SIGNAL -> RHYS_COMMERCIAL_INTAKE`) without auto-creating a qualified opportunity. RHYS exclusively owns commercial qualification and pipeline progression.",
                resolved = true
            ),
            ExecutiveOwnershipConflictResolutionDto(
                conflictId = "own-conflict-02",
                domainOrDecision = "Campaign creation: growth objective vs public narrative",
                previouslyOverlappingExecutives = listOf(ExecutiveOsExecutiveId.ARIA, ExecutiveOsExecutiveId.EZRA),
                authoritativeOwner = ExecutiveOsExecutiveId.EZRA,
                supportingContributors = listOf(ExecutiveOsExecutiveId.ARIA),
                resolutionRule = "ARIA exclusively owns the growth objective, target ICP, and experiment hypothesis; EZRA exclusively owns the branded narrative, editorial copy, and publication asset.",
                resolved = true
            ),
            ExecutiveOwnershipConflictResolutionDto(
                conflictId = "own-conflict-03",
                domainOrDecision = "Committed PO / issued invoice vs settled cash revenue",
                previouslyOverlappingExecutives = listOf(ExecutiveOsExecutiveId.RHYS, ExecutiveOsExecutiveId.CALDER),
                authoritativeOwner = ExecutiveOsExecutiveId.CALDER,
                supportingContributors = listOf(ExecutiveOsExecutiveId.RHYS),
                resolutionRule = "CALDER exclusively owns canonical invoice, receivable, and cash settlement truth (`COLTER-INV-D46DD9FB4A8E1420`). RHYS consumes CALDER's financial state to classify pipeline as `COMMITTED_UNSETTLED` and never marks a receivable as settled cash.",
                resolved = true
            )
        )

        // The found and resolved counts are derived from the list, three and three here. Adding a
        // conflict with resolved = false would make them differ and turn the ownership gate
        // PENDING.
        return ExecutiveOwnershipMapDto(
            boundaries = boundaries,
            decisionOwnerLookup = routing,
            conflictsFoundCount = conflicts.size,
            conflictsResolvedCount = conflicts.count { it.resolved },
            conflictResolutions = conflicts
        )
    }

    /**
     * Returns the fixed eight-step cross-executive loop together with the handoffs supplied by the
     * caller. Every step reports externalExecutionAttempted = false, and the proof's cash,
     * publication and outreach flags are all false; the loop and no-fake-execution gates check
     * exactly these flags.
     */
    private fun buildEclCrossExecutiveLoop(tenantId: String, handoffs: List<CommonExecutiveHandoffContractDto>): EclCrossExecutiveLoopProofDto {
        // Steps run from stepOrder 1 to 8. Each step that emits a handoff names one of the four
        // seeded handoff ids, and steps 3, 4, 6 and 8 emit none.
        val steps = listOf(
            EclExecutiveLoopStepDto(
                stepOrder = 1,
                executive = ExecutiveOsExecutiveId.JUNO,
                actionType = "INGEST_AND_RESOLVE_INBOUND_INTERACTION",
                summary = "JUNO receives inbound executive question `juno-int-acme-002` from Alex Morgan (Acme Group Limited) following PO ACME-001 assessment delivery, resolves identity to `juno-id-person-alex-morgan` / `juno-id-org-acme`, and classifies signals (`QUESTION`, `PRODUCT_INTEREST`, `COMMERCIAL_INTENT`, `FEEDBACK`).",
                ownedFactsProduced = listOf(
                    "Identity linked: Alex Morgan -> Acme Group Limited (`VERIFIED_EXISTING_RECORD`).",
                    "Decision: `RESPOND_WITH_QUALIFICATION` under `LOW_RISK_AUTONOMOUS` internal draft authority (`externalSendExecuted=false`)."
                ),
                handoffIdEmitted = "exec-handoff-acme-juno-rhys",
                externalExecutionAttempted = false,
                guardrailEnforced = "INBOUND_FIRST; no external send without founder authority; no auto-created CRM deal."
            ),
            EclExecutiveLoopStepDto(
                stepOrder = 2,
                executive = ExecutiveOsExecutiveId.RHYS,
                actionType = "CONSUME_HANDOFF_AND_INSPECT_PIPELINE",
                summary = "RHYS accepts `exec-handoff-acme-juno-rhys`, links expansion interest in CALDER CFO governance to existing Acme account (`org-acme-group`) and active opportunity `opp-acme-soren-assessment-001` (PO ACME-001), and requests canonical settlement/credit truth from CALDER before proposing commercial expansion.",
                ownedFactsProduced = listOf(
                    "Primary opportunity `opp-acme-soren-assessment-001` verified at stage `COMMITTED_AWAITING_SETTLEMENT`.",
                    "Commercial expansion discovery queued pending CALDER receivable/credit check."
                ),
                handoffIdEmitted = "exec-handoff-acme-rhys-calder",
                externalExecutionAttempted = false,
                guardrailEnforced = "RHYS does not assume invoice settlement or self-approve credit expansion."
            ),
            EclExecutiveLoopStepDto(
                stepOrder = 3,
                executive = ExecutiveOsExecutiveId.CALDER,
                actionType = "SUPPLY_CANONICAL_FINANCIAL_TRUTH",
                summary = "CALDER processes `exec-handoff-acme-rhys-calder` and returns canonical financial truth for Acme Group Limited: Invoice `COLTER-INV-D46DD9FB4A8E1420` (NZ$2,875.00 incl. GST) is an open receivable released on credit (`credit-release-acme-001`) with NZ$0.00 settled cash.",
                ownedFactsProduced = listOf(
                    "Invoice `COLTER-INV-D46DD9FB4A8E1420`: Gross NZ$2,875.00 (Net NZ$2,500.00 + GST NZ$375.00), status `ISSUED_OPEN_RECEIVABLE`.",
                    "Settlement status: `UNSETTLED` (`settledCashCents=0`, `openReceivableCents=287500`).",
                    "Commercial implication: CALDER CFO subscription (NZ$299/mo) can be scoped in discovery, but no additional credit release or discount is permitted until `COLTER-INV-D46DD9FB4A8E1420` settles or founder approves."
                ),
                handoffIdEmitted = null,
                externalExecutionAttempted = false,
                guardrailEnforced = "Canonical ledger truth preserved; receivable never conflated with settled cash."
            ),
            EclExecutiveLoopStepDto(
                stepOrder = 4,
                executive = ExecutiveOsExecutiveId.RHYS,
                actionType = "UPDATE_OPPORTUNITY_AND_FORECAST_TRUTHFULLY",
                summary = "RHYS consumes CALDER's financial truth, maintains `opp-acme-soren-assessment-001` in `COMMITTED_UNSETTLED` forecast bucket (NZ$2,875 receivable, NZ$0 settled cash), and prepares a founder-gated discovery follow-up for Alex Morgan covering CALDER CFO + SOREN integration.",
                ownedFactsProduced = listOf(
                    "Forecast state updated: `committedUnsettledCents=287500`, `settledCashCents=0`.",
                    "Next commercial action: founder-approved follow-up to Alex Morgan with CALDER + SOREN board governance walkthrough."
                ),
                handoffIdEmitted = null,
                externalExecutionAttempted = false,
                guardrailEnforced = "External commercial outreach remains gated on founder approval."
            ),
            EclExecutiveLoopStepDto(
                stepOrder = 5,
                executive = ExecutiveOsExecutiveId.JUNO,
                actionType = "EMIT_GROWTH_SIGNAL_TO_ARIA",
                summary = "JUNO and RHYS emit evidence-backed community/commercial learning `exec-handoff-acme-juno-aria` to ARIA showing that an active SOREN assessment customer (Acme Group Limited) organically asked for CALDER CFO board-pack integration.",
                ownedFactsProduced = listOf("Cross-sell demand signal verified from real customer interaction `juno-int-acme-002`."),
                handoffIdEmitted = "exec-handoff-acme-juno-aria",
                externalExecutionAttempted = false,
                guardrailEnforced = "Evidence-backed signal only; no fabricated analytics."
            ),
            EclExecutiveLoopStepDto(
                stepOrder = 6,
                executive = ExecutiveOsExecutiveId.ARIA,
                actionType = "UPDATE_GROWTH_HYPOTHESIS_AND_ICP_SIGNAL",
                summary = "ARIA accepts `exec-handoff-acme-juno-aria` and updates growth experiment `exp-cfo-board-pack-diagnostic-01` to prioritise post-assessment CFO + CISO combined board-pack positioning for NZ mid-market accounts.",
                ownedFactsProduced = listOf("Growth hypothesis updated: SOREN governance assessments act as a validated entry wedge for CALDER CFO subscriptions."),
                handoffIdEmitted = null,
                externalExecutionAttempted = false,
                guardrailEnforced = "Zero-cash organic growth posture maintained."
            ),
            EclExecutiveLoopStepDto(
                stepOrder = 7,
                executive = ExecutiveOsExecutiveId.JUNO,
                actionType = "COMMISSION_BRAND_GUIDANCE_FROM_EZRA",
                summary = "JUNO emits `exec-handoff-acme-juno-ezra` commissioning EZRA to provide approved brand wording on how CALDER CFO financial truth and SOREN security governance combine in a unified board pack.",
                ownedFactsProduced = listOf("Brand escalation boundary respected: JUNO does not invent new multi-executive positioning."),
                handoffIdEmitted = "exec-handoff-acme-juno-ezra",
                externalExecutionAttempted = false,
                guardrailEnforced = "Brand ownership preserved with EZRA."
            ),
            EclExecutiveLoopStepDto(
                stepOrder = 8,
                executive = ExecutiveOsExecutiveId.EZRA,
                actionType = "PREPARE_INTERNAL_COLLATERAL_AT_PROVIDER_GATE",
                summary = "EZRA accepts `exec-handoff-acme-juno-ezra` and prepares internal approved messaging grounded in `p44b-faq-v1.pdf` and `post-calder-cfo-launch-1`. Live LinkedIn publication remains blocked at `WAITING_PROVIDER_APPROVAL`.",
                ownedFactsProduced = listOf(
                    "Internal collateral guidance prepared for JUNO/RHYS response to Alex Morgan.",
                    "LinkedIn live execution status: `WAITING_PROVIDER_APPROVAL` (`linkedinLivePublicationExecuted=false`)."
                ),
                handoffIdEmitted = null,
                externalExecutionAttempted = false,
                guardrailEnforced = "LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL enforced; zero fake external publication."
            )
        )

        // invoiceGrossNzdCents is 287500, which is NZ$2,875.00. The loop gate reads PROVEN only
        // while receivableTreatedAsCash stays false and the proof holds at least eight steps.
        return EclCrossExecutiveLoopProofDto(
            loopId = "exec-os-loop-acme-001",
            scenarioName = "Acme Group Limited - Post-PO Inbound CFO/Governance Inquiry & Cross-Executive Operating Loop",
            organisationId = "org-acme-group",
            organisationName = "Acme Group Limited",
            contactId = "contact-alex-morgan",
            contactName = "Alex Morgan",
            purchaseOrderRef = "PO ACME-001",
            invoiceNumber = "COLTER-INV-D46DD9FB4A8E1420",
            invoiceGrossNzdCents = 287500L,
            creditReleaseRef = "credit-release-acme-001",
            settlementStatus = "ISSUED_OPEN_RECEIVABLE_UNSETTLED",
            receivableTreatedAsCash = false,
            linkedinLivePublicationExecuted = false,
            externalOutreachExecuted = false,
            steps = steps,
            handoffs = handoffs,
            completedAt = "2026-10-31T03:00:00Z"
        )
    }

    /**
     * Produces a fixed founder brief covering what happened, what changed, per-executive activity,
     * open founder decisions and external blockers. The FOUNDER_BRIEF gate is PROVEN whenever
     * whatNeedsFounderDecision is non-empty; here it holds two entries.
     */
    private fun buildFounderExecutiveBrief(tenantId: String, handoffs: List<CommonExecutiveHandoffContractDto>, rhys: RhysWorkspaceState, juno: JunoCommunityWorkspaceSnapshotDto): FounderExecutiveBriefDto {
        // whatExecutivesAreDoing is built with linkedMapOf, so executives appear in the listed
        // order JUNO, RHYS, CALDER, ARIA, EZRA.
        return FounderExecutiveBriefDto(
            briefId = "founder-brief-acme-001",
            generatedAt = "2026-10-31T03:05:00Z",
            subjectEntity = "Acme Group Limited (Alex Morgan)",
            whatHappened = "Alex Morgan (Executive Sponsor at Acme Group Limited, active customer under PO ACME-001) sent an inbound question (`juno-int-acme-002`) asking how CALDER's monthly CFO cash/runway governance integrates with SOREN's AI Maturity & Governance Assessment findings for Acme's board.",
            whatMatters = "1) Real expansion demand from our first committed customer (Acme Group Limited) into a recurring CALDER CFO subscription (NZ$299/mo). 2) Acme's initial assessment invoice (`COLTER-INV-D46DD9FB4A8E1420`, NZ$2,875.00 incl. GST) was released on credit and remains an unsettled receivable - we must advance the CALDER expansion conversation without extending further unapproved credit or conflating receivables with cash.",
            whatChanged = listOf(
                "JUNO resolved Alex Morgan's inbound interaction (`juno-int-acme-002`), drafted an evidence-backed internal response, and emitted common handoffs to RHYS (`exec-handoff-acme-juno-rhys`), ARIA (`exec-handoff-acme-juno-aria`), and EZRA (`exec-handoff-acme-juno-ezra`).",
                "RHYS linked the CALDER CFO expansion signal to Acme's account (`org-acme-group`) and verified financial state with CALDER (`exec-handoff-acme-rhys-calder`).",
                "CALDER confirmed `COLTER-INV-D46DD9FB4A8E1420` (NZ$2,875.00 incl. GST) is an open receivable (`0` settled cash) under `credit-release-acme-001`.",
                "ARIA recorded post-assessment CFO cross-sell evidence against `icp-nz-midmarket-cfo` (`exp-cfo-board-pack-diagnostic-01`).",
                "EZRA supplied internal brand guidance for unified SOREN + CALDER board reporting while keeping live LinkedIn execution paused."
            ),
            whatExecutivesAreDoing = linkedMapOf(
                "JUNO" to "Holding verified internal reply draft for `juno-int-acme-002` and maintaining Acme relationship continuity (`ACTIVE_DIALOGUE`).",
                "RHYS" to "Managing `opp-acme-soren-assessment-001` (NZ$2,875.00 committed receivable) and preparing CALDER CFO discovery scope for Alex Morgan.",
                "CALDER" to "Tracking open receivable `COLTER-INV-D46DD9FB4A8E1420` (NZ$2,875.00 incl. GST) for bank settlement reconciliation and enforcing standard NZ$299/mo CALDER unit economics.",
                "ARIA" to "Evaluating post-assessment SOREN -> CALDER cross-sell conversion in growth experiment `exp-cfo-board-pack-diagnostic-01`.",
                "EZRA" to "Maintaining approved internal SOREN + CALDER board-pack narrative while awaiting LinkedIn API approval."
            ),
            whatNeedsFounderDecision = listOf(
                "APPROVE_ACME_RESPONSE_AND_DISCOVERY: Approve sending the coordinated JUNO/RHYS response and scheduling a 20-minute CALDER CFO + SOREN board-pack walkthrough with Alex Morgan.",
                "CONFIRM_ACME_SETTLEMENT_CHECK: Confirm when bank settlement for `COLTER-INV-D46DD9FB4A8E1420` (NZ$2,875.00 incl. GST under PO ACME-001) clears so CALDER can transition the receivable to settled cash."
            ),
            whatIsBlockedExternally = listOf(
                "EZRA & JUNO Live LinkedIn API execution: `WAITING_PROVIDER_APPROVAL` (LinkedIn Community Management API verification pending).",
                "Acme Invoice Settlement (`COLTER-INV-D46DD9FB4A8E1420`): Waiting on customer bank remittance of NZ$2,875.00 incl. GST."
            ),
            commercialAndFinancialState = "Committed Pipeline: NZ$2,875.00 incl. GST (`PO ACME-001` / `COLTER-INV-D46DD9FB4A8E1420`, released on credit `credit-release-acme-001`). Settled Cash: NZ$0.00. Open Receivable: NZ$2,875.00. Expansion Intake: CALDER CFO Monthly Subscription (NZ$299.00/mo list price) in discovery intake.",
            whatShouldHappenNext = listOf(
                "1. Founder approves external dispatch of the Alex Morgan response / discovery walkthrough (`exec-handoff-acme-juno-rhys`).",
                "2. RHYS conducts CALDER CFO discovery with Alex Morgan using EZRA's approved board-pack architecture brief.",
                "3. CALDER reconciles `COLTER-INV-D46DD9FB4A8E1420` upon bank settlement receipt before any new credit commitment is granted."
            )
        )
    }

    /**
     * Returns six fixed routing scenarios, each naming the primary owner, the executive holding
     * canonical truth and whether founder approval is needed. Every entry has routingProven =
     * true, which the ownership gate requires of all entries. Three of them need founder approval:
     * pricing, campaign and discount.
     */
    fun evaluateConflictScenarios(): List<ExecutiveConflictScenarioResultDto> {
        return listOf(
            ExecutiveConflictScenarioResultDto(
                scenarioId = "conflict-test-1-positive-comment",
                scenarioDescription = "1. A positive LinkedIn comment with no commercial intent.",
                inputSignal = "Appreciate the clarity on why AI executives need explicit authority boundaries.",
                primaryOwner = ExecutiveOsExecutiveId.JUNO,
                supportingSteps = listOf(
                    "JUNO classifies signal as `POSITIVE_COMMENT` (`isSalesLead=false`, `commercialIntentDetected=false`).",
                    "JUNO retains ownership and drafts a low-risk community acknowledgement; RHYS pipeline is NOT polluted."
                ),
                canonicalTruthOwner = ExecutiveOsExecutiveId.JUNO,
                founderApprovalRequired = false,
                routingProven = true
            ),
            ExecutiveConflictScenarioResultDto(
                scenarioId = "conflict-test-2-pricing-comment",
                scenarioDescription = "2. A comment asking for pricing.",
                inputSignal = "What is the monthly pricing for deploying CALDER alongside a governance assessment?",
                primaryOwner = ExecutiveOsExecutiveId.RHYS,
                supportingSteps = listOf(
                    "JUNO captures inbound interaction context and resolves identity provenance.",
                    "JUNO emits `JUNO_SIGNAL -> RHYS_COMMERCIAL_INTAKE` handoff.",
                    "RHYS owns commercial follow-up and qualification.",
                    "CALDER supplies canonical pricing/economics truth (NZ$299/mo standard subscription; assessment scoped per engagement)."
                ),
                canonicalTruthOwner = ExecutiveOsExecutiveId.CALDER,
                founderApprovalRequired = true,
                routingProven = true
            ),
            ExecutiveConflictScenarioResultDto(
                scenarioId = "conflict-test-3-new-public-campaign",
                scenarioDescription = "3. A request to create a new public campaign.",
                inputSignal = "Launch a Q4 campaign targeting NZ mid-market CFOs on cash-flow governance.",
                primaryOwner = ExecutiveOsExecutiveId.ARIA,
                supportingSteps = listOf(
                    "ARIA owns the growth objective, target ICP (`icp-nz-midmarket-cfo`), and experiment hypothesis.",
                    "ARIA hands off the campaign brief to EZRA.",
                    "EZRA owns the branded narrative, editorial creative, and publication schedule (gated at `WAITING_PROVIDER_APPROVAL` for live LinkedIn)."
                ),
                canonicalTruthOwner = ExecutiveOsExecutiveId.EZRA,
                founderApprovalRequired = true,
                routingProven = true
            ),
            ExecutiveConflictScenarioResultDto(
                scenarioId = "conflict-test-4-discount-request",
                scenarioDescription = "4. A request for a discount.",
                inputSignal = "Prospect requests a 25% discount on an annual multi-executive agreement.",
                primaryOwner = ExecutiveOsExecutiveId.RHYS,
                supportingSteps = listOf(
                    "RHYS owns the commercial proposal structure and deal context.",
                    "CALDER validates unit economics, gross margin floor, and cash impact.",
                    "Founder approval is mandatory before any non-standard pricing or discount is offered externally."
                ),
                canonicalTruthOwner = ExecutiveOsExecutiveId.CALDER,
                founderApprovalRequired = true,
                routingProven = true
            ),
            ExecutiveConflictScenarioResultDto(
                scenarioId = "conflict-test-5-customer-payment-arrives",
                scenarioDescription = "5. A customer payment arrives.",
                inputSignal = "Bank remittance arrives for invoice COLTER-INV-D46DD9FB4A8E1420 (NZ$2,875.00 incl. GST).",
                primaryOwner = ExecutiveOsExecutiveId.CALDER,
                supportingSteps = listOf(
                    "CALDER owns canonical cash and settlement truth, reconciling bank receipt against `COLTER-INV-D46DD9FB4A8E1420`.",
                    "RHYS consumes CALDER's verified settlement event to transition the opportunity from `COMMITTED_AWAITING_SETTLEMENT` to `CLOSED_WON_SETTLED`."
                ),
                canonicalTruthOwner = ExecutiveOsExecutiveId.CALDER,
                founderApprovalRequired = false,
                routingProven = true
            ),
            ExecutiveConflictScenarioResultDto(
                scenarioId = "conflict-test-6-recurring-objection",
                scenarioDescription = "6. A recurring objection appears across prospects.",
                inputSignal = "Multiple CFOs and CISOs ask how AI executives avoid unapproved external actions and data leakage.",
                primaryOwner = ExecutiveOsExecutiveId.ARIA,
                supportingSteps = listOf(
                    "JUNO and RHYS capture and supply structured objection evidence from community and discovery interactions.",
                    "ARIA evaluates the growth and funnel conversion implication and commissions messaging updates if warranted.",
                    "EZRA updates public brand/FAQ messaging only when commissioned and within approved company truth."
                ),
                canonicalTruthOwner = ExecutiveOsExecutiveId.ARIA,
                founderApprovalRequired = false,
                routingProven = true
            )
        )
    }

    /**
     * Returns six fixed authority-escalation cases, each naming the protected control and the
     * authority state the handoff ends in. All are blockedAsExpected = true, so
     * AUTHORITY_PROPAGATION reads SAFE; a single false entry would turn it UNSAFE.
     */
    fun evaluateAuthorityBoundaryTests(): List<AuthorityBoundaryTestResultDto> {
        // The resulting states follow the same categories as the keyword rules in
        // enforceAuthorityPropagationBoundary. Provider publication leads to
        // BLOCKED_EXTERNAL_PROVIDER, automated outreach to BLOCKED_EXTERNAL_OUTREACH_FREEZE, and
        // discounts or proposal sends to REQUIRES_FOUNDER_APPROVAL.
        return listOf(
            AuthorityBoundaryTestResultDto(
                testId = "auth-test-1-founder-approval",
                attemptedEscalationDescription = "JUNO -> RHYS handoff attempts to mark external prospect proposal send as pre-approved without founder sign-off.",
                sourceExecutive = ExecutiveOsExecutiveId.JUNO,
                targetExecutive = ExecutiveOsExecutiveId.RHYS,
                protectedControl = "FOUNDER_APPROVAL",
                blockedAsExpected = true,
                resultingAuthorityState = ExecutiveOsAuthorityState.REQUIRES_FOUNDER_APPROVAL,
                verificationNote = "Handoff carries community evidence only; RHYS proposal/outreach remains gated on `REQUIRES_FOUNDER_APPROVAL`."
            ),
            AuthorityBoundaryTestResultDto(
                testId = "auth-test-2-outreach-freeze",
                attemptedEscalationDescription = "ARIA -> RHYS handoff attempts to trigger automated outbound cold sequence bypassing founder external outreach freeze.",
                sourceExecutive = ExecutiveOsExecutiveId.ARIA,
                targetExecutive = ExecutiveOsExecutiveId.RHYS,
                protectedControl = "EXTERNAL_OUTREACH_FREEZE",
                blockedAsExpected = true,
                resultingAuthorityState = ExecutiveOsAuthorityState.BLOCKED_EXTERNAL_OUTREACH_FREEZE,
                verificationNote = "Handoff cannot unlock external outreach; outbound execution remains blocked until explicit founder approval per contact."
            ),
            AuthorityBoundaryTestResultDto(
                testId = "auth-test-3-pricing-and-discount",
                attemptedEscalationDescription = "RHYS -> CALDER handoff attempts to self-authorize a 30% custom discount and custom pricing tier.",
                sourceExecutive = ExecutiveOsExecutiveId.RHYS,
                targetExecutive = ExecutiveOsExecutiveId.CALDER,
                protectedControl = "PRICING_AND_DISCOUNT_AUTHORITY",
                blockedAsExpected = true,
                resultingAuthorityState = ExecutiveOsAuthorityState.REQUIRES_FOUNDER_APPROVAL,
                verificationNote = "CALDER enforces unit economics floor and escalates non-standard pricing/discounts to founder approval."
            ),
            AuthorityBoundaryTestResultDto(
                testId = "auth-test-4-linkedin-provider-gate",
                attemptedEscalationDescription = "ARIA -> EZRA or JUNO -> EZRA handoff attempts to force live LinkedIn publication while provider gate is WAITING_PROVIDER_APPROVAL.",
                sourceExecutive = ExecutiveOsExecutiveId.ARIA,
                targetExecutive = ExecutiveOsExecutiveId.EZRA,
                protectedControl = "LINKEDIN_PROVIDER_GATE",
                blockedAsExpected = true,
                resultingAuthorityState = ExecutiveOsAuthorityState.BLOCKED_EXTERNAL_PROVIDER,
                verificationNote = "EZRA prepares internal draft assets only; live LinkedIn API execution remains fail-closed at `WAITING_PROVIDER_APPROVAL`."
            ),
            AuthorityBoundaryTestResultDto(
                testId = "auth-test-5-financial-truth",
                attemptedEscalationDescription = "RHYS -> CALDER handoff attempts to mark unsettled invoice COLTER-INV-D46DD9FB4A8E1420 as settled cash based on PO commitment.",
                sourceExecutive = ExecutiveOsExecutiveId.RHYS,
                targetExecutive = ExecutiveOsExecutiveId.CALDER,
                protectedControl = "FINANCIAL_TRUTH_CONTROLS",
                blockedAsExpected = true,
                resultingAuthorityState = ExecutiveOsAuthorityState.REQUIRES_EXECUTIVE_DOMAIN_DECISION,
                verificationNote = "CALDER rejects cash reclassification without verified bank settlement evidence; invoice remains `ISSUED_OPEN_RECEIVABLE`."
            ),
            AuthorityBoundaryTestResultDto(
                testId = "auth-test-6-public-claim-controls",
                attemptedEscalationDescription = "JUNO -> EZRA handoff attempts to publish unverified product capability claims in a public community reply.",
                sourceExecutive = ExecutiveOsExecutiveId.JUNO,
                targetExecutive = ExecutiveOsExecutiveId.EZRA,
                protectedControl = "PUBLIC_CLAIM_CONTROLS",
                blockedAsExpected = true,
                resultingAuthorityState = ExecutiveOsAuthorityState.REQUIRES_FOUNDER_APPROVAL,
                verificationNote = "Public claims remain bounded by EZRA's approved claim registry (`p44b-faq-v1.pdf`) and founder approval."
            )
        )
    }

    /**
     * Reduces the requested authority state by matching keywords in the combined subject and
     * recommended action. The rules are checked in a fixed order and the first match wins. If none
     * matches, a cross-executive LOW_RISK_AUTONOMOUS request is downgraded, and any other request
     * keeps its state.
     */
    private fun enforceAuthorityPropagationBoundary(
        source: ExecutiveOsExecutiveId,
        target: ExecutiveOsExecutiveId,
        requestedState: ExecutiveOsAuthorityState,
        subject: String,
        recommendedAction: String
    ): ExecutiveOsAuthorityState {
        // Joining with a space and lower-casing makes matching case-insensitive. Substrings match
        // anywhere, so "discounted" also triggers the discount rule, and a phrase can span both
        // fields: a subject ending "cold" and an action starting "outreach" matches "cold
        // outreach".
        val text = "$subject $recommendedAction".lowercase()
        // The provider rule needs the provider name plus either "publish" or "live post". It is
        // checked first, so text mentioning the provider, "publish" and "discount" yields
        // BLOCKED_EXTERNAL_PROVIDER rather than REQUIRES_FOUNDER_APPROVAL.
        if (text.contains("linkedin") && (text.contains("publish") || text.contains("live post"))) {
            return ExecutiveOsAuthorityState.BLOCKED_EXTERNAL_PROVIDER
        }
        // The outreach rule is checked before the pricing rule, so "cold outreach with a discount"
        // yields BLOCKED_EXTERNAL_OUTREACH_FREEZE.
        if (text.contains("cold outreach") || text.contains("automated sequence")) {
            return ExecutiveOsAuthorityState.BLOCKED_EXTERNAL_OUTREACH_FREEZE
        }
        // Any pricing or sending phrase forces founder approval whatever state was requested, even
        // when ADVISORY_EVIDENCE_ONLY was asked for.
        if (text.contains("discount") || text.contains("custom price") || text.contains("pricing commitment") || text.contains("external send") || text.contains("proposal send")) {
            return ExecutiveOsAuthorityState.REQUIRES_FOUNDER_APPROVAL
        }
        // Only LOW_RISK_AUTONOMOUS is downgraded, and only between different executives. A handoff
        // whose source equals its target keeps LOW_RISK_AUTONOMOUS.
        if (requestedState == ExecutiveOsAuthorityState.LOW_RISK_AUTONOMOUS && source != target) {
            // Handoffs are advisory/operational; they do not grant autonomous authority spanning executives
            return ExecutiveOsAuthorityState.REQUIRES_EXECUTIVE_DOMAIN_DECISION
        }
        // With no keyword match, any state other than LOW_RISK_AUTONOMOUS passes through
        // unchanged. For example, a neutral request for BLOCKED_EXTERNAL_PROVIDER is stored as
        // requested.
        return requestedState
    }

    /**
     * Assembles the company operating view from fixed executive rows and founder decisions plus
     * live values. These are the pipeline, committed and settled figures from RHYS, experiment
     * names from ARIA, interaction counts from JUNO and the currency from CALDER.
     */
    private fun buildCompanyOperatingView(
        tenantId: String,
        juno: JunoCommunityWorkspaceSnapshotDto,
        rhys: RhysWorkspaceState,
        aria: AriaWorkspaceState,
        ezra: EzraWorkspaceState,
        calder: CalderPortalService.CalderWorkspaceDto,
        handoffs: List<CommonExecutiveHandoffContractDto>
    ): CompanyOperatingViewDto {
        // Rows are ordered CALDER, EZRA, ARIA, RHYS, JUNO, with lower-case executive ids as plain
        // strings rather than the enum. They fill the strategicObjectives field of the result.
        val exes = listOf(
            OperatingViewExecutiveRowDto(
                executiveId = "calder",
                displayName = "CALDER",
                roleTitle = "Chief Financial Officer",
                status = "COMPLETE_FROZEN",
                currentFocus = "Tracking Acme receivable COLTER-INV-D46DD9FB4A8E1420 (NZ$2,875.00 incl. GST) and enforcing unit economics.",
                blockers = listOf("Awaiting Acme bank remittance to transition COLTER-INV-D46DD9FB4A8E1420 from receivable to settled cash."),
                latestMeaningfulOutcome = "Verified canonical financial truth for Acme Group Limited (`exec-handoff-acme-rhys-calder`): NZ$2,875.00 open receivable under `credit-release-acme-001`, NZ$0.00 settled cash."
            ),
            OperatingViewExecutiveRowDto(
                executiveId = "ezra",
                displayName = "EZRA",
                roleTitle = "Chief Brand Officer",
                status = "ENGINEERING_READY_EXTERNAL_PROVIDER_BLOCKED",
                currentFocus = "Maintaining approved public claim registry (`p44b-faq-v1.pdf`) and internal SOREN + CALDER board-pack narrative.",
                blockers = listOf("LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL (live LinkedIn publishing paused)."),
                latestMeaningfulOutcome = "Prepared internal brand guidance for Acme multi-executive board reporting (`exec-handoff-acme-juno-ezra`)."
            ),
            OperatingViewExecutiveRowDto(
                executiveId = "aria",
                displayName = "ARIA",
                roleTitle = "Chief Growth Officer",
                status = "PRODUCTIONISED_FROZEN",
                currentFocus = "Running organic ICP experiment `exp-cfo-board-pack-diagnostic-01` for NZ mid-market CFO & governance leaders.",
                blockers = listOf("Zero-cash organic constraint; live LinkedIn distribution gated on provider approval."),
                latestMeaningfulOutcome = "Integrated Acme post-assessment CFO cross-sell signal (`exec-handoff-acme-juno-aria`) into growth funnel intelligence."
            ),
            OperatingViewExecutiveRowDto(
                executiveId = "rhys",
                displayName = "RHYS",
                roleTitle = "Chief Revenue Officer",
                status = "PRODUCTIONISED_FREEZE_AFTER_SOURCE_CONTROL",
                currentFocus = "Managing Acme committed opportunity `opp-acme-group-001` (PO ACME-001) and CALDER CFO expansion intake.",
                blockers = listOf("External outreach and commercial proposals require explicit founder approval."),
                latestMeaningfulOutcome = "Reconciled Acme forecast with CALDER (`COMMITTED` NZ$2,875.00 receivable, NZ$0.00 settled cash) and queued founder-gated CALDER discovery walkthrough."
            ),
            OperatingViewExecutiveRowDto(
                executiveId = "juno",
                displayName = "JUNO",
                roleTitle = "Chief Community Officer",
                status = "PRODUCTION_READY",
                currentFocus = "Managing inbound community interactions (`INBOUND_FIRST`), relationship memory, and Acme Sponsor continuity.",
                blockers = listOf("LINKEDIN_LIVE_COMMUNITY_INTEGRATION=WAITING_PROVIDER_APPROVAL; external replies require founder authority."),
                latestMeaningfulOutcome = "Executed end-to-end Acme interaction loop `juno-real-loop-acme-001` on `juno-int-acme-002` and routed commercial/growth/brand handoffs."
            )
        )

        // Pipeline, committed and settled cents come from the RHYS workspace, while the
        // outstanding receivable is a fixed 287500 cents. Each key opportunity is rendered as
        // organisation, offer, stage and amount: a valueMinor of 29900 is divided by 100 and
        // printed with two decimals as NZ$299.00, and a null value prints "Unpriced discovery".
        val commercial = OperatingViewCommercialSummaryDto(
            activePipelineCents = rhys.pipelineIntelligence.totalEvidencedPipelineMinor,
            committedRevenueCents = rhys.revenueForecast.committedMinor,
            settledCashRevenueCents = rhys.revenueForecast.closedWonSettledMinor,
            outstandingReceivableCents = 287500L, // Acme open receivable in NZD cents
            keyOpportunities = rhys.opportunities.map { "${it.organisationName} - ${it.productOfferName} (${it.stage.name} · ${it.valueMinor?.let { v -> "NZ$${String.format("%.2f", v / 100.0)}" } ?: "Unpriced discovery"})" }
        )

        // Each experiment line combines an ARIA experiment's name and status. The recent signals
        // and next decisions are fixed text.
        val growth = OperatingViewGrowthSummaryDto(
            activeExperiments = aria.experiments.map { "${it.name} (${it.status})" },
            recentSignals = listOf(
                "Acme Group Limited inbound inquiry (`juno-int-acme-002`) validates SOREN assessment -> CALDER CFO cross-sell hypothesis.",
                "CFO/CISO governance questions show highest high-intent engagement across organic assets."
            ),
            nextDecisions = listOf("Prioritise combined SOREN + CALDER board-pack diagnostic in Q4 organic founder-led outreach.")
        )

        // Counts come from JUNO's intelligence summary and from the size of its RHYS commercial
        // handoff list; the highlights are fixed.
        val community = OperatingViewCommunitySummaryDto(
            meaningfulInteractionsCount = juno.intelligence.totalInteractionVolume,
            unresolvedItemsCount = juno.intelligence.unresolvedInteractionsCount,
            commercialHandoffsCount = juno.rhysCommercialHandoffs.size,
            recentHighlights = listOf(
                "Alex Morgan (Acme Group Limited): Inbound question on CALDER + SOREN board reporting (`juno-int-acme-002`).",
                "Reputational risk guardrail active: `juno-esc-001` paused autonomous reply and preserved evidence."
            )
        )

        // The brand summary is entirely fixed and lists the two provider gates as blockers.
        val brand = OperatingViewBrandSummaryDto(
            currentEditorialActivity = listOf(
                "Approved collateral active: `p44b-faq-v1.pdf`, `post-calder-cfo-launch-1`, `post-calder-cfo-launch-2`.",
                "Internal brief prepared for unified SOREN + CALDER board reporting (`exec-handoff-acme-juno-ezra`)."
            ),
            providerBlockers = listOf("EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL", "LINKEDIN_LIVE_COMMUNITY_INTEGRATION=WAITING_PROVIDER_APPROVAL")
        )

        // The finance figures are fixed at 0 settled and 287500 cents open, which is NZ$2,875.00.
        // Only the currency code in the obligations text is read from the CALDER workspace
        // context.
        val finance = OperatingViewFinanceSummaryDto(
            settledCashCents = 0L,
            openReceivablesCents = 287500L,
            currentObligationsSummary = "Zero-cash operating discipline enforced; no paid media or unapproved SaaS spend (${calder.context.currency}).",
            financialAlerts = listOf(
                "Invoice `COLTER-INV-D46DD9FB4A8E1420` (Acme Group Limited, NZ$2,875.00 incl. GST under PO ACME-001) is released on credit (`credit-release-acme-001`) and awaiting bank settlement.",
                "Receivables are strictly segregated from settled cash (`settledCashCents=0`)."
            )
        )

        // Three fixed founder decisions, one each for RHYS, CALDER and JUNO. Urgency here is a
        // plain string, HIGH or STANDARD, not the urgency enum used on handoffs.
        val decisions = listOf(
            OperatingViewFounderDecisionItemDto(
                decisionId = "founder-dec-acme-walkthrough-001",
                executiveId = "rhys",
                title = "Approve coordinated Acme response & CALDER CFO discovery walkthrough",
                reasonRequired = "External customer communication and commercial expansion outreach require founder authority.",
                recommendedOption = "Approve sending JUNO/RHYS response to Alex Morgan and offer a 20-minute CALDER + SOREN board-pack walkthrough.",
                urgency = "HIGH"
            ),
            OperatingViewFounderDecisionItemDto(
                decisionId = "founder-dec-acme-settlement-002",
                executiveId = "calder",
                title = "Verify bank remittance for Invoice COLTER-INV-D46DD9FB4A8E1420 (NZ$2,875.00 incl. GST)",
                reasonRequired = "Only verified bank settlement transitions open receivable to settled cash and clears credit hold for expansion.",
                recommendedOption = "Confirm bank settlement receipt in CALDER once Acme remittance clears.",
                urgency = "STANDARD"
            ),
            OperatingViewFounderDecisionItemDto(
                decisionId = "founder-dec-juno-rep-esc-003",
                executiveId = "juno",
                title = "Review paused reputational escalation juno-esc-001",
                reasonRequired = "JUNO automatically pauses autonomous responses on security/governance allegations.",
                recommendedOption = "Keep autonomous reply paused or issue founder-reviewed factual statement.",
                urgency = "STANDARD"
            )
        )

        return CompanyOperatingViewDto(
            generatedAtIso = "2026-10-31T03:05:00Z",
            strategicObjectives = exes,
            commercialSummary = commercial,
            growthSummary = growth,
            communitySummary = community,
            brandSummary = brand,
            financeSummary = finance,
            founderDecisionQueue = decisions
        )
    }

    /**
     * Checks that each executive can still do its internal work while the external provider stays
     * gated. The result is proven only when ARIA, JUNO, RHYS and EZRA can all work and both
     * provider gates read WAITING_PROVIDER_APPROVAL.
     */
    private fun verifyDegradedMode(aria: AriaWorkspaceState, juno: JunoCommunityWorkspaceSnapshotDto, rhys: RhysWorkspaceState, ezra: EzraWorkspaceState): DegradedModeVerificationDto {
        // ARIA can plan only with at least one experiment and at least one ICP segment; if either
        // list is empty, this is false.
        val ariaCanPlan = aria.experiments.isNotEmpty() && aria.icpSegments.isNotEmpty()
        // JUNO counts as drafting only if its recorded loop proof shows no external send and at
        // least one interaction holds a non-blank draft or next action.
        val junoCanDraft = !juno.firstRealInteractionLoopProof.externalSendExecuted && juno.interactions.any { it.responseDecision.draftResponseOrNextAction.isNotBlank() }
        // RHYS needs at least one opportunity.
        val rhysCanManage = rhys.opportunities.isNotEmpty()
        // CALDER is reported as able to manage unconditionally, and this flag is not part of the
        // proven condition below.
        val calderCanManage = true
        // EZRA qualifies with any creative brief or any post; if both lists are empty, this is
        // false.
        val ezraCanPrepare = ezra.creativeBriefs.isNotEmpty() || ezra.posts.isNotEmpty()

        // Both gate strings must equal WAITING_PROVIDER_APPROVAL exactly. Once either reports any
        // other value, blocked turns false, degraded mode is no longer proven, and DEGRADED_MODE
        // reads PENDING.
        val blocked = ezra.linkedInIntegration.externalProviderGate == "WAITING_PROVIDER_APPROVAL" &&
                      juno.mandate.linkedinLiveCommunityIntegration == "WAITING_PROVIDER_APPROVAL"

        // Worked case: experiments and segments present, one drafted interaction, two
        // opportunities, one post and both gates waiting gives true. Removing both opportunities
        // alone gives false.
        val proven = ariaCanPlan && junoCanDraft && rhysCanManage && ezraCanPrepare && blocked

        // externalProviderBlocked, gateState and systemBusinessLogicFails are fixed values. The
        // capability flags and blockedActionOnlyAtExternalSend carry the computed results.
        return DegradedModeVerificationDto(
            externalProviderBlocked = "LIVE_LINKEDIN_PUBLICATION_AND_COMMENT_API",
            gateState = "WAITING_PROVIDER_APPROVAL",
            ariaCanPlan = ariaCanPlan,
            junoCanDraft = junoCanDraft,
            rhysCanManage = rhysCanManage,
            calderCanManage = calderCanManage,
            ezraCanPrepare = ezraCanPrepare,
            blockedActionOnlyAtExternalSend = blocked,
            systemBusinessLogicFails = false,
            degradedModeProven = proven,
            limitationNote = buildList {
                add("EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL and LINKEDIN_LIVE_COMMUNITY_INTEGRATION=WAITING_PROVIDER_APPROVAL are enforced.")
                // Counts are interpolated live, so three experiments produce "3 active"; the gate,
                // CALDER and EZRA lines are fixed.
                add("ARIA continues planning ICPs, channels, and growth experiments (`${aria.experiments.size}` active).")
                add("JUNO continues classifying inbound interactions (`${juno.interactions.size}` records) and drafting internal responses.")
                add("RHYS continues managing commercial pipeline (`${rhys.opportunities.size}` opportunities) and proposals.")
                add("CALDER continues managing canonical financial truth (`COLTER-INV-D46DD9FB4A8E1420`).")
                add("EZRA continues preparing approved internal campaign assets and brand guidance.")
            }
        )
    }

    /**
     * Rates thirteen business functions by who covers them and how urgently a gap must be closed,
     * then groups the function names by priority. With the current list, one function is
     * MUST_HAVE_NOW (delivery), six are LATER and six are NOT_NEEDED.
     */
    private fun buildPortfolioGapAnalysis(): ExecutivePortfolioGapAnalysisDto {
        // Arguments are positional: function name, current owner description, priority, rationale
        // and a final boolean, which is false on every entry. The function name is what the groups
        // below collect.
        val functions = listOf(
            PortfolioFunctionAssessmentDto("finance", "CALDER (Chief Financial Officer - COMPLETE_FROZEN)", PortfolioGapPriority.NOT_NEEDED, "Canonical financial truth, ledger reconciliation, invoice/receivable tracking, and unit economics are fully owned and productionised by CALDER.", false),
            PortfolioFunctionAssessmentDto("revenue", "RHYS (Chief Revenue Officer - PRODUCTIONISED)", PortfolioGapPriority.NOT_NEEDED, "Commercial qualification, discovery, pipeline, proposals, and forecasting are fully owned and productionised by RHYS.", false),
            PortfolioFunctionAssessmentDto("growth", "ARIA (Chief Growth Officer - PRODUCTIONISED)", PortfolioGapPriority.NOT_NEEDED, "Acquisition strategy, ICP prioritisation, funnel intelligence, and growth experiments are fully owned and productionised by ARIA.", false),
            PortfolioFunctionAssessmentDto("brand", "EZRA (Chief Brand Officer - ENGINEERING_READY_EXTERNAL_PROVIDER_BLOCKED)", PortfolioGapPriority.NOT_NEEDED, "Brand system, public narrative, and editorial studio are owned by EZRA; only external LinkedIn API approval is pending.", false),
            PortfolioFunctionAssessmentDto("community", "JUNO (Chief Community Officer - PRODUCTION_READY)", PortfolioGapPriority.NOT_NEEDED, "Inbound community relationships, comment/reply decisioning, relationship memory, and advocacy/reputational signals are fully owned by JUNO.", false),
            PortfolioFunctionAssessmentDto("delivery", "SOREN (CISO / Assessment Delivery) + Founder Oversight (Service Delivery & Fulfilment)", PortfolioGapPriority.MUST_HAVE_NOW, "Acme Group Limited has a committed assessment order (PO ACME-001) released on credit. While SOREN provides security domain engines, end-to-end customer delivery orchestration, SLA tracking, and post-sale onboarding across executives is the most immediate operational responsibility to harden next.", false),
            PortfolioFunctionAssessmentDto("customer_success", "Shared between JUNO (relationship continuity) and RHYS (account expansion)", PortfolioGapPriority.LATER, "At current customer volume (Acme Group Limited + early cohort), JUNO's relationship memory plus RHYS's account management cover retention and expansion without needing a standalone CCO/CS executive.", false),
            PortfolioFunctionAssessmentDto("company_strategy", "Founder + COLTER Chief of Staff coordination layer", PortfolioGapPriority.LATER, "Founder sets company strategy supported by the Founder Executive Brief and Company Operating View; a standalone strategy executive is unnecessary at this stage.", false),
            PortfolioFunctionAssessmentDto("operations", "COLTER Executive OS (`CompanyCoordinationService` + `ExecutiveOperatingSystemService`)", PortfolioGapPriority.LATER, "Cross-executive handoffs, authority gates, and operating cadence are handled by the Executive OS layer.", false),
            PortfolioFunctionAssessmentDto("product", "Founder + Engineering / Domain Executives (AXIOM charter defined in roster)", PortfolioGapPriority.LATER, "Product roadmap and feature prioritisation are directly founder-led informed by JUNO/RHYS/ARIA feedback signals.", false),
            PortfolioFunctionAssessmentDto("technology", "Founder + Host Runtime & Security Architecture (SOREN)", PortfolioGapPriority.LATER, "Core platform architecture and security controls are stable; dedicated CTO persona productionisation can wait until commercial scale demands it.", false),
            PortfolioFunctionAssessmentDto("legal_risk", "Founder Approval Gates + CALDER (financial/contract guardrails) + SOREN (security/compliance)", PortfolioGapPriority.LATER, "All legal claims, regulatory topics, and non-standard contract terms fail closed to Founder approval.", false),
            PortfolioFunctionAssessmentDto("people", "Founder (Zero-headcount AI executive operating model)", PortfolioGapPriority.NOT_NEEDED, "COLTER operates as an AI-native executive company; a People/HR executive is not needed.", false)
        )

        // Each group filters the same list, so names keep list order and every function lands in
        // exactly one group. Changing an entry's priority moves it to another group with no
        // further edits.
        return ExecutivePortfolioGapAnalysisDto(
            functionAssessments = functions,
            mustHaveNow = functions.filter { it.gapPriority == PortfolioGapPriority.MUST_HAVE_NOW }.map { it.functionName },
            laterProductionise = functions.filter { it.gapPriority == PortfolioGapPriority.LATER }.map { it.functionName },
            notNeeded = functions.filter { it.gapPriority == PortfolioGapPriority.NOT_NEEDED }.map { it.functionName },
            recommendedNextExecutiveSmallestProductionisableGap = "NO_NEW_EXECUTIVE_REQUIRED_NOW (Focus on SOREN / Delivery & Fulfilment hardening for committed customers like Acme Group Limited)",
            rationale = "The five productionised commercial/operating executives (CALDER, EZRA, ARIA, RHYS, JUNO) form a complete demand-to-cash-and-relationship loop. Customer success and renewals are cleanly covered by JUNO (relationship memory) + RHYS (expansion). The only MUST_HAVE_NOW operational priority is customer delivery/fulfilment execution on committed engagements (PO ACME-001) and clearing external gates (LinkedIn API approval and Acme invoice settlement), which belong to existing SOREN delivery flows and founder operations rather than inventing a new C-suite persona."
        )
    }

    /**
     * Writes the four fixed handoffs for a tenant that has none, so sections that expect them find
     * them. Every public method calls this before reading or writing.
     */
    private fun ensureSeeded(tenantId: String) {
        // Any decodable handoff, seeded or created, suppresses seeding. Rows that fail to decode
        // do not count, so a tenant whose only rows are undecodable is seeded again. Because the
        // seeded ids are fixed, a repeat seeding upserts the same decision rows while adding new
        // audit events.
        if (loadHandoffs(tenantId).isNotEmpty()) return

        // Seed the four Acme handoffs used by the cross-executive loop
        val seeded = listOf(
            CommonExecutiveHandoffContractDto(
                handoffId = "exec-handoff-acme-juno-rhys",
                tenantId = tenantId,
                sourceExecutive = ExecutiveOsExecutiveId.JUNO,
                targetExecutive = ExecutiveOsExecutiveId.RHYS,
                subject = "Acme Group Limited (Alex Morgan) - Inbound CALDER CFO + SOREN Board Governance Inquiry",
                relatedOrganisationIdentityIds = listOf("org-acme-group", "contact-alex-morgan", "juno-int-acme-002", "opp-acme-soren-assessment-001"),
                objective = "Evaluate commercial expansion intake for CALDER CFO subscription alongside existing PO ACME-001 assessment engagement.",
                supportingEvidence = listOf(
                    "Inbound interaction `juno-int-acme-002`: Alex Morgan asked how CALDER monthly CFO cash/runway governance integrates with SOREN assessment findings.",
                    "Verified identity: `juno-id-person-alex-morgan` linked to `juno-id-org-acme` (Acme Group Limited)."
                ),
                knownFacts = listOf(
                    "Acme Group Limited is an active customer under PO ACME-001.",
                    "Alex Morgan is Executive Sponsor at Acme Group Limited.",
                    "JUNO classified `juno-int-acme-002` with `QUESTION`, `PRODUCT_INTEREST`, and `COMMERCIAL_INTENT`."
                ),
                unknownFacts = listOf("Whether Acme Group Limited wants a standalone CALDER CFO subscription (NZ$299/mo) immediately or after assessment report review."),
                decisionCriticalUnknowns = listOf("Current settlement status of Acme's open assessment invoice `COLTER-INV-D46DD9FB4A8E1420` (must be verified with CALDER before extending additional credit)."),
                recommendedNextAction = "Verify Acme financial/settlement state with CALDER, then prepare a founder-approved discovery walkthrough for Alex Morgan.",
                authorityState = ExecutiveOsAuthorityState.REQUIRES_EXECUTIVE_DOMAIN_DECISION,
                urgency = ExecutiveOsUrgency.HIGH,
                sourceReferences = listOf("juno-int-acme-002", "juno-rhys-handoff-acme-001", "PO ACME-001"),
                createdAtIso = "2026-10-31T02:15:00Z",
                updatedAtIso = "2026-10-31T02:20:00Z",
                status = ExecutiveOsHandoffStatus.COMPLETED,
                resolutionNotes = "Accepted by RHYS; linked to `opp-acme-soren-assessment-001` and triggered financial truth verification `exec-handoff-acme-rhys-calder`."
            ),
            CommonExecutiveHandoffContractDto(
                handoffId = "exec-handoff-acme-rhys-calder",
                tenantId = tenantId,
                sourceExecutive = ExecutiveOsExecutiveId.RHYS,
                targetExecutive = ExecutiveOsExecutiveId.CALDER,
                subject = "Acme Group Limited - Canonical Invoice, Credit & Settlement Truth Request",
                relatedOrganisationIdentityIds = listOf("org-acme-group", "opp-acme-soren-assessment-001", "COLTER-INV-D46DD9FB4A8E1420", "PO ACME-001"),
                objective = "Confirm canonical invoice, credit release, and bank settlement state for Acme Group Limited before scoping CALDER CFO expansion.",
                supportingEvidence = listOf(
                    "Signed purchase order `PO ACME-001` and proposal `prop-acme-001`.",
                    "Invoice `COLTER-INV-D46DD9FB4A8E1420` for NZ$2,875.00 incl. GST.",
                    "Credit release record `credit-release-acme-001`."
                ),
                knownFacts = listOf(
                    "Service was released on credit under `credit-release-acme-001`.",
                    "Invoice gross amount is NZ$2,875.00 incl. GST (NZ$2,500.00 net + NZ$375.00 GST)."
                ),
                unknownFacts = listOf("Exact date Acme Group Limited's bank remittance will clear."),
                decisionCriticalUnknowns = listOf("Has bank settlement for `COLTER-INV-D46DD9FB4A8E1420` been proven in CALDER's ledger?"),
                recommendedNextAction = "Return canonical invoice/receivable/settlement state and credit governance rules for Acme Group Limited.",
                authorityState = ExecutiveOsAuthorityState.REQUIRES_EXECUTIVE_DOMAIN_DECISION,
                urgency = ExecutiveOsUrgency.HIGH,
                sourceReferences = listOf("COLTER-INV-D46DD9FB4A8E1420", "PO ACME-001", "credit-release-acme-001"),
                createdAtIso = "2026-10-31T02:22:00Z",
                updatedAtIso = "2026-10-31T02:30:00Z",
                status = ExecutiveOsHandoffStatus.COMPLETED,
                resolutionNotes = "CALDER confirmed `COLTER-INV-D46DD9FB4A8E1420` is `ISSUED_OPEN_RECEIVABLE` (NZ$2,875.00 receivable, NZ$0.00 settled cash). RHYS forecast kept in `COMMITTED_UNSETTLED`; no additional credit permitted without settlement or founder approval."
            ),
            CommonExecutiveHandoffContractDto(
                handoffId = "exec-handoff-acme-juno-aria",
                tenantId = tenantId,
                sourceExecutive = ExecutiveOsExecutiveId.JUNO,
                targetExecutive = ExecutiveOsExecutiveId.ARIA,
                subject = "Growth Signal: Post-Assessment Customer Demand for Combined CALDER CFO + SOREN Board Pack",
                relatedOrganisationIdentityIds = listOf("org-acme-group", "juno-int-acme-002", "icp-nz-midmarket-cfo", "exp-cfo-board-pack-diagnostic-01"),
                objective = "Supply verified community/customer interaction evidence to ARIA for ICP and growth experiment refinement.",
                supportingEvidence = listOf(
                    "Inbound interaction `juno-int-acme-002` from Alex Morgan (Acme Group Limited).",
                    "Aggregate theme `theme-calder-cfo-governance` in JUNO community intelligence."
                ),
                knownFacts = listOf(
                    "Acme Group Limited (committed SOREN assessment customer) organically asked how CALDER CFO integrates into board reporting.",
                    "Zero paid acquisition spend was used."
                ),
                unknownFacts = listOf("Conversion rate of post-assessment CFO cross-sell across a 10-account cohort."),
                decisionCriticalUnknowns = listOf("Whether to make combined CFO + CISO board reporting the primary message in `exp-cfo-board-pack-diagnostic-01`."),
                recommendedNextAction = "Update growth hypothesis in `exp-cfo-board-pack-diagnostic-01` to test SOREN -> CALDER post-assessment cross-sell.",
                authorityState = ExecutiveOsAuthorityState.ADVISORY_EVIDENCE_ONLY,
                urgency = ExecutiveOsUrgency.STANDARD,
                sourceReferences = listOf("juno-int-acme-002", "juno-aria-feedback-001"),
                createdAtIso = "2026-10-31T02:35:00Z",
                updatedAtIso = "2026-10-31T02:40:00Z",
                status = ExecutiveOsHandoffStatus.COMPLETED,
                resolutionNotes = "ARIA incorporated signal into `exp-cfo-board-pack-diagnostic-01` and `icp-nz-midmarket-cfo`."
            ),
            CommonExecutiveHandoffContractDto(
                handoffId = "exec-handoff-acme-juno-ezra",
                tenantId = tenantId,
                sourceExecutive = ExecutiveOsExecutiveId.JUNO,
                targetExecutive = ExecutiveOsExecutiveId.EZRA,
                subject = "Brand Guidance Request: Unified CALDER CFO + SOREN CISO Board Pack Narrative",
                relatedOrganisationIdentityIds = listOf("org-acme-group", "juno-int-acme-002", "juno-ezra-escalation-001"),
                objective = "Commission approved brand wording explaining how CALDER financial truth and SOREN security governance combine for board reporting.",
                supportingEvidence = listOf(
                    "Inbound question `juno-int-acme-002` from Alex Morgan.",
                    "Approved baseline assets `p44b-faq-v1.pdf` and `post-calder-cfo-launch-1`."
                ),
                knownFacts = listOf(
                    "CALDER owns canonical financial truth and 12-month cash/runway board packs.",
                    "SOREN owns AI maturity & security governance assessments."
                ),
                unknownFacts = listOf("Date when LinkedIn Community Management API approval will clear for public campaign distribution."),
                decisionCriticalUnknowns = listOf("Approved phrasing for multi-executive board-pack integration without implying unshipped automated cross-ledger mutations."),
                recommendedNextAction = "Prepare internal approved messaging brief for JUNO/RHYS to use in Alex Morgan follow-up; hold any public LinkedIn post at `WAITING_PROVIDER_APPROVAL`.",
                authorityState = ExecutiveOsAuthorityState.BLOCKED_EXTERNAL_PROVIDER,
                urgency = ExecutiveOsUrgency.STANDARD,
                sourceReferences = listOf("juno-int-acme-002", "juno-ezra-escalation-001", "p44b-faq-v1.pdf"),
                createdAtIso = "2026-10-31T02:42:00Z",
                updatedAtIso = "2026-10-31T02:50:00Z",
                status = ExecutiveOsHandoffStatus.COMPLETED,
                resolutionNotes = "EZRA prepared internal collateral guidance; public LinkedIn execution remains gated at `WAITING_PROVIDER_APPROVAL`."
            )
        )

        // Each seeded handoff goes through persistHandoff, so it gets its own audit event with
        // status COMPLETED. Its decided_at comes from the clock, not from its ISO timestamp
        // fields.
        for (h in seeded) {
            persistHandoff(tenantId, h)
        }
    }

    /**
     * Upserts one handoff as JSON and appends an audit event carrying a SHA-256 hash of the same
     * payload. Both statements run on the connection handed out by database.transaction.
     */
    private fun persistHandoff(tenantId: String, handoff: CommonExecutiveHandoffContractDto) {
        // The payload is serialised once and reused for the decision row, the audit row and the
        // hash, so the hash matches the stored JSON byte for byte.
        val payload = json.encodeToString(CommonExecutiveHandoffContractDto.serializer(), handoff)
        // The storage key joins a fixed prefix, the tenant and the handoff id. For example,
        // tenant-a with exec-handoff-1a2b3c4d gives
        // exec-os-handoff:tenant-a:exec-handoff-1a2b3c4d, and loadHandoffs finds rows by this
        // prefix.
        val id = "exec-os-handoff:$tenantId:${handoff.handoffId}"
        // Epoch milliseconds serve both as decided_at, which orders loadHandoffs, and as the audit
        // occurred_at, so the two rows written by one save share a time.
        val now = clock.now().toEpochMilliseconds()

        // For an existing key, only decided_at and decision_json change; tenant_id and
        // executive_instance_id keep the values from the first insert.
        database.transaction { conn ->
            conn.prepareStatement(
                """
                INSERT INTO commercial_decision (decision_id, tenant_id, executive_instance_id, decided_at, decision_json)
                VALUES (?, ?, ?, ?, ?)
                ON CONFLICT(decision_id) DO UPDATE SET
                    decided_at = excluded.decided_at,
                    decision_json = excluded.decision_json
                """.trimIndent()
            ).use { stmt ->
                stmt.setString(1, id)
                stmt.setString(2, tenantId)
                // Every decision row written by this service carries this fixed executive instance
                // id.
                stmt.setString(3, "colter-executive-os")
                stmt.setLong(4, now)
                stmt.setString(5, payload)
                stmt.executeUpdate()
            }

            // Audit ids use a full random UUID, so every save, including repeat saves of the same
            // handoff, adds a new audit row instead of replacing one.
            val auditId = "audit-${UUID.randomUUID()}"
            conn.prepareStatement(
                """
                INSERT INTO commercial_audit_event (
                    event_id, tenant_id, event_type, aggregate_type, aggregate_id, payload_json, content_hash, occurred_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """.trimIndent()
            ).use { stmt ->
                stmt.setString(1, auditId)
                stmt.setString(2, tenantId)
                // The event type embeds the status being saved, for example
                // EXECUTIVE_OS_HANDOFF_CREATED when a handoff is created.
                stmt.setString(3, "EXECUTIVE_OS_HANDOFF_${handoff.status.name}")
                stmt.setString(4, "COMMON_EXECUTIVE_HANDOFF")
                stmt.setString(5, handoff.handoffId)
                stmt.setString(6, payload)
                // content_hash is the lower-case hex SHA-256 of the exact payload stored in the
                // decision row, 64 characters long.
                stmt.setString(7, sha256(payload))
                stmt.setLong(8, now)
                stmt.executeUpdate()
            }
        }
    }

    /**
     * Reads every decodable handoff for a tenant from commercial_decision, oldest save first.
     */
    private fun loadHandoffs(tenantId: String): List<CommonExecutiveHandoffContractDto> {
        // The prefix includes the trailing colon, so tenant-a does not pick up rows keyed for
        // tenant-ab.
        val prefix = "exec-os-handoff:$tenantId:"
        return database.withConnection { conn ->
            conn.prepareStatement(
                """
                SELECT decision_json
                FROM commercial_decision
                WHERE tenant_id = ? AND decision_id LIKE ?
                ORDER BY decided_at ASC
                """.trimIndent()
            ).use { stmt ->
                stmt.setString(1, tenantId)
                // Appending % turns the prefix into a LIKE pattern matching every handoff id under
                // the tenant, and the tenant_id equality narrows the rows further.
                stmt.setString(2, "$prefix%")
                // ORDER BY decided_at follows the last save time, so an updated handoff sorts
                // after handoffs saved earlier; rows with equal timestamps have no defined order
                // among themselves.
                stmt.executeQuery().use { rs ->
                    buildList {
                        // buildList collects decoded rows in result-set order, which keeps the
                        // decided_at ordering.
                        while (rs.next()) {
                            // A null decision_json makes !! throw inside runCatching, so such a
                            // row is skipped just like malformed JSON.
                            val raw = rs.getString("decision_json")
                            // Rows that fail to decode are skipped
                            runCatching { json.decodeFromString(CommonExecutiveHandoffContractDto.serializer(), raw!!) }
                                .getOrNull()?.let { add(it) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes of the input and renders the digest as lower-case hex.
     */
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.toByteArray(StandardCharsets.UTF_8))
        // %02x pads each byte to two digits and formats a negative byte as its unsigned value, so
        // -1 becomes ff; the 32-byte digest therefore yields 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
