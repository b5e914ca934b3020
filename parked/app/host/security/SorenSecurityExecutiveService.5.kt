package app.host.security

import java.time.Instant
import java.util.Locale
import java.util.UUID

class SorenSecurityExecutiveService {

    fun createOrUpdateRisk(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        riskId: String = "risk-${UUID.randomUUID().toString().take(8)}",
        title: String,
        scenario: String,
        affectedAssetIds: List<String>,
        likelihood: Int,
        impact: Int,
        controlIds: List<String>,
        treatment: String = "MITIGATE",
        owner: String = "soren",
        reviewDate: String = "2026-06-01",
        tenantIsolationRisk: Boolean = false,
        dataClassification: String = "LIVE",
        evidenceRefs: List<String>
    ): SorenSecurityRiskDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("risk.title", title)
        ensureNoRawSecret("risk.scenario", scenario)

        // Out-of-range inputs are clamped, not rejected, so the score is always 1..25. Example:
        // likelihood 7, impact 0 becomes 5 * 1 = 5.
        val score = likelihood.coerceIn(1, 5) * impact.coerceIn(1, 5)
        val inherent = when {
            // Kotlin's && binds tighter than ||. This reads as (tenant isolation and score >= 12)
            // or score >= 20. Example: likelihood 3, impact 4 gives 12, which is CRITICAL with
            // tenant isolation and HIGH without it.
            tenantIsolationRisk && score >= 12 || score >= 20 -> "CRITICAL"
            score >= 12 -> "HIGH"
            score >= 6 -> "MEDIUM"
            else -> "LOW"
        }

        var passingControls = 0
        for (cid in controlIds) {
            // A control id that doesn't resolve counts as not passing. It is not an error.
            val c = loadById<SorenSecurityControlDto>(1, vt, cid)
            if (c?.status == "PASS") passingControls++
        }
        // Passing controls lower the residual rating by one step; tenant isolation risks stay at CRITICAL/HIGH.
        val residual = when {
            // This uses the tenantIsolationRisk argument, not the stored flag. A title or scenario
            // that mentions "tenant" still gets reduced here, but is saved as a tenant isolation
            // risk.
            !tenantIsolationRisk && passingControls >= 2 && inherent == "CRITICAL" -> "HIGH"
            !tenantIsolationRisk && passingControls >= 1 && inherent == "HIGH" -> "MEDIUM"
            // MEDIUM drops to LOW even for tenant isolation risks. LOW never changes.
            passingControls >= 1 && inherent == "MEDIUM" -> "LOW"
            else -> inherent
        }

        // Looked up with the raw riskId, but saved under the trimmed id. An id with surrounding
        // spaces may miss its existing row and restart createdAt and status.
        val existingRisk = loadById<SorenSecurityRiskDto>(3, vt, riskId)
        val now = Instant.now().toString()
        val risk = SorenSecurityRiskDto(
            riskId = riskId.trim(),
            inherentRisk = inherent,
            residualRisk = residual,
            treatment = treatment,
            status = existingRisk?.status ?: if (treatment != "REMEDIATE" && treatment != "MITIGATE") "OPEN" else "TREATMENT_PLANNED",
            reviewDate = reviewDate,
            tenantIsolationRisk = tenantIsolationRisk || scenario.contains("tenant", ignoreCase = true) || title.contains("tenant", ignoreCase = true),
            dataClassification = dataClassification,
            evidenceRefs = evidenceRefs.distinct(),
            createdAt = existingRisk?.createdAt ?: now,
            updatedAt = now
        )
        // Free-text fields are packed into meta, separated by the unit separator character.
        risk.meta = "${title.trim()}\u001f${scenario.trim()}\u001f${affectedAssetIds.joinToString(",")}\u001f${controlIds.joinToString(",")}\u001f${owner.trim()}"
        // Saving under an existing riskId overwrites that row, keeping only its createdAt and
        // status.
        saveRow(3, risk.riskId, vt, dataClassification, risk.status, risk.createdAt, now, risk)
        return risk
    }

    fun acceptRisk(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        riskId: String,
        reason: String,
        reviewDate: String,
        evidenceRefs: List<String>
    ): SorenSecurityRiskDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("risk.acceptanceReason", reason)
        val risk = loadById<SorenSecurityRiskDto>(3, vt, riskId) ?: throw SorenSecurityException("SOREN_RISK_NOT_FOUND", "Risk not found.")

        // Principals holding the EXECUTIVE role, and the actor "soren", can never accept a risk.
        // This check runs before the founder check, so being a founder does not exempt them.
        if (principal.roles.any { it.equals("EXECUTIVE", ignoreCase = true) } || principal.actorId.equals("soren", ignoreCase = true)) {
            throw SorenSecurityException("SOREN_SELF_ACCEPTANCE_REJECTED", "Self-acceptance rejected.")
        }

        // Any of three conditions forces founder authority: inherent CRITICAL/HIGH, residual
        // CRITICAL/HIGH, or the stored tenant isolation flag. A HIGH inherent risk reduced to
        // MEDIUM residual still needs a founder.
        if (risk.inherentRisk in listOf("CRITICAL", "HIGH") || risk.residualRisk in listOf("CRITICAL", "HIGH") || risk.tenantIsolationRisk) {
            if (!principal.isFounder) {
                throw SorenSecurityException("SOREN_FOUNDER_AUTHORITY_REQUIRED", "Founder authority required.")
            }
        }

        // Validation happens only after the authority checks, so unauthorised callers get the
        // authority error first.
        if (reason.isBlank() || reviewDate.isBlank() || evidenceRefs.isEmpty()) {
            throw SorenSecurityException("SOREN_ACCEPTANCE_METADATA_REQUIRED", "Metadata required.")
        }

        val now = Instant.now().toString()
        risk.treatment = "ACCEPT"
        risk.status = "ACCEPTED"
        risk.acceptedBy = principal.actorId
        risk.acceptedAt = now
        risk.acceptanceReason = reason.trim()
        risk.reviewDate = reviewDate.trim()
        // New refs are appended to the old ones, and duplicates are dropped with first occurrence
        // order kept.
        risk.evidenceRefs = (risk.evidenceRefs + evidenceRefs).distinct()
        risk.updatedAt = now
        saveRow(3, risk.riskId, vt, risk.dataClassification, "ACCEPTED", risk.createdAt, now, risk)
        return risk
    }

    fun listRisks(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): List<SorenSecurityRiskDto> =
        loadRows(3, verifyPrincipalAndTenant(principal, tenantId), dataMode)

    fun recordEvidence(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        evidenceId: String = "ev-${UUID.randomUUID().toString().take(8)}",
        sourceType: String,
        sourceRef: String,
        assetId: String? = null,
        controlId: String? = null,
        findingId: String? = null,
        capturedAt: String = Instant.now().toString(),
        result: String,
        freshness: String? = null,
        summary: String,
        contentHash: String = "",
        dataClassification: String = "LIVE"
    ): SorenSecurityEvidenceDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("evidence.summary", summary)
        ensureNoRawSecret("evidence.sourceRef", sourceRef)

        // Result is normalised to upper case with the ROOT locale, so the stored value does not
        // depend on the host locale.
        val res = result.trim().uppercase(Locale.ROOT)

        val evidence = SorenSecurityEvidenceDto(
            evidenceId = evidenceId.trim(),
            sourceType = sourceType,
            result = res
        )
        evidence.meta = "${sourceRef.trim()}\u001f${assetId.orEmpty()}\u001f${controlId.orEmpty()}\u001f${summary.trim()}"
        // capturedAt is used as both the created and updated timestamp of the evidence row.
        saveRow(4, evidence.evidenceId, vt, dataClassification, evidence.result, capturedAt, capturedAt, evidence)
        return evidence
    }

    fun listEvidence(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): List<SorenSecurityEvidenceDto> =
        loadRows(4, verifyPrincipalAndTenant(principal, tenantId), dataMode)

    fun createRemediation(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        remediationId: String = "rem-${UUID.randomUUID().toString().take(8)}",
        findingId: String,
        ownerExecutive: String = "axiom",
        action: String,
        priority: String,
        targetDate: String? = null,
        evidenceRefs: List<String> = emptyList(),
        retestRequired: Boolean = true,
        dataClassification: String = "LIVE"
    ): SorenSecurityRemediationDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("remediation.action", action)
        // The finding must exist in the verified tenant before anything is written.
        val finding = loadById<SorenSecurityFindingDto>(2, vt, findingId) ?: throw SorenSecurityException("SOREN_FINDING_NOT_FOUND", "Finding not found.")
        val now = Instant.now().toString()
        val rem = SorenSecurityRemediationDto(
            remediationId = remediationId.trim(),
            findingId = finding.findingId,
            status = "PLANNED",
            evidenceRefs = (finding.evidenceRefs + evidenceRefs).distinct(),
            retestRequired = retestRequired,
            retestStatus = if (retestRequired) "PENDING" else "NOT_REQUIRED",
            dataClassification = dataClassification,
            createdAt = now,
            updatedAt = now
        )
        rem.meta = "${ownerExecutive.trim()}\u001f${action.trim()}\u001f${priority}\u001f${targetDate.orEmpty()}\u001f${finding.title}"
        // The remediation is saved before the finding status changes, so a failure in the second
        // save leaves a remediation against an unchanged finding.
        saveRow(5, rem.remediationId, vt, dataClassification, "PLANNED", now, now, rem)
        // Only OPEN or TRIAGED findings move forward. Findings already further along keep their
        // status.
        if (finding.status == "OPEN" || finding.status == "TRIAGED") {
            finding.status = "REMEDIATION_PLANNED"
            finding.updatedAt = now
            saveRow(2, finding.findingId, vt, finding.dataClassification, finding.status, finding.createdAt, now, finding)
        }
        return rem
    }

    fun updateRemediationStatus(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        remediationId: String,
        newStatus: String,
        evidenceRefs: List<String> = emptyList()
    ): SorenSecurityRemediationDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        val rem = loadById<SorenSecurityRemediationDto>(5, vt, remediationId) ?: throw SorenSecurityException("SOREN_REMEDIATION_NOT_FOUND", "Remediation not found.")

        // VERIFIED is the only guarded transition. Any other newStatus string is stored as given.
        if (newStatus == "VERIFIED" && rem.retestRequired && rem.retestStatus != "PASS") {
            throw SorenSecurityException("SOREN_REMEDIATION_VERIFY_REQUIRES_RETEST", "Requires retest PASS.")
        }

        rem.status = newStatus
        rem.evidenceRefs = (rem.evidenceRefs + evidenceRefs).distinct()
        rem.updatedAt = Instant.now().toString()
        saveRow(5, rem.remediationId, vt, rem.dataClassification, newStatus, rem.createdAt, rem.updatedAt, rem)
        return rem
    }

}
