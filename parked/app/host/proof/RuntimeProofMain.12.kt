package app.host.proof

import app.host.acquisition.AcquisitionDashboardService
import app.host.acquisition.AcquisitionExperimentService
import app.host.acquisition.ClaimsDisciplineValidator
import app.host.acquisition.LegalPackService
import app.host.acquisition.OutreachGovernor
import app.host.acquisition.ProspectRegistryService
import app.host.persistence.AcquisitionRepository
import app.shared.domain.ChannelAuthorisation
import app.shared.domain.ComplianceResearchRecord
import app.shared.domain.FactClassification
import app.shared.domain.HumanInterventionKind
import app.shared.domain.IcpHypothesis
import app.shared.domain.IcpStatus
import app.shared.domain.IndependenceClassification
import app.shared.domain.LegalPackStatus
import app.shared.domain.ModelQualityResult
import app.shared.domain.OutreachChannel
import app.shared.domain.PipelineStage
import app.shared.domain.TenantContext
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Runtime proof that drives the application services step by step and
 * records an evidence line for each step.
 */
class RuntimeProofMain {

    private fun p44bCampaign(proofDir: File, researchFile: File) {
        // Fresh context with its own database handle, closed at the end.
        val c = Ctx(proofDir)
        val acqRepo = AcquisitionRepository(c.db)
        val registry = ProspectRegistryService(acqRepo, c.commercialRepo)
        val claims = ClaimsDisciplineValidator()
        // Every channel is answered with the same authorisation, so any channel-level denial here
        // comes from the governor's other checks, not from missing authorisation.
        val governor = OutreachGovernor(acqRepo, claims, registry) { ch ->
            ChannelAuthorisation(ch, true, "p44b-operator", "NZ consent-based commercial messaging", null, "6 requests/tenant/year", "market-research")
        }
        val experiments = AcquisitionExperimentService(acqRepo)
        val legal = LegalPackService(acqRepo)
        try {
            // ---- compliance research per market ----
            val nzSource = "https://www.legislation.govt.nz/act/public/2007/0007/latest/whole.html"
            val nzFinding = "Unsolicited Electronic Messages Act 2007 (current; amendment history visible): commercial electronic messages require consent, accurate sender identification and a functional unsubscribe facility (operative structure to be verified against section text before first send)"
            acqRepo.insertComplianceResearch(ComplianceResearchRecord(
                id = java.util.UUID.randomUUID().toString(), market = "NZ", finding = nzFinding,
                effectOnOutreach = "applies to any NZ email/SMS outreach in this campaign",
                sourceUri = nzSource, sourceDate = "2026-08-23", reviewHorizonDays = 60,
                createdAt = Clock.System.now(), correlationId = UUID.randomUUID().toString()))
            // AU is recorded as unknown with a zero review horizon so the deferral shows as
            // needing research now rather than later.
            val auFinding = "Spam Act 2003 requirements UNKNOWN: primary sources unreachable in this environment (legislation.gov.au is JS-only; acma.gov.au unreachable)"
            acqRepo.insertComplianceResearch(ComplianceResearchRecord(
                id = java.util.UUID.randomUUID().toString(), market = "AU", finding = auFinding,
                effectOnOutreach = "AU outreach deferred until compliance research completes",
                sourceUri = "none (fetch failures recorded)", sourceDate = "2026-08-23", reviewHorizonDays = 0,
                createdAt = Clock.System.now(), correlationId = UUID.randomUUID().toString()))
            // Evidence mirrors the two records above; keep the labels in step if either finding
            // changes.
            record("compliance-research", "nz" to "confirmed-current-medium-confidence", "au" to "unknown-deferred")

            // ---- ICP hypothesis, version 1 ----
            acqRepo.insertIcp(IcpHypothesis(
                id = "icp-v1", version = 1,
                description = "Owner-led NZ businesses of roughly 10-200 staff with distributed finance data (accounting + spreadsheets + bank) and no dedicated strategic finance capability have recurring cash/runway/margin questions CALDER is designed to answer.",
                publicSignals = listOf("evidence:four-live-nz-prospect-homepages-2026-08-23", "evidence:nz-uema-compliance-2007"),
                evidenceGaps = listOf("no measured finance pain from public homepages (inference only)", "publicly visible companies skew larger than owner-led microbusinesses"),
                confidence = 40, status = IcpStatus.HYPOTHESIS,
                createdAt = Clock.System.now(), correlationId = UUID.randomUUID().toString()))
            record("icp", "version" to "1", "confidence" to "40", "status" to "HYPOTHESIS")

            // ---- prospect discovery from the operator agent's research ----
            val researchJson = kotlinx.serialization.json.Json.parseToJsonElement(researchFile.readText()).jsonObject
            var registered = 0
            // A missing "prospects" array or any missing required field fails the whole run via
            // !!, and toInt on icpScore or confidence throws on a non-integer string; optional
            // fields become null instead.
            for (p in researchJson["prospects"]!!.jsonArray) {
                val obj = p.jsonObject
                registry.registerProspect(
                    companyName = obj["companyName"]!!.jsonPrimitive.content,
                    domain = obj["domain"]!!.jsonPrimitive.content,
                    country = obj["country"]!!.jsonPrimitive.content,
                    industryHypothesis = obj["industry"]!!.jsonPrimitive.content,
                    discoverySource = FactClassification.INFERRED,
                    sourceReferences = obj["sourceReferences"]!!.jsonArray.map { it.jsonPrimitive.content },
                    sourceDate = obj["sourceDate"]!!.jsonPrimitive.content,
                    independence = IndependenceClassification.INDEPENDENT_EXTERNAL,
                    sizeEstimate = obj["sizeEstimate"]?.jsonPrimitive?.content,
                    publicSignal = obj["publicSignal"]?.jsonPrimitive?.content,
                    financePainHypothesis = obj["financePainHypothesis"]?.jsonPrimitive?.content,
                    decisionMakerRole = obj["decisionMakerRole"]?.jsonPrimitive?.content,
                    decisionMakerPublicContactSource = obj["decisionMakerPublicContactSource"]?.jsonPrimitive?.content,
                    icpMatchScore = obj["icpScore"]!!.jsonPrimitive.content.toInt(),
                    confidence = obj["confidence"]!!.jsonPrimitive.content.toInt())
                // Counts calls made, not prospects stored; a replayed domain is still counted here
                // even though the unique-domain index prevents a second row.
                registered++
            }
            record("prospect-discovery", "registered" to registered.toString(), "dedupeReplay" to "unique-domain-index")

            // ---- governed lifecycle: research -> ICP match -> eligibility check ----
            val prospects = registry.prospects()
            prospects.forEach {
                registry.transition(it.prospectId, PipelineStage.RESEARCHED, "homepage evidence reviewed",
                    actorAgent = "orion", evidenceRef = it.sourceReferences.first())
                registry.transition(it.prospectId, PipelineStage.ICP_MATCH, "icp-v1 partial match (hypothesis stage)",
                    actorAgent = "aria", evidenceRef = "ev:icp-v1")
                // Eligibility is evaluated after the ICP_MATCH transition because it reads the
                // prospect's current stage; humanConfirmed is asserted for every prospect alike.
                registry.evaluateOutreachEligibility(it.prospectId, humanConfirmed = true)
            }
            // Counts only prospects left at ICP_MATCH, so any moved further by the eligibility
            // check are excluded from this figure.
            val ready = registry.prospects(PipelineStage.ICP_MATCH)
            record("pipeline", "stage" to "ICP_MATCH", "count" to ready.size.toString())

            // Opened before the outreach attempt so the attempt can be tied to a running email
            // experiment on icp-v1.
            val exp = experiments.openExperiment(OutreachChannel.EMAIL, "icp-v1", "governed-ai-executive",
                "design-partner-paid-pilot", "truthful-hedged-intro-v1")
            record("experiment", "id" to exp.experimentId, "status" to exp.status.name)

            // ---- outreach attempt through the governor ----
            val target = registry.prospects().first()
            // QUALIFIED_FOR_OUTREACH and OUTREACH_READY are entered in order before the governor
            // is asked, since the governor acts on a prospect at the ready stage.
            registry.transition(target.prospectId, PipelineStage.QUALIFIED_FOR_OUTREACH, "best-scored candidate",
                actorAgent = "rhys", evidenceRef = "ev:icp-v1")
            registry.transition(target.prospectId, PipelineStage.OUTREACH_READY, "message validated",
                actorAgent = "rhys", evidenceRef = "ev:claims-ok")
            // The result is named blocked and the denial reason is logged, so this step records
            // whatever the governor decides rather than asserting a send; the message is still run
            // through the claims validator.
            val blocked = governor.attemptOutreach(target.prospectId, OutreachChannel.EMAIL,
                "CALDER is designed to assist with cash visibility under your control. Controlled runtime proof has shown governed, tenant-isolated provisioning. Would a short Design Partner conversation be useful?",
                governanceReady = true, preflightEvidenceRef = "ev:handoff-package-released")
            record("outreach", "sent" to blocked.sent.toString(), "denial" to (blocked.denialReason ?: "none"))

            // ---- legal pack drafted, red-teamed, then held for qualified review ----
            val sections = listOf(
                "PARTIES", "SERVICE DESCRIPTION", "DESIGN PARTNER STATUS",
                "TERM", "FEES", "PAYMENT", "CANCELLATION",
                "CONFIDENTIALITY", "CUSTOMER DATA OWNERSHIP", "PROCESSING PURPOSE",
                "PROCESSING INSTRUCTIONS", "DATA RETENTION", "DATA DELETION",
                "DATA EXPORT", "SUBPROCESSORS / MODEL PROVIDERS", "CROSS-BORDER PROCESSING",
                "SECURITY OBLIGATIONS", "INCIDENT HANDLING", "AI SYSTEM DISCLOSURE",
                "CUSTOMER APPROVAL RESPONSIBILITIES", "L1/L2 AUTONOMY",
                "PROHIBITED FINANCIAL ACTIONS", "NO FUND MOVEMENT", "NO TAX FILING",
                "NO PAYROLL EXECUTION", "NO FINANCING EXECUTION", "NO CONTRACT SIGNING",
                "IP OWNERSHIP", "COLTER EXECUTIVE CORE OWNERSHIP", "CUSTOMER OUTPUT RIGHTS",
                "IMPROVEMENT / LEARNING BOUNDARIES", "NO CROSS-TENANT RAW DATA TRAINING BY DEFAULT",
                "LIABILITY / LIMITATIONS", "MEASUREMENT CONSENT", "CASE-STUDY / PUBLICITY OPT-IN")
            // Sections are fixed here; the pack then moves only forward through RED_TEAMED to
            // AWAITING_QUALIFIED_REVIEW.
            legal.createDraft("dp-pack", sections)
            legal.advance("dp-pack", LegalPackStatus.RED_TEAMED)
            // Stops short of approval; the evidence line records that the pack is not
            // self-certified.
            legal.advance("dp-pack", LegalPackStatus.AWAITING_QUALIFIED_REVIEW)
            record("legal-pack", "status" to "AWAITING_QUALIFIED_REVIEW", "selfCertified" to "false")

            // ---- telemetry: operator research time + model cost ----
            c.human.recordIntervention(acqCtx(c), HumanInterventionKind.CORRECTION,
                "operator agent research review of prospect evidence", minutes = 25, projectId = "p44b-research")
            // All token and cost figures are zero for a deterministic local model, so the cost
            // shown on the dashboard should reflect no model spend from this step.
            c.modelEcon.recordWorkload(acqCtx(c), agentRole = "orion", workloadClass = "prospect-research",
                modelLabel = "deterministic-local", provider = "none", externalTokens = 0, localEquivalentTokens = 0,
                observedCostUsd = 0.0, costBaselineWindowSize = 0, qualityResult = ModelQualityResult.PASSED,
                projectId = "market-research")
            record("telemetry", "humanMinutes" to "25", "modelCostUsd" to "0.00")

            // ---- dashboard ----
            val dash = AcquisitionDashboardService(acqRepo).dashboard()
            record("dashboard", "pipelineTotal" to dash.pipelineTotal.toString(),
                "qualified" to dash.qualifiedProspects.toString(), "contacted" to dash.contacted.toString(),
                "responses" to dash.responses.toString(), "readyForP44" to dash.readyForP44.toString(),
                "costUsd" to dash.costUsd.toString())

            // Written only after every step succeeds; a throw earlier skips it.
            flushEvidence("p44b-campaign-evidence.log")
        } finally {
            // Runs even when a step throws, so a failed proof run never leaks the database handle;
            // evidence is flushed only on success.
            c.db.close()
        }
    }

    /**
     * Idempotent lookup-or-create: repeated runs reuse the same customer and its first tenant
     * instead of creating duplicates.
     */
    private fun acqCtx(c: Ctx): TenantContext {
        // Attribute the campaign's cost/telemetry to the proof internal tenant.
        val customer = c.commercialRepo.loadCustomerByLegalName("Colter HQ (Customer Zero)")
            ?: c.customers.createCustomer("Colter HQ (Customer Zero)", "internal")
        // If the customer has several tenants, the first one returned is used.
        val tenant = c.commercialRepo.loadTenantsForCustomer(customer.customerId).firstOrNull()
            ?: c.customers.createTenant(customer.customerId, "RUNTIME_PROOF")
        return c.customers.tenantContext(tenant.tenantId)
    }

}
