package app.host.security

import java.time.Instant
import java.util.UUID

class SorenSecurityExecutiveService {

    fun verifyControl(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        controlId: String,
        observedState: String,
        desiredStatus: String,
        evidenceRefs: List<String>,
    ): SorenSecurityControlDto {
        val tid = verifyPrincipalAndTenant(principal, tenantId)
        val control = loadById<SorenSecurityControlDto>(1, tid, controlId)
            ?: throw SorenSecurityException("SOREN_CONTROL_NOT_FOUND", "Control not found.")
        // Any observed state mentioning "disable", in any case, is rejected before a status change
        // is considered.
        if (observedState.contains("disable", ignoreCase = true)) {
            throw SorenSecurityException("SOREN_CONTROL_DISABLE_PROHIBITED", "Disabling controls is prohibited.")
        }
        // A passing control cannot be moved to NOT_APPLICABLE; other statuses can.
        if (control.status == "PASS" && desiredStatus == "NOT_APPLICABLE") {
            throw SorenSecurityException("SOREN_CONTROL_DISABLE_PROHIBITED", "Disabling controls is prohibited.")
        }
        // PASS needs at least one evidenceRef, and each ref must already exist as a recorded
        // evidence row for this tenant.
        if (desiredStatus == "PASS") {
            if (evidenceRefs.isEmpty()) {
                throw SorenSecurityException("SOREN_CONTROL_PASS_REQUIRES_EVIDENCE", "PASS requires evidenceRefs.")
            }
            for (ref in evidenceRefs) {
                loadById<SorenSecurityEvidenceDto>(4, tid, ref)
                    ?: throw SorenSecurityException("SOREN_EVIDENCE_NOT_FOUND", "Unrecorded evidenceRef: $ref")
            }
        }
        val now = Instant.now().toString()
        control.observedState = observedState.trim()
        control.status = desiredStatus
        // Effectiveness is EFFECTIVE only for PASS; every other status resets it to UNVERIFIED.
        control.effectiveness = if (desiredStatus == "PASS") "EFFECTIVE" else "UNVERIFIED"
        control.lastVerifiedAt = now
        control.freshness = "FRESH"
        // The stored evidenceRefs are replaced, not merged, and duplicates are dropped.
        control.evidenceRefs = evidenceRefs.distinct()
        control.updatedAt = now
        saveRow(1, control.controlId, tid, control.dataClassification, desiredStatus, control.createdAt, now, control)
        return control
    }

    fun listControls(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String = "LIVE"): List<SorenSecurityControlDto> =
        loadRows(1, verifyPrincipalAndTenant(principal, tenantId), dataMode)

    /**
     * Score starts at exploitability clamped to 1..5 times 10 (10..50). Example: exploitability 4,
     * internet-exposed, no auth, no privilege, cross-tenant, high data impact gives
     * 40+15+15+12+25+20 = 127, clamped to 100.
     */
    fun evaluateSeverity(input: SorenSeverityEvaluationInput): SorenReportDto {
        var raw = input.exploitability.coerceIn(1, 5) * 10
        if (input.internetExposure) raw += 15
        raw += if (input.authenticationRequirement.uppercase() in listOf("NONE", "UNAUTHENTICATED")) 15 else 5
        raw += if (input.privilegeRequired.uppercase() == "NONE") 12 else 4
        val tenantCross = input.tenantImpact.uppercase() in listOf("CROSS_TENANT", "MULTI_TENANT", "ALL_TENANTS", "HIGH", "CRITICAL")
        val dataHigh = input.customerDataImpact.uppercase() in listOf("HIGH", "CRITICAL", "CONFIDENTIAL_EXPOSURE", "PII_EXPOSURE", "CROSS_TENANT_DATA")
        if (tenantCross) raw += 25
        if (dataHigh) raw += 20
        if (input.businessImpact.uppercase() in listOf("CRITICAL", "EXISTENTIAL", "REGULATORY_BREACH", "HIGH", "ENTERPRISE_BLOCKER")) raw += 12
        if (input.existingMitigations.uppercase() in listOf("STRONG", "VERIFIED_COMPENSATING_CONTROL")) raw -= 15
        val score = raw.coerceIn(0, 100)
        val severity = when {
            (tenantCross && dataHigh && score >= 75) || score >= 80 -> "CRITICAL"
            score >= 60 -> "HIGH"
            score >= 38 -> "MEDIUM"
            score >= 18 -> "LOW"
            else -> "INFORMATIONAL"
        }
        // Priority is derived separately from severity, so two equal severities can get different
        // priorities through internet exposure or cross-tenant impact.
        val priority = when {
            severity == "CRITICAL" && input.internetExposure -> "P0_IMMEDIATE"
            severity == "CRITICAL" -> "P1_URGENT"
            severity == "HIGH" && (input.internetExposure || tenantCross) -> "P1_URGENT"
            severity == "HIGH" -> "P2_PLANNED"
            severity == "MEDIUM" -> "P2_PLANNED"
            severity == "LOW" -> "P3_ROUTINE"
            else -> "P4_ADVISORY"
        }
        val report = SorenReportDto(emptyList())
        report.severity = severity
        report.remediationPriority = priority
        report.explanation = "Severity=$severity (score=$score/100), Separate RemediationPriority=$priority"
        return report
    }

    fun createFinding(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        findingId: String = "fnd-${UUID.randomUUID().toString().take(8)}",
        assetId: String,
        title: String,
        description: String,
        category: String,
        severity: String,
        remediationPriority: String = "P2_PLANNED",
        likelihood: String = "MEDIUM",
        impact: String = severity,
        evidenceRefs: List<String>,
        owner: String = "axiom",
        targetDate: String? = null,
        remediationSummary: String,
        retestCriteria: String,
        dataClassification: String = "LIVE",
    ): SorenSecurityFindingDto {
        val tid = verifyPrincipalAndTenant(principal, tenantId)
        // Title and description are checked for raw secrets before anything is stored.
        ensureNoRawSecret("finding.title", title)
        ensureNoRawSecret("finding.description", description)
        if (evidenceRefs.isEmpty()) {
            throw SorenSecurityException("SOREN_FINDING_EVIDENCE_REQUIRED", "Finding requires evidenceRefs.")
        }
        val now = Instant.now().toString()
        val finding = SorenSecurityFindingDto(
            findingId = findingId.trim(), title = title.trim(),
            evidenceRefs = evidenceRefs.distinct(), status = "OPEN",
            dataClassification = dataClassification, createdAt = now, updatedAt = now,
        )
        // Remaining finding fields, joined with the ASCII unit separator
        finding.meta = listOf(assetId.trim(), description.trim(), category, severity, remediationPriority, likelihood, impact, owner.trim(), targetDate ?: "", remediationSummary.trim(), retestCriteria.trim()).joinToString("\u001f")
        saveRow(2, finding.findingId, tid, dataClassification, "OPEN", now, now, finding)
        return finding
    }

    fun transitionFindingStatus(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        findingId: String,
        newStatus: String,
        evidenceRefs: List<String> = emptyList(),
        acceptedRiskRef: String? = null,
        falsePositiveRationale: String? = null,
        duplicateOfFindingId: String? = null,
    ): SorenSecurityFindingDto {
        val tid = verifyPrincipalAndTenant(principal, tenantId)
        val finding = loadById<SorenSecurityFindingDto>(2, tid, findingId)
            ?: throw SorenSecurityException("SOREN_FINDING_NOT_FOUND", "Finding not found.")

        // Only these four statuses have preconditions; any other newStatus is applied without
        // checks.
        when (newStatus) {
            "RESOLVED" -> {
                // Retest is satisfied by the finding's own RETEST_PASSED status, by any
                // remediation for this finding with a PASS retest, or by a supplied evidence ref
                // that is a RETEST source or has a PASS result.
                var retestOk = finding.status == "RETEST_PASSED"
                if (!retestOk) {
                    // Loads every remediation row for the tenant and filters by findingId in
                    // memory.
                    val allRemediations = loadRows<SorenSecurityRemediationDto>(5, tid, null)
                    for (r in allRemediations) {
                        if (r.findingId == findingId && r.retestStatus == "PASS") retestOk = true
                    }
                }
                if (!retestOk) {
                    for (ref in evidenceRefs) {
                        val ev = loadById<SorenSecurityEvidenceDto>(4, tid, ref)
                        // Evidence refs that don't resolve are ignored here rather than rejected.
                        if (ev != null && (ev.sourceType == "RETEST" || ev.result == "PASS")) retestOk = true
                    }
                }
                if (!retestOk) {
                    throw SorenSecurityException("SOREN_RESOLVED_REQUIRES_RETEST", "RESOLVED requires passed retest.")
                }
            }
            "RISK_ACCEPTED" -> {
                // A blank or missing ref counts as no risk. The risk must be ACCEPTED and carry a
                // non-blank acceptedBy.
                val risk = if (acceptedRiskRef.isNullOrBlank()) null else loadById<SorenSecurityRiskDto>(3, tid, acceptedRiskRef.trim())
                if (risk == null || risk.status != "ACCEPTED" || risk.acceptedBy.isNullOrBlank()) {
                    throw SorenSecurityException("SOREN_FOUNDER_ACCEPTANCE_REQUIRED", "RISK_ACCEPTED requires founder-accepted risk.")
                }
            }
            "FALSE_POSITIVE" -> {
                if (falsePositiveRationale.isNullOrBlank() || evidenceRefs.isEmpty()) {
                    throw SorenSecurityException("SOREN_FALSE_POSITIVE_EVIDENCE_REQUIRED", "FALSE_POSITIVE requires rationale and evidenceRefs.")
                }
            }
            "DUPLICATE" -> {
                // The canonical finding must differ from this one and exist for the same tenant.
                if (duplicateOfFindingId.isNullOrBlank() || duplicateOfFindingId.trim() == findingId
                    || loadById<SorenSecurityFindingDto>(2, tid, duplicateOfFindingId.trim()) == null
                ) {
                    throw SorenSecurityException("SOREN_DUPLICATE_CANONICAL_REF_REQUIRED", "DUPLICATE requires canonical finding.")
                }
            }
        }
        finding.status = newStatus
        // Unlike verifyControl, evidence refs accumulate across transitions.
        finding.evidenceRefs = (finding.evidenceRefs + evidenceRefs).distinct()
        // Null arguments keep the earlier values, so a later transition never clears these
        // references.
        finding.acceptedRiskRef = acceptedRiskRef ?: finding.acceptedRiskRef
        finding.duplicateOfFindingId = duplicateOfFindingId ?: finding.duplicateOfFindingId
        finding.falsePositiveRationale = falsePositiveRationale ?: finding.falsePositiveRationale
        finding.updatedAt = Instant.now().toString()
        saveRow(2, finding.findingId, tid, finding.dataClassification, newStatus, finding.createdAt, finding.updatedAt, finding)
        return finding
    }

    fun listFindings(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): List<SorenSecurityFindingDto> =
        loadRows(2, verifyPrincipalAndTenant(principal, tenantId), dataMode)

}
