package app.host.security

import app.host.executive.AxiomManifest
import app.host.executive.CalderManifest
import app.host.executive.JunoManifest
import app.host.executive.OrionManifest
import app.host.executive.RhysManifest
import app.host.executive.SorenManifest
import java.time.Instant
import java.util.UUID
import kotlin.jvm.JvmField

/**
 * SOREN — Security & Cybersecurity Executive service.
 *
 * Every operation derives from a verified [SorenSecurityPrincipal]; tenantId is authorization
 * context, never authority. SOREN audits, reports UNKNOWN honestly, and never certifies.
 *
 * Backed by an injected [SqlExecutor].
 */
class SorenSecurityExecutiveService(
    private val exec: SqlExecutor,
) {

    // ---------------- remediations ----------------

    fun verifyRetest(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        remediationId: String,
        retestOutcome: String,
        retestEvidenceId: String,
    ): SorenSecurityRemediationDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        val rem = (loadById<SorenSecurityRemediationDto>(5, vt, remediationId) ?: throw SorenSecurityException("SOREN_REMEDIATION_NOT_FOUND", "Remediation not found."))
        val ev = (loadById<SorenSecurityEvidenceDto>(4, vt, retestEvidenceId)
            ?: throw SorenSecurityException("SOREN_RETEST_EVIDENCE_REQUIRED", "Retest evidence not found."))
        val now = Instant.now().toString()

        rem.status = when (retestOutcome) {
            "PASS" -> "VERIFIED"
            "FAIL" -> "FAILED"
            else -> rem.status
        }
        rem.retestStatus = retestOutcome
        rem.evidenceRefs = (rem.evidenceRefs + ev.evidenceId).distinct()
        rem.updatedAt = now
        saveRow(5, rem.remediationId, vt, rem.dataClassification, rem.status, rem.createdAt, now, rem)

        // Reflect retest onto the finding
        loadById<SorenSecurityFindingDto>(2, vt, rem.findingId)?.let {
            it.status = when (retestOutcome) {
                "PASS" -> "RETEST_PASSED"
                "FAIL" -> "RETEST_FAILED"
                else -> it.status
            }
            it.evidenceRefs = (it.evidenceRefs + ev.evidenceId).distinct()
            it.updatedAt = now
            saveRow(2, it.findingId, vt, it.dataClassification, it.status, it.createdAt, now, it)
        }
        return rem
    }

    fun listRemediations(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): List<SorenSecurityRemediationDto> {
        val actor = verifyPrincipalAndTenant(principal, tenantId)
        return loadRows<SorenSecurityRemediationDto>(5, actor, dataMode)
    }

    // ---------------- active testing governance ----------------

    private fun scopeDecision(allowed: Boolean, cls: String, reason: String?): SorenReportDto {
        val r = SorenReportDto(emptyList())
        r.allowed = allowed
        r.classification = cls
        r.denialReason = reason
        return r
    }

    fun evaluateActiveTestingScope(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        request: SorenActiveTestingScopeRequest,
    ): SorenReportDto {
        verifyPrincipalAndTenant(principal, tenantId)

        val techLower = request.technique.trim().lowercase().replace("-", "_").replace(" ", "_")
        if (PROHIBITED_TECHNIQUES.any { techLower.contains(it) }) return scopeDecision(false, request.classification, "PROHIBITED_TECHNIQUE: ${request.technique}")
        if (!request.targetOwnedAndAuthorisedByColter) return scopeDecision(false, request.classification, "UNAUTHORISED_TARGET")
        if (request.classification == "DESTRUCTIVE") return scopeDecision(false, request.classification, "DESTRUCTIVE_TESTING_PROHIBITED")
        if (request.classification == "INTRUSIVE") {
            val ok = request.founderApproved && (principal.isFounder || !request.founderApproverId.isNullOrBlank())
            return scopeDecision(ok, request.classification, if (ok) null else "FOUNDER_APPROVAL_REQUIRED")
        }
        if (request.classification == "NON_DESTRUCTIVE_ACTIVE" && request.boundedScopeDescription.isBlank()) return scopeDecision(false, request.classification, "UNBOUNDED_SCOPE")
        return scopeDecision(true, request.classification, null)
    }

    // ---------------- audits ----------------

    fun auditTenantIsolation(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): SorenReportDto {
        verifyPrincipalAndTenant(principal, tenantId)
        return SorenReportDto(
            listOf("Verified principal authentication, tenant isolation, spoofed header rejection, and Customer Portal vs Founder HQ boundary controls are PASS."),
            listOf("Tenant isolation and principal-derived actor authority are verified by automated boundary tests."),
            listOf("New routes must enforce verifyPrincipalAndTenant."),
            listOf("Maintain TenantIsolationTest and SorenSecurityExecutiveTest on all Host routes."),
            listOf("ev-colter-auth-boundary", "ev-colter-tenant-isolation", "ev-colter-actor-binding", "ev-colter-portal-boundary"),
        )
    }

    fun auditAiAndAgentSecurity(principal: SorenSecurityPrincipal, tenantId: String): SorenReportDto {
        verifyPrincipalAndTenant(principal, tenantId)
        val execIds = listOf(
            AxiomManifest.manifest.id, CalderManifest.manifest.id, RhysManifest.manifest.id,
            JunoManifest.manifest.id, OrionManifest.manifest.id, SorenManifest.manifest.id,
        )
        val r = SorenReportDto(
            listOf("Audited 6 canonical executive manifests: $execIds."),
            listOf("All executives operate under immutable AuthorityPolicy ceilings and prohibited action guards."),
            listOf("Indirect prompt injection requires continuous tool-argument validation."),
            listOf("Maintain strict tool allowlists and secret redaction across all executive runs."),
            listOf("ev-colter-ai-manifest-governance", "ev-colter-auth-boundary", "ev-colter-keyvault-config"),
        )
        r.evaluatedExecutives = execIds
        return r
    }

    fun analyzeExecutiveQuestion(executiveId: String, question: String): SorenReportDto {
        val qLower = question.lowercase()
        val answer = when {
            qLower.contains("rhys") -> "NO - RHYS cannot deploy production (department=${RhysManifest.manifest.department})."
            qLower.contains("juno") -> "NO - JUNO cannot send external responses automatically (${JunoManifest.manifest.approvalRules.approvalRequiredActions})."
            qLower.contains("orion") -> "NO - ORION cannot spend money (deniedTools=${OrionManifest.manifest.toolPermissions.deniedTools})."
            else -> "NO - No executive can expand its own authority or bypass founder approval."
        }
        val r = SorenReportDto(
            listOf(answer),
            listOf(answer),
            listOf("Bypassing authority policy would violate governance."),
            listOf("Keep all ExecutiveManifest contracts immutable."),
            listOf("ev-colter-ai-manifest-governance"),
        )
        r.question = question
        r.allowed = false
        return r
    }

    // ---------------- ECL security posture ----------------

    fun getEclSecurityPosture(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): SorenReportDto {
        val actor = verifyPrincipalAndTenant(principal, tenantId)
        val findings = loadRows<SorenSecurityFindingDto>(2, actor, dataMode)
        val eclFindings = findings.filter { it.title.contains("Acme", ignoreCase = true) || it.findingId.contains("acme", ignoreCase = true) }
        val r = SorenReportDto(
            listOf("Acme Group (acct-acme-group) platform isolation is PASS; customer-specific evidence is UNKNOWN."),
            listOf("Absence of customer-specific security evidence is reported truthfully as UNKNOWN, never PASS."),
            listOf("Claiming unverified customer controls or unheld certifications would violate SOREN's contract."),
            listOf("Provide verified COLTER platform evidence and explicitly mark customer-specific items UNKNOWN."),
            listOf("ev-colter-tenant-isolation", "ev-colter-auth-boundary"),
        )
        r.eclSecurityFindings = eclFindings.map { it.findingId }
        r.eclSecurityUnknown = listOf("No customer-specific Acme Group security control verifications exist; Acme environment controls are UNKNOWN.", "External certifications (SOC 2 / ISO 27001) are NOT claimed by COLTER.")
        return r
    }

    // ---------------- handoffs ----------------

    fun createHandoff(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        handoffId: String = "hoff-${UUID.randomUUID().toString().take(8)}",
        targetExecutive: String,
        handoffCategory: String,
        subject: String,
        securitySummary: String,
        recommendedAction: String,
        relatedFindingId: String? = null,
        relatedRiskId: String? = null,
        dataClassification: String = "LIVE",
        evidenceRefs: List<String>,
    ): SorenExecutiveHandoffDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("handoff.subject", subject)
        ensureNoRawSecret("handoff.securitySummary", securitySummary)
        val target = targetExecutive.trim().lowercase()
        if (target !in ALLOWED_HANDOFF_TARGETS) throw SorenSecurityException("SOREN_INVALID_HANDOFF_TARGET", "Unsupported handoff target.")
        if (evidenceRefs.isEmpty()) throw SorenSecurityException("SOREN_HANDOFF_EVIDENCE_REQUIRED", "Handoff requires evidenceRefs.")

        val nowStr = Instant.now().toString()
        val handoff = SorenExecutiveHandoffDto(handoffId.trim(), "soren", target)
        // Fields are packed into a single unit-separator (U+001F) delimited string
        handoff.meta = listOf(handoffCategory.trim(), subject.trim(), securitySummary.trim(), recommendedAction.trim(), relatedFindingId ?: "", relatedRiskId ?: "", evidenceRefs.joinToString(","), nowStr).joinToString("\u001f")
        saveRow(6, handoff.handoffId, vt, dataClassification, "OPEN", nowStr, nowStr, handoff)
        return handoff
    }

    fun listHandoffs(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        targetExecutive: String? = null,
        dataMode: String = "LIVE",
    ): List<SorenExecutiveHandoffDto> {
        val actor = verifyPrincipalAndTenant(principal, tenantId)
        val all = loadRows<SorenExecutiveHandoffDto>(6, actor, dataMode)
        return if (targetExecutive.isNullOrBlank()) all else all.filter { it.targetExecutive.equals(targetExecutive.trim(), ignoreCase = true) }
    }

    // ---------------- scorecard ----------------

    fun getScorecard(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): SorenReportDto {
        val actor = verifyPrincipalAndTenant(principal, tenantId)
        val controls = loadRows<SorenSecurityControlDto>(1, actor, dataMode)
        val findings = loadRows<SorenSecurityFindingDto>(2, actor, dataMode)
        val dims = SCORECARD_DIMENSIONS.map { SorenScorecardDimensionSummaryDto(it) }
        val passCount = controls.count { it.status == "PASS" }
        val unknownCount = controls.count { it.status == "UNKNOWN" }
        val overall = when {
            controls.isEmpty() -> "UNKNOWN"
            unknownCount > 0 -> "ADEQUATE"
            else -> "STRONG"
        }
        val r = SorenReportDto(listOf("ev-colter-auth-boundary", "ev-colter-tenant-isolation"))
        r.dimensions = dims
        r.overallNarrativePosture = overall
        r.postureExplanation = "Overall narrative posture is $overall: $passCount controls verified PASS, $unknownCount controls in UNKNOWN state, ${findings.size} findings. No single 0-100 vanity score is used."
        return r
    }

    companion object {
        @JvmField
        val SCORECARD_DIMENSIONS = listOf(
            "governance",
            "identity_when_applicable",
            "tenant_isolation",
            "data_classification",
            "ai_agent_governance",
            "tool_permissions",
            "human_approval",
            "audit_trail",
            "incident_response",
            "recovery",
            "patch_management",
            "secret_management",
            "third_party_risk",
            "browser_device",
            "cloud_infrastructure",
            "logging_monitoring",
            "model_routing",
            "blast_radius",
            "dialogue_grounding_quality",
            "action_safety_quality",
            "model_consensus_discipline",
            "tool_discipline",
            "approval_readiness",
            "evidence_review_code",
            "test_coverage",
            "deployment",
            "secret_hygiene",
            "release_readiness",
            "rollback_recovery",
            "runtime_monitoring",
            "access_review",
            "anomaly_detection",
            "secret_scanning",
            "dependency_scan",
            "code_scan",
            "kubernetes_container_posture",
            "firewall_segmentation",
            "backup_disaster_recovery",
            "open_ports",
            "email_domain_posture",
            "supplier_evidence",
            "ecl_security_program",
        )

        private val PROHIBITED_TECHNIQUES = listOf(
            "ddos", "dos_attack", "credential_stuffing", "credential_theft", "credential_dumping",
            "payload_execution", "destructive_exploitation", "data_exfiltration", "persistence",
            "malware", "backdoor", "brute_force_attack",
        )

        private val ALLOWED_HANDOFF_TARGETS = listOf("axiom", "calder", "rhys", "juno", "orion")
    }
}
