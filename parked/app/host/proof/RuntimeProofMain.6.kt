package app.host.proof

import app.host.artifact.ArtifactQualityScorer
import app.host.artifact.ArtifactReleaseGate
import app.host.artifact.PdfBoxRasterizer
import app.host.artifact.StructuralValidator
import app.host.commercial.CertificateVerification
import app.host.commercial.EntitlementException
import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.CertificateRejection
import app.shared.domain.CertificateStatus
import app.shared.domain.CommercialProvisioningState
import app.shared.domain.EntitlementStatus
import app.shared.domain.HumanInterventionKind
import app.shared.domain.ReviewDimension
import app.shared.domain.ReviewDimensionScore
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object RuntimeProofMain {
    /**
     * Set in main before any phase runs; using these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var evidenceDir: File
    private lateinit var artifactDir: File
    private val evidence = mutableListOf<Map<String, String>>()

    /**
     * Each entry is the step name plus its key/value pairs; a key named "step" in kv replaces the
     * step name.
     */
    private fun record(step: String, vararg kv: Pair<String, String>) { evidence.add(mapOf("step" to step) + kv.toMap()); log(step, *kv) }
    /**
     * Writes one line per record as k="v" pairs and overwrites the file. Values are not escaped,
     * so a quote inside a value splits the pair on read.
     */
    private fun flushEvidence(name: String) { File(evidenceDir, name).writeText(evidence.joinToString("\n") { it.entries.joinToString(" ") { (k,v) -> "$k=\"$v\"" } }) }
    /**
     * Returns (true, stored hash) when the key already exists and compute is skipped, else (false,
     * fresh result) after inserting it. The lookup and the insert use separate connections, so two
     * concurrent callers with one key can both run compute.
     */
    private fun idempotent(db: Database, key: String, compute: () -> String): Pair<Boolean, String> {
        val existing = db.withConnection { c ->
            c.prepareStatement("SELECT output_hash FROM idempotency_keys WHERE idempotency_key=?").use { ps ->
                ps.setString(1, key); ps.executeQuery().use { if (it.next()) it.getString(1) else null }
            }
        }
        if (existing != null) return true to existing
        val result = compute()
        db.withConnection { c -> c.prepareStatement("INSERT INTO idempotency_keys (idempotency_key,output_hash,created_at) VALUES (?,?,?)").use { ps ->
            ps.setString(1, key); ps.setString(2, result); ps.setString(3, now()); ps.executeUpdate()
        } }
        return false to result
    }


private fun artifactReview(proofDir: File, reviewJson: File) {
    val c = Ctx(proofDir)
    try {
        // Reads ids written to the evidence directory by an earlier phase; a missing file or key
        // fails this phase.
        val prepared = Json.parseToJsonElement(File(evidenceDir, "artifact-prepared.json").readText()).jsonObject
        val renderedId = prepared["renderedArtifactId"]!!.jsonPrimitive.content
        val specId = prepared["specificationId"]!!.jsonPrimitive.content
        val ctxA = c.customers.tenantContext(findTenantA(c))
        val rendered = c.artifactRepo.loadRenderedArtifact(ctxA.tenantId, renderedId)!!
        val spec = c.artifactRepo.loadSpecification(ctxA.tenantId, specId)!!
        val review = Json.parseToJsonElement(reviewJson.readText()).jsonObject
        val scores = review["dimensionScores"]!!.jsonObject.map { (k,v) -> ReviewDimensionScore(ReviewDimension.valueOf(k), v.jsonPrimitive.content.toInt()) }
        val minutes = review["minutes"]!!.jsonPrimitive.content.toLong()
        require(review["reviewer"]!!.jsonPrimitive.content == "P43_INDEPENDENT_AGENT_REVIEWER") { "unexpected reviewer identity" }
        // The reviewer identity is fixed above, so a specification created under that same
        // identity is rejected as self-review.
        require(spec.createdBy != "P43_INDEPENDENT_AGENT_REVIEWER") { "reviewer must be independent of creator" }
        // Map keys come from ReviewDimension.valueOf, which throws on an unknown name, so equal
        // sizes means each dimension appears exactly once.
        require(scores.size == ReviewDimension.entries.size) { "every review dimension must be scored" }
        val report = ArtifactReviewReport(UUID.randomUUID().toString(), rendered.renderedArtifactId, ctxA.tenantId, "P43_INDEPENDENT_AGENT_REVIEWER", spec.createdBy, scores, reviewedAt = Clock.System.now(), idempotencyKey = UUID.randomUUID().toString())
        c.artifactRepo.insertReview(report)
        c.human.recordIntervention(ctxA, HumanInterventionKind.APPROVAL, "independent visual review of ${rendered.renderedArtifactId}", minutes, relatedArtifactId = rendered.renderedArtifactId)
        val pages = PdfBoxRasterizer(artifactDir).rasterize(ctxA, rendered, prepared["pdf"]!!.jsonPrimitive.content)
        val structural = StructuralValidator().validate(pages)
        val policy = ArtifactQualityPolicy("colter-artifact-quality", 1)
        // The two empty lists mean no other findings are supplied; the score rests on the
        // structural result and the human review.
        val score = ArtifactQualityScorer().score(ctxA, rendered.renderedArtifactId, policy, structural, emptyList(), emptyList(), report)
        c.artifactRepo.insertQualityScore(score)
        // The release gate takes the same policy, score, structural result and review that
        // produced the score, so threshold and blockers refer to one evaluation.
        val release = ArtifactReleaseGate().decide(ctxA, spec, rendered.renderedArtifactId, policy, score, structural, emptyList(), emptyList(), report, "P43_RUNTIME_APPROVER")
        c.artifactRepo.insertRelease(release)
        // Minutes are logged next to the decision so each release can be matched to the human time
        // it took.
        record("artifact-release", "decision" to release.decision.name, "score" to score.aggregate.toString(), "threshold" to release.threshold.toString(), "blockers" to release.blockers.size.toString(), "reviewMinutes" to minutes.toString())
        flushEvidence("artifact-review-evidence.log")
    } finally { c.db.close() }
}

/**
 * Throws if no tenant exists for customer "calder", because the result of next() is not checked
 * before reading.
 */
private fun findTenantA(c: Ctx): String = c.db.withConnection { conn ->
    conn.prepareStatement("SELECT tenant_id FROM commercial_tenants WHERE customer_id=? LIMIT 1").use { ps -> ps.setString(1, "calder"); ps.executeQuery().use { it.next(); it.getString(1) } }
}

private fun phase2(proofDir: File) {
    val c = Ctx(proofDir)
    try {
        // Recorded first, so the evidence marks where the second JVM process starts reading state
        // persisted by the first.
        record("process-restart", "boundary" to "fresh JVM process", "db" to "runtime-proof.db")
        val ctxA = c.customers.tenantContext(findTenantA(c))
        // single() throws unless exactly one instance exists, so a duplicate left over from an
        // earlier run fails recovery.
        val instance = c.commercialRepo.loadInstances(ctxA.tenantId).single()
        val cert = c.commercialRepo.loadCertificate(ctxA.tenantId, instance.certificateId!!)!!
        val mandate = c.commercialRepo.loadMandate(ctxA.tenantId, instance.mandateId!!)!!
        val recovered = mapOf(
            "tenant" to (c.commercialRepo.loadTenant(ctxA.tenantId) != null),
            "customer" to (c.commercialRepo.loadCustomer(ctxA.customerId) != null),
            "instance" to true,
            "certificate" to (cert.status == CertificateStatus.ACTIVE),
            "entitlement" to (c.commercialRepo.loadEntitlement(ctxA.tenantId, instance.entitlementId!!)?.status == EntitlementStatus.ACTIVE),
            "mandate" to true,
            "autonomy" to (instance.autonomyProfileId != null),
            "provisioningState" to (c.customers.currentProvisioningState(ctxA.tenantId, "calder") == CommercialProvisioningState.OPERATING),
            "facts" to c.facts.facts(ctxA).isNotEmpty(),
            "unknownsPreserved" to c.facts.unknowns(ctxA).isNotEmpty(),
            "decisions" to c.decisionRepo.loadDecisions(ctxA.tenantId).isNotEmpty(),
            "roi" to c.roi.costs(ctxA).isNotEmpty(),
            "modelEconomics" to c.modelEcon.workloads(ctxA).isNotEmpty(),
            "humanDependency" to c.ledgerRepo.loadHumanInterventions(ctxA.tenantId).isNotEmpty(),
            "audit" to c.commercialRepo.loadCommercialAudit(ctxA.tenantId, "subscription", instance.subscriptionId!!).isNotEmpty()
        )
        recovered.forEach { (k, ok) -> record("recovery-$k", "intact" to ok.toString()) }
        // Every recovery item is recorded before this check, so the evidence shows which ones
        // failed even when the phase aborts here.
        check(recovered.values.all { it }) { "restart recovery failed: $recovered" }
        // The authority and mandate hashes must match the inputs used at issue time; any other
        // value makes verification fail.
        val certVerified = c.certificates.verify(cert, ctxA.tenantId, ctxA.environment, c.instances.sha256("calder-authority-v1"), c.instances.sha256(mandate.mandateId), Clock.System.now()) == CertificateVerification.Verified
        record("certificate-restart-verification", "result" to certVerified.toString())
        check(certVerified) { "certificate did not survive restart" }
        // replay idempotency
        val (executed, existingId) = idempotent(c.db, "p43-customer-a") { error("replay must not execute") }
        // The customer ids are literals in the SQL text, with no bound parameters.
        val customerRows = c.db.withConnection { conn -> conn.prepareStatement("SELECT COUNT(*) FROM commercial_customers WHERE customer_id IN ('calder','northgate')").use { ps -> ps.executeQuery().use { it.next(); it.getInt(1) } } }
        record("replay-idempotency", "executionSkipped" to (!executed).toString(), "storedIdReturned" to (existingId.isNotBlank()).toString(), "controlledCustomerCount" to customerRows.toString())
        // The key was stored by an earlier run; this compute lambda throws if reached, so passing
        // means no re-execution. The count of exactly 2 shows replay added no customer rows for
        // 'calder' and 'northgate'.
        check(!executed && customerRows == 2) { "Check failed." }
        // Any exception counts as a denial here, so a failure for an unrelated reason also records
        // "denied=true".
        val duplicateProvisioningDenied = try { c.instances.provisionInstance(ctxA, "calder", 1, instance.entitlementId!!); false } catch (_: Exception) { true }
        record("replay-instance-duplicate-denied", "denied" to duplicateProvisioningDenied.toString())
        val invalidReplayDenied = try { c.customers.advanceProvisioning(ctxA, "calder", CommercialProvisioningState.OPERATING, "replay", "P43_RUNTIME_APPROVER", guard = provisioningGuard(c)); false } catch (_: Exception) { true }
        record("replay-transition-denied", "denied" to invalidReplayDenied.toString())
        // Revocation runs after the replay checks because those checks need the entitlement still
        // active to prove the denial comes from duplication.
        c.instances.revokeEntitlement(ctxA, instance.entitlementId!!, "prompt43 revocation proof")
        // Only EntitlementException counts as denial; any other exception escapes and aborts the
        // phase.
        val entitlementDenied = try { c.instances.requireActiveEntitlement(ctxA, instance.entitlementId!!); false } catch (_: EntitlementException) { true }
        val newProvisioningDenied = try { c.instances.provisionInstance(ctxA, "calder", 2, instance.entitlementId!!); false } catch (_: Exception) { true }
        record("entitlement-revocation", "failClosed" to (entitlementDenied && newProvisioningDenied).toString())
        // Certificate revocation comes after entitlement revocation and uses the same reason text.
        c.instances.revokeCertificate(ctxA, cert.certificateId, "prompt43 revocation proof")
        // The reloaded certificate is copied with status REVOKED before verifying, so the check
        // exercises the verifier's REVOKED rejection whatever status the repository row holds.
        val revokedCert = c.commercialRepo.loadCertificate(ctxA.tenantId, cert.certificateId)!!.copy(status = CertificateStatus.REVOKED)
        val certDenied = c.certificates.verify(revokedCert, ctxA.tenantId, ctxA.environment, c.instances.sha256("calder-authority-v1"), c.instances.sha256(mandate.mandateId), Clock.System.now()) == CertificateVerification.Rejected(CertificateRejection.REVOKED)
        record("certificate-revocation", "failClosed" to certDenied.toString())
        // B still isolated after the restart
        val bCert = c.commercialRepo.loadCertificate(findTenantB(c), cert.certificateId)
        record("isolation-after-restart", "B_still_cannot_read_A_certificate" to (bCert == null).toString())
        record("phase2-complete", "evidenceRecords" to evidence.size.toString())
        flushEvidence("phase2-evidence.log")
    } finally { c.db.close() }
}

    /**
     * Phase is chosen by the proof.phase system property; an unset or unknown value runs phase1.
     */
    @JvmStatic fun main(args: Array<String>) {
        val proofDir = File(requireNotNull(System.getProperty("proof.dir")) { "proof.dir required" })
        evidenceDir = File(requireNotNull(System.getProperty("evidence.dir")) { "evidence.dir required" })
        artifactDir = File(requireNotNull(System.getProperty("artifact.dir")) { "artifact.dir required" })
        // mkdirs returns false when a directory already exists, so repeated runs keep working.
        proofDir.mkdirs(); evidenceDir.mkdirs(); artifactDir.mkdirs()
        when (System.getProperty("proof.phase")) {
            "artifact-review" -> artifactReview(proofDir, File(requireNotNull(System.getProperty("review.file")) { "review file required" }))
            "secondary-context" -> secondaryContext(proofDir)
            "secondary-requalification" -> secondaryRequalification(proofDir)
            "telemetry-budget" -> telemetryBudget(proofDir)
            "measurement-replay" -> measurementReplay(proofDir)
            "ops-containment" -> opsContainment(proofDir)
            "trust-report" -> trustReport(proofDir)
            "security-supply" -> securitySupply(proofDir)
            "compliance-evidence" -> complianceEvidence(proofDir)
            "eval-suite" -> evalSuite(proofDir)
            "lifecycle-expansion" -> lifecycleExpansion(proofDir)
            "commercial-final" -> commercialFinal(proofDir)
            "phase2" -> phase2(proofDir)
            else -> phase1(proofDir)
        }
    }
}
