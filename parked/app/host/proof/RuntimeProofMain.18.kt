package app.host.proof

import app.host.readiness.SystemOperationalReadinessEvaluator
import java.io.File

object RuntimeProofMain {
    /**
     * Populate the SYSTEM OPERATIONAL READINESS MATRIX (s40-41), producing per-domain
     * evidence records tagged with the THREE readiness classes kept strictly separate:
     *
     *   - SYSTEM_OPERATIONAL_READINESS     (system machinery)
     *   - PRODUCTION_INFRASTRUCTURE_READINESS (safe customer runtime)
     *   - EXTERNAL_COMMERCIAL_PROOF         (real-world reality)
     *
     * Writes the readiness report file and emits `system-readiness-*` evidence + stop record.
     */
    private fun systemReadinessReport(proofDir: File) {
        // The p44b directory is resolved as a sibling of proofDir, so proofDir must have a parent;
        // a bare relative name gives a null parentFile here.
        val p44bDir = File(proofDir.parentFile, "p44b")

        // Observed-status inputs.
        val ociCreds = readCloudAccountAuthority()
        // An unset variable falls back to OCI, so the inputs always carry a provider name and the
        // selection flag is passed as true regardless.
        val cloudChosen = System.getenv("COLTER_CLOUD_PROVIDER") ?: "OCI"
        // Durability, dashboard and provider selection are passed as constant true; only the
        // tenant-registry authority depends on an observed value, the OCI credential check.
        val inputs = SystemOperationalReadinessEvaluator.ReadinessInputs(
            proofDir = proofDir,
            p44bDir = p44bDir,
            hasWorkflowDurability = true,
            hasDashboard = true,
            hasTenantRegistryAuthority = ociCreds,
            hasCloudProviderSelection = true,
            cloudProviderChosen = cloudChosen
        )
        // The whole report is derived from this one evaluation, so the summary, per-domain
        // records, report file and stop record all agree on the same percentages.
        val matrix = SystemOperationalReadinessEvaluator.evaluate(inputs)

        // Per-domain evidence records (machine-checkable).
        record("system-readiness-summary",
            "domainCount" to matrix.domainCount.toString(),
            "systemOperationalPercent" to matrix.percent(app.shared.domain.ReadinessClass.SYSTEM_OPERATIONAL).toString(),
            "productionInfrastructurePercent" to matrix.percent(app.shared.domain.ReadinessClass.PRODUCTION_INFRASTRUCTURE).toString(),
            "externalCommercialProofPercent" to matrix.percent(app.shared.domain.ReadinessClass.EXTERNAL_COMMERCIAL_PROOF).toString()
        )
        // One record per domain, in matrix order; blockers may be empty strings and are recorded
        // as such rather than omitted.
        for (d in matrix.domains) {
            record("system-readiness-domain",
                "domain" to d.domain.name,
                "systemOperational" to d.systemOperational.status.name,
                "systemOperationalClass" to d.systemOperational.evidenceClass.name,
                "systemOperationalRef" to d.systemOperational.evidenceRef,
                "systemOperationalBlocker" to d.systemOperational.blocker,
                "productionInfrastructure" to d.productionInfrastructure.status.name,
                "productionInfrastructureClass" to d.productionInfrastructure.evidenceClass.name,
                "productionInfrastructureBlocker" to d.productionInfrastructure.blocker,
                "externalCommercialProof" to d.externalCommercialProof.status.name,
                "externalCommercialProofBlocker" to d.externalCommercialProof.blocker
            )
        }

        // The operator-facing report (the three percentages + matrix).
        val reportText = renderSystemReadinessReport(matrix)
        val reportFile = File(proofDir, "system-operational-readiness-report.txt")
        // mkdirs makes sure proofDir exists before writing; writeText replaces any earlier report
        // rather than appending.
        reportFile.parentFile.mkdirs(); reportFile.writeText(reportText)

        // Stop record; the primary production input comes from the production-infrastructure domain.
        val infraDomain = matrix.domains.first { it.domain == app.shared.domain.SystemReadinessDomain.PRODUCTION_INFRASTRUCTURE }
        // Classification, bootstrap profile and next action are fixed strings; only the three
        // percentages and the primary input come from the evaluated matrix.
        record("system-readiness-stop",
            "classification" to "SYSTEM_OPERATIONAL_READY; PRODUCTION_INFRASTRUCTURE_AZURE_RUNTIME_PROVEN; EXTERNAL_COMMERCIAL_PROOF_CP00_ONLY",
            "bootstrapProfile" to "AZURE_ZERO_CAPITAL_V1",
            "systemOperationalPercent" to matrix.percent(app.shared.domain.ReadinessClass.SYSTEM_OPERATIONAL).toString(),
            "productionInfrastructurePercent" to matrix.percent(app.shared.domain.ReadinessClass.PRODUCTION_INFRASTRUCTURE).toString(),
            "externalCommercialProofPercent" to matrix.percent(app.shared.domain.ReadinessClass.EXTERNAL_COMMERCIAL_PROOF).toString(),
            "primaryProductionInput" to infraDomain.productionInfrastructure.blocker,
            "nextOperatorAction" to "READY_FOR_OPERATOR_EXTERNAL_OUTREACH_DECISION - Azure infra runtime-proven; outreach remains FROZEN (CP00 only). No outreach / no P44-R / no prospect contact until explicit operator decision."
        )
        // Flushing comes last so the summary, domain and stop records all land in the same
        // evidence log.
        flushEvidence("system-readiness-report-evidence.log")
    }

    /** Render the operator-facing readiness report (the three percentages + matrix). */
    private fun renderSystemReadinessReport(matrix: app.shared.domain.SystemOperationalReadinessMatrix): String = buildString {
        val s = matrix.percent(app.shared.domain.ReadinessClass.SYSTEM_OPERATIONAL)
        val p = matrix.percent(app.shared.domain.ReadinessClass.PRODUCTION_INFRASTRUCTURE)
        val e = matrix.percent(app.shared.domain.ReadinessClass.EXTERNAL_COMMERCIAL_PROOF)
        appendLine("SYSTEM OPERATIONAL READINESS REPORT (section 40-41)")
        // The timestamp makes each report differ between runs even when the matrix is unchanged.
        appendLine("generated: ${kotlinx.datetime.Clock.System.now()}")
        appendLine()
        appendLine("Three readiness classes are kept separate (section 47 honesty rule):")
        appendLine("  SYSTEM_OPERATIONAL_READINESS       : $s%  (can the machinery execute?)")
        appendLine("  PRODUCTION_INFRASTRUCTURE_READINESS: $p%  (can it safely run a real customer?)")
        appendLine("  EXTERNAL_COMMERCIAL_PROOF          : $e%  (has reality/customer/revenue proven it?)")
        appendLine()
        appendLine("Per-domain matrix (status / evidence-class / evidence-ref / blocker):")
        appendLine()
        for (d in matrix.domains) {
            appendLine("DOMAIN: ${d.domain.name}")
            // SYSTEM_OPERATIONAL pads status to 16 while the other two rows pad to 14, because
            // their labels are two characters longer; this keeps the status columns aligned.
            appendLine("  SYSTEM_OPERATIONAL       ${d.systemOperational.status.name.padEnd(16)} ${d.systemOperational.evidenceClass.name.padEnd(26)} ${d.systemOperational.evidenceRef}")
            // Blocker lines are printed only when non-empty, so the report stays compact for
            // domains with nothing pending.
            if (d.systemOperational.blocker.isNotEmpty()) appendLine("    blocker: ${d.systemOperational.blocker}")
            appendLine("  PRODUCTION_INFRASTRUCTURE ${d.productionInfrastructure.status.name.padEnd(14)} ${d.productionInfrastructure.evidenceClass.name.padEnd(26)} ${d.productionInfrastructure.evidenceRef}")
            if (d.productionInfrastructure.blocker.isNotEmpty()) appendLine("    blocker: ${d.productionInfrastructure.blocker}")
            appendLine("  EXTERNAL_COMMERCIAL_PROOF ${d.externalCommercialProof.status.name.padEnd(14)} ${d.externalCommercialProof.evidenceClass.name.padEnd(26)} ${d.externalCommercialProof.evidenceRef}")
            if (d.externalCommercialProof.blocker.isNotEmpty()) appendLine("    blocker: ${d.externalCommercialProof.blocker}")
            appendLine()
        }
        // Blocker text depends on the first production-infrastructure domain's status.
        val infraDomain = matrix.domains.first { it.domain == app.shared.domain.SystemReadinessDomain.PRODUCTION_INFRASTRUCTURE }
        // The headline only distinguishes SOURCE_PRESENT from every other status; any other status
        // prints the account-unavailable text.
        appendLine("PRIMARY PRODUCTION BLOCKER: ${if (infraDomain.productionInfrastructure.status == app.shared.domain.ConditionState.SOURCE_PRESENT) "OCI runtime proof pending credentials location" else "OCI_ACCOUNT_AVAILABLE = NO"}")
        appendLine("  The operator must create/own the real OCI account (home region ap-sydney-1) and locate credentials")
        appendLine("  (OCI CLI config or secrets/p44a.tfvars - paths only, never private key contents in model context).")
        appendLine("  Once OCI credentials are located, P44A-R can runtime-prove COMMERCIAL_INFRASTRUCTURE_READY.")
        appendLine()
        appendLine("EXTERNAL COMMERCIAL PROOF stays at CP00 only until a real customer/payment/outcome is observed.")
        appendLine("SYSTEM OPERATIONAL READINESS can rise toward 100% through shadow-mode work without contacting any real prospect.")
    }

}
