package app.host.proof

import app.host.artifact.ArtifactStudioService
import app.host.artifact.ContentEvidenceValidator
import app.host.artifact.NumericalConsistencyValidator
import app.host.artifact.OpenHtmlToPdfRenderer
import app.host.artifact.PdfBoxRasterizer
import app.host.artifact.StructuralValidator
import app.shared.domain.ArtifactAudience
import app.shared.domain.ArtifactClaim
import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactSection
import app.shared.domain.CommercialProofStatus
import app.shared.domain.CommercialProvisioningState
import app.shared.domain.GoldStandardClasses
import app.shared.domain.GoldStandardStatus
import app.shared.domain.RenderedArtifact
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock

object RuntimeProofMain {
    /**
     * Both directories are lateinit. Reading one before it is assigned throws
     * UninitializedPropertyAccessException, and both handoffPackage and the evidence writers use
     * them.
     */
    private lateinit var evidenceDir: File
    private lateinit var artifactDir: File

    private fun findTenantB(c: Ctx): String {
        val tenantA = findTenantA(c)
        // With no ORDER BY, this returns whichever qualifying tenant other than tenant A comes
        // first. The result of next() is not checked before getString is called.
        return c.db.withConnection { conn ->
            conn.prepareStatement("SELECT tenant_id FROM customer_tenants WHERE tenant_id <> ? AND lifecycle_state NOT IN ('CANCELLED','OFFBOARDED')").use { ps ->
                ps.setString(1, tenantA); ps.executeQuery().use { it.next(); it.getString(1) }
            }
        }
    }

    /**
     * This builds a fresh customer and tenant, advances provisioning three states toward
     * OPERATING, and then stops the JVM part-way through the sequence.
     */
    private fun crashStart(proofDir: File) {
        val c = Ctx(proofDir)
        val customer = c.customers.createCustomer("P43 Controlled Customer C", "controlled")
        val tenant = c.customers.createTenant(customer.customerId, "RUNTIME_PROOF")
        val ctxC = c.customers.tenantContext(tenant.tenantId)
        c.customers.advanceProvisioning(ctxC, "calder", CommercialProvisioningState.CUSTOMER_CREATED, "start", "P43_RUNTIME_APPROVER")
        c.customers.advanceProvisioning(ctxC, "calder", CommercialProvisioningState.TENANT_CREATED, "t", "P43_RUNTIME_APPROVER")
        c.customers.advanceProvisioning(ctxC, "calder", CommercialProvisioningState.COMPANY_REALITY_CREATED, "cr", "P43_RUNTIME_APPROVER")
        // The marker is written before the halt because it is the only link to crashRecover: that
        // step strips "started " and trims the trailing newline to get the tenant id back.
        File(proofDir, "crash-marker.txt").writeText("started ${tenant.tenantId}\n")
        // Simulated crash: the JVM halts without flushing evidence.
        c.db.close()
        // halt skips shutdown hooks and every pending finally block, so anything recorded but not
        // flushed is lost; only the rows already committed and the marker file survive. The
        // database is closed first so its connection is released before the process stops, and the
        // exit code is 0.
        Runtime.getRuntime().halt(0)
    }

    /**
     * This runs in a new process after crashStart. It records the last durable state and then
     * closes the abandoned tenant to OFFBOARDED.
     */
    private fun crashRecover(proofDir: File) {
        val c = Ctx(proofDir)
        try {
            // This depends on the exact "started <tenantId>\n" format written by crashStart. A
            // missing marker file makes readText throw before any evidence is recorded.
            val marker = File(proofDir, "crash-marker.txt").readText().removePrefix("started ").trim()
            val ctxC = c.customers.tenantContext(marker)
            val state = c.customers.currentProvisioningState(ctxC.tenantId, "calder")
            val completed = state == CommercialProvisioningState.OPERATING
            // The !! throws if no provisioning state was ever stored for this tenant.
            // completionClaimed is true only when the last durable state is OPERATING, so a run
            // halted at COMPANY_REALITY_CREATED reports explicitIncomplete=true.
            record("crash-recovery", "lastDurableState" to state!!.name, "completionClaimed" to completed.toString(), "explicitIncomplete" to (!completed).toString())
            // Recovery action: closed abandonment to the terminal state.
            c.customers.advanceProvisioning(ctxC, "calder", CommercialProvisioningState.CANCELLED, "abandoned after crash", "P43_RUNTIME_APPROVER")
            c.customers.advanceProvisioning(ctxC, "calder", CommercialProvisioningState.OFFBOARDING, "offboard", "P43_RUNTIME_APPROVER")
            c.customers.advanceProvisioning(ctxC, "calder", CommercialProvisioningState.OFFBOARDED, "closed", "P43_RUNTIME_APPROVER")
            record("crash-recovery-closed", "finalState" to "OFFBOARDED")
            flushEvidence("crash-recovery-evidence.log")
        } finally {
            c.db.close()
        }
    }

    // --- CP00 promotion: evidence-bound gate promotion only ---
    private fun promoteCp00(proofDir: File) {
        val c = Ctx(proofDir)
        try {
            c.proof.initialiseRegistry()
            // Each "evidence:" entry names a log written by an earlier step. For example,
            // crash-recovery-evidence.log comes from crashRecover, so this step has to run after
            // it.
            val gate = c.proof.prove(
                "CP00",
                listOf(
                    "evidence:phase1-evidence.log",
                    "evidence:artifact-review-evidence.log",
                    "evidence:phase2-evidence.log",
                    "evidence:crash-recovery-evidence.log"
                ),
                "P43_RUNTIME_APPROVER",
                95
            )
            record("cp00-promotion", "status" to gate.status.name, "verifiedBy" to (gate.verifiedBy ?: "none"))
            val others = c.proof.allGates().filter { it.gateId != "CP00" }
            // all() returns true on an empty list, so if CP00 were the only gate, this would still
            // report allNotStarted=true.
            record("cp01-cp13-untouched", "allNotStarted" to others.all { it.status == CommercialProofStatus.NOT_STARTED }.toString())
            flushEvidence("cp00-promotion-evidence.log")
        } finally {
            c.db.close()
        }
    }

    // --- Live handoff-package generation through the artifact pipeline ---
    private fun handoffPackage(proofDir: File) {
        val c = Ctx(proofDir)
        try {
            c.proof.initialiseRegistry()
            val customer = c.customers.createCustomer("Colter HQ (internal, package origin)", "internal")
            val tenant = c.customers.createTenant(customer.customerId, "RUNTIME_PROOF")
            val ctx = c.customers.tenantContext(tenant.tenantId)
            c.gold.initialise()
            val entry = c.gold.current(GoldStandardClasses.GS_01)
            // A null entry also triggers approval, so the GS_01 gold standard is approved at
            // version 1 unless it is already APPROVED.
            if (entry?.status != GoldStandardStatus.APPROVED) c.gold.approve(GoldStandardClasses.GS_01, 1, "P43_RUNTIME_APPROVER")
            val renderer = OpenHtmlToPdfRenderer(artifactDir)
            val rasterizer = PdfBoxRasterizer(artifactDir)
            val studio = ArtifactStudioService(c.artifactRepo, renderer, decisions = c.decisions, rasterizer = rasterizer)

            val spec = studio.registerSpecification(
                ctx, GoldStandardClasses.GS_01, "CALDER Design Partner Programme - Briefing",
                ArtifactAudience.STANDARD_CUSTOMER, "Design Partner onboarding briefing (no customer data)",
                "colter-commercial", null, listOf("p43-cp00-bundle")
            )
            val content = ArtifactContentModel(
                sections = listOf(
                    ArtifactSection("what", "What CALDER is",
                        "CALDER is Colter's Chief Financial Officer executive service: an evidence-led financial decision-support executive operating under a customer-controlled mandate. CALDER analyses your authorised finance data and produces cited, numerically validated executive reports. CALDER has completed a controlled commercial provisioning runtime proof (tenant isolation, governed provisioning, certificate enforcement, artifact quality gating)."),
                    ArtifactSection("scope", "Supported scope (Design Partner stage)",
                        "Cash visibility, runway analysis, budget versus actual, variance analysis, margin and unit economics, scenario modelling, financial executive briefs and management reviews. Initial autonomy is L1/L2: CALDER recommends and prepares; you approve."),
                    ArtifactSection("prohibited", "What CALDER never does",
                        "CALDER does not move money, execute or approve payments, change payroll, file tax, alter material accounting records, sign contracts, execute debt or financing, create legal commitments, or change its own mandate, entitlement or autonomy. These prohibitions are constitutional and enforced in code, not policy wording."),
                    ArtifactSection("inputs", "What we ask from you",
                        "A finance data extract (CSV export from your accounting tool is sufficient to start), your baseline finance process (tools, time, cadence), one explicit objective for the first 30 days, and a named approver for anything CALDER prepares."),
                    ArtifactSection("cadence", "The 30/60/90 process",
                        "Day 30: initial evidence-led baseline and first executive brief. Day 60: variance and scenario review against the baseline. Day 90: outcome review against the agreed objective, with measured human-dependency and cost telemetry shared with you."),
                    ArtifactSection("commercial", "Commercial terms (hypothesis)",
                        "Design Partner pricing is discussed individually; internal hypotheses sit in the 2,500-8,000 USD/month range depending on scope. Payment by invoice and bank transfer is fully supported; no card is required."),
                    ArtifactSection("security", "Security and data handling",
                        "Your data lives in an isolated tenant with tamper-evident audit. Imported files are treated as data, never instructions: formula injection is neutralised and prompt-injection text stays inert. Entitlements, mandates and certificates are enforced fail-closed. You may export your facts, decisions and artifacts; CALDER Core is never exported."),
                    ArtifactSection("limitations", "Honest limitations",
                        "CALDER is at Design Partner maturity. It does not replace regulated professional advice where such advice is legally required. You remain responsible for authorised final decisions. Unknowns are declared, never estimated into existence.")
                ),
                claims = listOf(
                    ArtifactClaim("claim-runtime-proof", "CALDER completed a controlled commercial provisioning runtime proof (CP00) on 2026-08-23", true, listOf("p43-cp00-bundle"))
                ),
                emptyList(),
                emptyList(),
                emptyList()
            )
            // The renderer is called directly rather than through the studio, so the
            // rendered-artifact row is built and inserted by hand below.
            val output = renderer.render(ctx, spec, content)
            // Two separate random UUIDs are used: the first is the rendered artifact id and the
            // second fills the last field.
            val rendered = RenderedArtifact(UUID.randomUUID().toString(), spec.specificationId, ctx.tenantId, renderer.rendererId, renderer.rendererVersion, output.pageCount, output.contentHash, Clock.System.now(), UUID.randomUUID().toString())
            c.artifactRepo.insertRenderedArtifact(rendered)
            // The !! throws if the renderer produced no document reference, and that happens after
            // the artifact row has already been inserted.
            val pages = rasterizer.rasterize(ctx, rendered, output.documentRef!!)
            val structural = StructuralValidator().validate(pages)
            val contentDefects = ContentEvidenceValidator().validate(spec, content)
            val numerical = NumericalConsistencyValidator().validate(content)

            // pageCount here is the number of rasterized pages, not output.pageCount.
            File(evidenceDir, "handoff-prepared.json").writeText(
                "{\"renderedArtifactId\":\"${rendered.renderedArtifactId}\"," +
                    "\"specificationId\":\"${spec.specificationId}\"," +
                    "\"pdf\":\"${output.documentRef}\",\"pdfHash\":\"${output.contentHash}\",\"pageCount\":${pages.size}," +
                    "\"structuralDefects\":${structural.size},\"contentDefects\":${contentDefects.size},\"numericalDefects\":${numerical.size}}"
            )
            // Only the first 16 characters of the hash go into the evidence record; the full hash
            // is kept in handoff-prepared.json.
            record("handoff-package-prepared", "pdfHash" to output.contentHash.take(16), "pages" to pages.size.toString(),
                "structuralDefects" to structural.size.toString(), "contentDefects" to contentDefects.size.toString(),
                "numericalDefects" to numerical.size.toString(), "tenant" to ctx.tenantId)
            // Records are buffered and reach the log only when this flush runs, so an exception
            // earlier in this step leaves no log file.
            flushEvidence("handoff-prepare-evidence.log")
        } finally {
            c.db.close()
        }
    }
}
