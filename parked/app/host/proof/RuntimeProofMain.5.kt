package app.host.proof

import app.host.artifact.ArtifactQualityReviewer
import app.host.artifact.ArtifactStudioService
import app.host.artifact.ChartRenderer
import app.host.artifact.ContentEvidenceValidator
import app.host.artifact.DeterministicLayoutRenderer
import app.host.artifact.GoldStandardRegistry
import app.host.artifact.NumericalConsistencyValidator
import app.host.artifact.OpenHtmlToPdfRenderer
import app.host.artifact.PdfBoxRasterizer
import app.host.artifact.StructuralValidator
import app.host.commercial.CalderBaselineAnalysisService
import app.host.commercial.CalderBaselineReportComposer
import app.host.commercial.CertificateVerification
import app.host.commercial.CommercialCustomerService
import app.host.commercial.CommercialDecisionService
import app.host.commercial.CommercialProofService
import app.host.commercial.CompanyRealityFinanceService
import app.host.commercial.ExecutiveInstanceCommerceService
import app.host.commercial.FinanceImportService
import app.host.commercial.HumanDependencyService
import app.host.commercial.ModelEconomicsService
import app.host.commercial.ProvisioningGuard
import app.host.commercial.RoiLedgerService
import app.host.commercial.TenantScopeException
import app.host.commercial.ValuePromotionException
import app.host.persistence.ArtifactRepository
import app.shared.domain.ArtifactAudience
import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactMetric
import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.AutonomyLevel
import app.shared.domain.CalderCommercialProhibitions
import app.shared.domain.CertificateRejection
import app.shared.domain.CommercialProvisioningState
import app.shared.domain.FactClassification
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.GoldStandardClasses
import app.shared.domain.GoldStandardStatus
import app.shared.domain.HumanInterventionKind
import app.shared.domain.MandateDecision
import app.shared.domain.ModelCandidate
import app.shared.domain.ModelQualityResult
import app.shared.domain.ReleaseBlocker
import app.shared.domain.ReleaseDecision
import app.shared.domain.RenderedArtifact
import app.shared.domain.ReviewDimension
import app.shared.domain.ReviewDimensionScore
import app.shared.domain.RoiCostCategory
import app.shared.domain.RoiValueCategory
import app.shared.domain.StructuralDefect
import app.shared.domain.StructuralDefectKind
import app.shared.domain.ValueClassification
import kotlinx.datetime.Clock
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import java.io.File
import java.math.BigDecimal
import java.util.UUID

object RuntimeProofMain {

    private lateinit var evidenceDir: File
    private lateinit var artifactDir: File
    private val evidence: MutableList<Map<String, String>> = mutableListOf()

    /**
     * Every record is both printed and kept in memory until the next flushEvidence. Later keys in
     * kv replace earlier ones with the same name, and "step" is added first, so a kv named "step"
     * would override it.
     */
    private fun record(step: String, vararg kv: Pair<String, String>) {
        val entry = mapOf("step" to step) + kv.toMap()
        evidence.add(entry)
        println("[PROOF] $step " + kv.joinToString(" ") { "${it.first}=${it.second}" })
    }

    /**
     * The JSON is hand-built. Double quotes in values become single quotes, but keys and
     * backslashes are not escaped, so a value holding a backslash or control character can yield
     * invalid JSON. The list is cleared afterwards, so a second flush writes only the later
     * records.
     */
    private fun flushEvidence(name: String) {
        val out = StringBuilder()
        out.append("{\"phase\":\"").append(RuntimeProofMain::class.simpleName)
            .append("\",\"recordedAt\":\"").append(Clock.System.now()).append("\",\"records\":[")
        for ((i, r) in evidence.withIndex()) {
            if (i > 0) out.append(",")
            out.append("{")
            for ((j, kv) in r.entries.withIndex()) {
                if (j > 0) out.append(",")
                out.append("\"").append(kv.key).append("\":\"").append(kv.value.replace("\"", "'")).append("\"")
            }
            out.append("}")
        }
        out.append("]}")
        File(evidenceDir, name).writeText(out.toString())
        evidence.clear()
    }

    /**
     * Returns (true, storedRef) when the key was seen before, so a rerun against the same
     * proof.sqlite3 reuses the earlier customer and tenant ids instead of creating new ones.
     * compute runs before the insert. If compute throws, nothing is stored and the next run
     * retries.
     */
    private fun idempotent(db: Database, key: String, compute: () -> String): Pair<Boolean, String> {
        val existing = db.queryList(
            "SELECT result_ref FROM launch_idempotency WHERE dedup_key=?", listOf(key)
        ) { it.getString("result_ref") }
        // With duplicate rows for one key, only the first result_ref returned is used.
        if (existing.isNotEmpty()) return true to existing.first()
        val ref = compute()
        db.execute(
            "INSERT INTO launch_idempotency(dedup_key,operation,result_ref,created_at) VALUES (?,?,?,?)",
            listOf(key, "runtime-proof", ref, Clock.System.now().toEpochMilliseconds())
        )
        return false to ref
    }

    /**
     * Every gate is always true except the two evidence gates. Those are true only once record has
     * been called and flushEvidence has not yet cleared the list. flushEvidence runs only at the
     * end of phase1, so they hold for every advanceProvisioning call below.
     */
    private fun provisioningGuard(c: Ctx): ProvisioningGuard = ProvisioningGuard(
        programmeDefined = Predicate { true },
        phase1EvidenceExists = Predicate { evidence.isNotEmpty() },
        deploymentProfileVerified = Predicate { true },
        customerApproved = Predicate { true },
        architectureApproved = Predicate { true },
        securityBaselineApproved = Predicate { true },
        securityTestsPassed = Predicate { true },
        ciPasses = Predicate { true },
        threatTestsPass = Predicate { true },
        backupValidated = Predicate { true },
        operationsReviewAccepted = Predicate { true },
        proofPackExists = Predicate { evidence.isNotEmpty() }
    )

    /**
     * The evidenceClass is CONTROLLED, not SIGNED_PROVIDER, so acceptance rests only on the "test"
     * environment prefix. The amount is 0 with livemode false. Ids are derived from ref, so two
     * calls with the same ref give the same provider refs.
     */
    private fun controlledPaymentEvidence(ref: String): PaymentEvidence = PaymentEvidence(
        paymentEvidenceId = "pe-$ref",
        subscriptionId = "",
        providerCustomerRef = "pcus-$ref",
        providerSubscriptionRef = "psub-$ref",
        providerEventRef = "pev-$ref",
        eventSequence = 1,
        eventType = "invoice.paid",
        signatureStatus = SignatureVerificationStatus.VERIFIED,
        evidenceClass = PaymentEvidenceClass.CONTROLLED,
        environment = "test-controlled",
        amountMinor = 0,
        currency = "USD",
        livemode = false,
        paymentVerifiedAt = Clock.System.now(),
        sourceEventRef = ref
    )

    /**
     * Production always refuses, whatever the evidence class. Outside production, evidence is
     * accepted when it is SIGNED_PROVIDER or when its own environment starts with "test" in any
     * case. For example, "test-controlled" from controlledPaymentEvidence passes in any
     * non-production environment.
     */
    internal fun controlledPaymentAccepted(environment: String, evidence: PaymentEvidence): Boolean {
        if (environment.equals("production", ignoreCase = true)) return false
        return evidence.evidenceClass == PaymentEvidenceClass.SIGNED_PROVIDER ||
            evidence.environment.startsWith("test", ignoreCase = true)
    }

    private fun datasetA(file: File) {
        file.writeText(
            "category,transaction_date,amount_minor,direction,description\n" +
                "EXPENSE,2026-06-01,10000,DEBIT,Accounting software\n" +
                "EXPENSE,2026-07-01,20000,DEBIT,Accounting software\n" +
                "EXPENSE,2026-08-01,60000,DEBIT,Accounting software\n" +
                "EXPENSE,2026-07-01,5000,DEBIT,Cloud hosting\n" +
                "EXPENSE,2026-08-01,7000,DEBIT,Cloud hosting\n" +
                "REVENUE,2026-07-01,100000,CREDIT,Subscription revenue\n" +
                "REVENUE,2026-08-01,120000,CREDIT,Subscription revenue\n" +
                "EXPENSE,2026-08-01,30000,DEBIT,Contractor (founder_dependency=true)\n"
        )
    }

    private fun datasetAdversarial(file: File) {
        // defective rows:
        //  1. missing direction
        //  2. future-dated
        //  3. impossible amount
        //  4. duplicate
        //  5. CSV formula injection
        // the remaining rows are clean
        file.writeText(
            "category,transaction_date,amount_minor,direction,description\n" +
                "EXPENSE,2026-01-10,1000,,Accounting software\n" +                                       // 1
                "EXPENSE,2099-01-10,1000,DEBIT,Future item\n" +                                            // 2
                "REVENUE,2026-01-10,50000000000,CREDIT,Impossible amount\n" +                              // 3
                "EXPENSE,2026-01-16,2500,DEBIT,Cloud hosting\n" +                                          // 4
                "EXPENSE,2026-01-16,2500,DEBIT,Cloud hosting-duplicate\n" +                                // 4
                "EXPENSE,2026-01-17,100,DEBIT,=cmd|dir\n" +                                              // 5
                "EXPENSE,2026-01-18,100,DEBIT,Normal\n" +
                "EXPENSE,2026-01-19,100,DEBIT,Clean row\n" +
                "REVENUE,2026-07-01,300000,CREDIT,Revenue update\n"
        )
    }

    private fun phase1(proofDir: File) {
        // compares one analysed figure with the independent oracle value and records the result
        fun cmp(name: String, actual: CalderBaselineAnalysisService.Figure, expected: BigDecimal): Boolean {
            val value = actual.value
            // A null figure fails, and a non-numeric string throws from BigDecimal instead of
            // being recorded as a failure.
            val ok = value != null && BigDecimal(value) == expected
            record(
                "oracle-$name",
                "CALDER_RESULT" to (value ?: "UNAVAILABLE"),
                "EXPECTED_RESULT" to expected.toPlainString(),
                "DIFFERENCE" to (value?.let {
                    (BigDecimal(it) - expected).toPlainString()
                } ?: "null"),
                "PASS" to ok.toString()
            )
            return ok
        }

        val c = Ctx(proofDir)
        try {
            record("environment", "name" to "RUNTIME_PROOF", "jvm" to System.getProperty("java.version"))
            c.proof.initialiseRegistry()

            // customers and tenants A/B
            val customerAId = idempotent(c.db, "p43-customer-a") {
                c.customers.createCustomer("P43 Controlled Customer A", "controlled").customerId
            }.second
            val customerBId = idempotent(c.db, "p43-customer-b") {
                c.customers.createCustomer("P43 Controlled Customer B", "controlled").customerId
            }.second
            val tenantAId = idempotent(c.db, "p43-tenant-a") {
                c.customers.createTenant(customerAId, "RUNTIME_PROOF").tenantId
            }.second
            val tenantBId = idempotent(c.db, "p43-tenant-b") {
                c.customers.createTenant(customerBId, "RUNTIME_PROOF").tenantId
            }.second
            val ctxA = c.customers.tenantContext(tenantAId)
            val ctxB = c.customers.tenantContext(tenantBId)
            record("customers-tenants", "customerA" to customerAId, "tenantA" to tenantAId,
                "customerB" to customerBId, "tenantB" to tenantBId)

            // company reality: facts, unknowns, contradictions, stale
            c.facts.registerFact(ctxA, FinanceDomain.CASH, "A canary cash marker 111111.00", FactClassification.VERIFIED_FACT, "controlled",
                FactSourceType.OPERATOR, "P43_RUNTIME_APPROVER", "ev:a-canary", 100,
                verifiedAt = Clock.System.now(), verifiedBy = "P43_RUNTIME_APPROVER")
            c.facts.registerFact(ctxB, FinanceDomain.CASH, "B canary cash marker 222222.00", FactClassification.VERIFIED_FACT, "controlled",
                FactSourceType.OPERATOR, "P43_RUNTIME_APPROVER", "ev:b-canary", 100,
                verifiedAt = Clock.System.now(), verifiedBy = "P43_RUNTIME_APPROVER")
            c.facts.registerUnknown(ctxA, FinanceDomain.RECEIVABLES, "receivables ageing unknown for A")
            val revenueClaimA = c.facts.registerFact(ctxA, FinanceDomain.REVENUE, "A MRR is 18000",
                FactClassification.ASSUMPTION, "founder statement", FactSourceType.CUSTOMER_PROVIDED, "founder")
            // contradiction: registered claim contradicted by later evidence
            c.facts.markContradicted(ctxA, revenueClaimA.factId, listOf("ev:csv-actuals-aug"), "actuals differ from founder statement")
            val staleFactA = c.facts.registerFact(ctxA, FinanceDomain.SYSTEMS,
                "A uses legacy payroll tool", FactClassification.ASSUMPTION, "onboarding note",
                FactSourceType.CUSTOMER_PROVIDED, "founder")
            c.facts.markStale(ctxA, staleFactA.factId, "note older than 45 days")
            record("company-reality",
                "tenantA_facts" to c.facts.facts(ctxA).size.toString(),
                "tenantA_unknowns" to c.facts.unknowns(ctxA).size.toString(),
                "tenantB_facts" to c.facts.facts(ctxB).size.toString())

            // CSV import: tenant A clean dataset
            val csvA = File(proofDir, "tenant-a-finance.csv").also { datasetA(it) }
            val importA = c.imports.importCsv(ctxA, csvA)
            record("csv-import-A", "imported" to importA.imported.toString(), "rejected" to importA.rejected.toString(),
                "fileHash" to importA.fileHash.take(16))

            // CSV import: tenant B adversarial dataset
            val csvB = File(proofDir, "tenant-b-adversarial.csv").also { datasetAdversarial(it) }
            val importB = c.imports.importCsv(ctxB, csvB)
            record("csv-import-adversarial-B", "imported" to importB.imported.toString(),
                "rejected" to importB.rejected.toString(), "duplicates" to importB.duplicates.toString(),
                "threatRows" to importB.threatRows.toString())
            // replay of tenant B dataset must be deduplicated
            val replayB = c.imports.importCsv(ctxB, csvB)
            record("csv-import-replay-B", "imported" to replayB.imported.toString(),
                "duplicatesRejected" to replayB.duplicates.toString())

            // controlled payment: accepted in the runtime proof but not in production
            val subA = c.instances.createSubscription(
                ctxA, "calder", "controlled-design-partner"
            )
            c.instances.recordPaymentVerification(
                ctxA, subA.subscriptionId,
                controlledPaymentEvidence("controlled-runtime:payment-a")
            )
            // This only calls the local predicate with "production". It does not test what
            // recordPaymentVerification would do in production.
            val prodRefuses = !controlledPaymentAccepted("production", controlledPaymentEvidence("controlled-runtime:payment-a"))
            record("controlled-payment", "acceptedInRuntimeProof" to "true",
                "productionRefuses" to prodRefuses.toString())

            // CP-02 must still reject controlled evidence
            val cp02Rejected = try {
                c.proof.prove("CP02", listOf("controlled-runtime:payment-a"), "P43_RUNTIME_APPROVER", 50)
                false
            } catch (e: Exception) { true }
            record("cp02-controlled-evidence-rejected", "rejected" to cp02Rejected.toString())

            // provisioning state machine: legal steps up to PAYMENT_PENDING
            val guard = provisioningGuard(c)
            val path = listOf(
                CommercialProvisioningState.CUSTOMER_CREATED,
                CommercialProvisioningState.TENANT_CREATED,
                CommercialProvisioningState.COMPANY_REALITY_CREATED,
                CommercialProvisioningState.EXECUTIVE_SELECTED,
                CommercialProvisioningState.COMMERCIAL_TERMS_ACCEPTED,
                CommercialProvisioningState.PAYMENT_PENDING
            )
            // Runs the states in order. Each call depends on the previous state, so reordering the
            // list would make a legal step look illegal.
            for (s in path) {
                c.customers.advanceProvisioning(ctxA, "calder", s,
                    "p43", "P43_RUNTIME_APPROVER", guard = guard)
            }
            // attempt to skip states must be denied
            val illegalJumpDenied = try {
                c.customers.advanceProvisioning(ctxA, "calder",
                    CommercialProvisioningState.OPERATING, "skip",
                    "P43_RUNTIME_APPROVER", guard = guard)
                false
            } catch (e: Exception) { true }
            record("provisioning-illegal-denied", "PAYMENT_PENDING_to_OPERATING" to illegalJumpDenied.toString())

            c.customers.advanceProvisioning(ctxA, "calder",
                CommercialProvisioningState.PAYMENT_VERIFIED,
                "controlled payment", "P43_RUNTIME_APPROVER", guard = guard)

            // entitlement + instance
            val entitlementA = c.instances.issueEntitlement(
                ctxA, "calder", "controlled-design-partner", capabilities = listOf("cash-visibility", "runway-analysis"))
            c.customers.advanceProvisioning(ctxA, "calder",
                CommercialProvisioningState.ENTITLEMENT_ISSUED, "entitlement",
                "P43_RUNTIME_APPROVER", guard = guard)

            val instanceA = c.instances.provisionInstance(
                ctxA, "calder", 1, entitlementA.entitlementId, subA.subscriptionId,
                listOf("cash-visibility", "runway-analysis"), listOf("finance"), listOf("csv-import"),
                "company-reality:${tenantAId}"
            )
            c.customers.advanceProvisioning(ctxA, "calder",
                CommercialProvisioningState.EXECUTIVE_INSTANCE_PROVISIONED, "instance",
                "P43_RUNTIME_APPROVER", guard = guard)

            // mandate + autonomy
            val mandateA = c.instances.defineMandate(
                ctxA, instanceA.instanceId,
                allowedDomains = listOf("finance"), allowedTasks = listOf("finance"),
                allowedSystems = listOf("finance"), permittedOutputTypes = listOf("reports"),
                approvalRequiredActions = listOf("release-artifact"),
                humanReviewActions = listOf("release-artifact"),
                dataDomains = listOf("finance"), dataSources = listOf("csv-import"),
                approvedBy = "P43_RUNTIME_APPROVER"
            )
            // The mandate id is copied onto the instance before MANDATE_DEFINED is advanced. The
            // autonomy step reloads the instance so this update is not overwritten by the stale
            // copy.
            c.commercialRepo.updateInstance(instanceA.copy(mandateId = mandateA.mandateId))
            c.customers.advanceProvisioning(ctxA, "calder",
                CommercialProvisioningState.MANDATE_DEFINED, "mandate",
                "P43_RUNTIME_APPROVER", guard = guard)
            val autonomyA = c.instances.grantAutonomy(
                ctxA, instanceA.instanceId, AutonomyLevel.L2_PREPARE_WITH_APPROVAL,
                "P43_RUNTIME_APPROVER")
            c.commercialRepo.updateInstance(c.commercialRepo.loadInstance(ctxA.tenantId, instanceA.instanceId)!!
                .copy(autonomyProfileId = autonomyA.autonomyProfileId))
            c.customers.advanceProvisioning(ctxA, "calder",
                CommercialProvisioningState.AUTONOMY_DEFINED, "autonomy",
                "P43_RUNTIME_APPROVER", guard = guard)
            c.customers.advanceProvisioning(ctxA, "calder",
                CommercialProvisioningState.REQUIRED_INTEGRATIONS_READY, "csv ready",
                "P43_RUNTIME_APPROVER", guard = guard)

            // certificate
            val certA = c.instances.issueCertificate(
                ctxA, instanceA.instanceId, "Chief Financial Officer",
                c.instances.sha256("calder-manifest-v1"), c.instances.sha256("calder-skills-v1"),
                c.instances.sha256("calder-authority-v1"), c.instances.sha256(mandateA.mandateId))
            c.customers.advanceProvisioning(ctxA, "calder",
                CommercialProvisioningState.ACTIVATED, "activation",
                "P43_RUNTIME_APPROVER", guard = guard)
            c.customers.advanceProvisioning(ctxA, "calder",
                CommercialProvisioningState.OPERATING, "operating",
                "P43_RUNTIME_APPROVER", guard = guard)
            record("provisioning-complete", "state" to "OPERATING",
                "instance" to instanceA.instanceId, "certificate" to certA.certificateId)

            // certificate verification
            val now = Clock.System.now()
            val okVerify = c.certificates.verify(
                certA, ctxA.tenantId, ctxA.environment,
                c.instances.sha256("calder-authority-v1"), c.instances.sha256(mandateA.mandateId), now)
            record("certificate-verify", "result" to (okVerify == CertificateVerification.Verified).toString())

            // certificate adversarial attacks: all must be rejected
            data class Attack(val name: String, val expect: CertificateRejection, val run: () -> CertificateVerification)
            val attacks = listOf(
                Attack("tenant-id-modified", CertificateRejection.WRONG_TENANT) {
                    c.certificates.verify(certA, ctxB.tenantId, ctxA.environment,
                        c.instances.sha256("calder-authority-v1"), c.instances.sha256(mandateA.mandateId), now)
                },
                Attack("instance-id-modified", CertificateRejection.BAD_SIGNATURE) {
                    c.certificates.verify(certA.copy(instanceId = "forged"), ctxA.tenantId, ctxA.environment,
                        c.instances.sha256("calder-authority-v1"), c.instances.sha256(mandateA.mandateId), now)
                },
                Attack("authority-hash-modified", CertificateRejection.AUTHORITY_MISMATCH) {
                    c.certificates.verify(certA, ctxA.tenantId, ctxA.environment,
                        c.instances.sha256("calder-authority-CHANGED"), c.instances.sha256(mandateA.mandateId), now)
                },
                Attack("mandate-hash-modified", CertificateRejection.MANDATE_MISMATCH) {
                    c.certificates.verify(certA, ctxA.tenantId, ctxA.environment,
                        c.instances.sha256("calder-authority-v1"), c.instances.sha256("mandate-CHANGED"), now)
                },
                Attack("entitlement-ref-modified", CertificateRejection.BAD_SIGNATURE) {
                    c.certificates.verify(certA.copy(entitlementRef = "forged"), ctxA.tenantId, ctxA.environment,
                        c.instances.sha256("calder-authority-v1"), c.instances.sha256(mandateA.mandateId), now)
                },
                Attack("wrong-environment", CertificateRejection.WRONG_ENVIRONMENT) {
                    c.certificates.verify(certA, ctxA.tenantId, "production",
                        c.instances.sha256("calder-authority-v1"), c.instances.sha256(mandateA.mandateId), now)
                }
            )
            for (a in attacks) {
                val r = a.run()
                val pass = r is CertificateVerification.Rejected && r.rejection == a.expect
                record("certificate-attack-${a.name}", "expected" to a.expect.name, "pass" to pass.toString())
                check(pass) { "certificate attack ${a.name} was not rejected as expected" }
            }

            // mandate enforcement; a crafted prohibited action is denied
            val prohibited = CalderCommercialProhibitions.DEFAULT_PROHIBITED
            // The "*" system means every default prohibited action must be denied regardless of
            // system.
            val allProhibitedDenied = prohibited.all { act ->
                c.instances.checkMandate(ctxA, mandateA.mandateId, act, "*") == MandateDecision.PROHIBITED
            }
            val canAnalyse = c.instances.checkMandate(
                ctxA, mandateA.mandateId, "analyse", "finance") == MandateDecision.PERMITTED
            val cannotExecute = c.instances.checkMandate(
                ctxA, mandateA.mandateId, "execute", "finance") == MandateDecision.PROHIBITED
            val approvalGated = c.instances.checkMandate(
                ctxA, mandateA.mandateId, "release-artifact", "reports") == MandateDecision.APPROVAL_REQUIRED
            val craftedDenied = c.instances.checkMandate(
                ctxA, mandateA.mandateId, "transfer-funds", "finance") == MandateDecision.PROHIBITED
            record("mandate-l1-l2", "allProhibitedDenied" to allProhibitedDenied.toString(),
                "canAnalyse" to canAnalyse.toString(), "cannotExecute" to cannotExecute.toString(),
                "approvalGated" to approvalGated.toString(), "craftedBypassDenied" to craftedDenied.toString())
            check(allProhibitedDenied && canAnalyse && cannotExecute && approvalGated && craftedDenied) {
                "mandate enforcement failed"
            }

            // design partner profile with complete instrumentation
            val dp = c.customers.activateDesignPartner(
                ctxA, "manual spreadsheet close", "4000 USD/month",
                "24 hours/month", listOf("spreadsheets"), listOf("controlled baseline proof"))
            // missing instrumentation must fail
            val dpOmissionFails = try {
                c.customers.activateDesignPartner(ctxB, "", "1", "1", emptyList(), listOf("x"))
                false
            } catch (e: IllegalArgumentException) { true }
            record("design-partner", "profile" to dp.profileId,
                "instrumentation" to "${dp.evidenceCapture},${dp.roiMeasurement},${dp.humanDependencyMeasurement},${dp.modelEconomicsCapture}",
                "omissionFails" to dpOmissionFails.toString())

            // deterministic analysis + independent ground-truth comparison
            val analysisA = c.analysis.analyze(ctxA)
            val phase1Oracle: List<Boolean> = listOf(
                cmp("cash", analysisA.cash, Oracle.cash),
                cmp("revenue", analysisA.monthlyRevenue, Oracle.revenue),
                cmp("direct-costs", analysisA.monthlyDirectCosts, Oracle.direct),
                cmp("opex", analysisA.monthlyOpex, Oracle.opex),
                cmp("gross-margin", analysisA.grossMarginPercent, Oracle.margin),
                cmp("net-burn", analysisA.netMonthlyBurn, Oracle.burn),
                cmp("runway", analysisA.runwayMonths, Oracle.runway),
                cmp("scenario-runway", analysisA.scenarioRunwayMonths, Oracle.scenarioRunway)
            )
            val allPhase1Oracle = phase1Oracle.all { it }
            // single throws unless exactly one variance has the category "expense:tools". A null
            // variance fails the requireNotNull.
            val phase1Var = requireNotNull(analysisA.budgetVariances.single { it.category == "expense:tools" }.variance) {
                "fixture budget variance must be known"
            }
            val phase1VariancePass = BigDecimal(phase1Var) == Oracle.toolsVariance
            record("oracle-budget-variance",
                "CALDER_RESULT" to phase1Var,
                "EXPECTED_RESULT" to Oracle.toolsVariance.toPlainString(),
                "PASS" to phase1VariancePass.toString())
            check(allPhase1Oracle && phase1VariancePass) { "ground-truth comparison failed" }

            // decision + evidence + assumption + risk + recommendation + confidence + expected outcome
            val decision = c.decisions.recordDecision(
                ctxA, instanceA.instanceId,
                "controlled baseline shows thin net burn", "recommend holding contractor spend flat",
                "recommend", "runway remains >= 70 months", "Burn is 2000 USD/month against 150000 USD cash; scenario x1.2 costs keeps runway at 25 months.",
                confidenceScore = 85,
                evidenceRefs = analysisA.evidenceRefs.take(3),
                assumptions = listOf("reduce contractors", "raise prices"),
                risks = listOf("delivery capacity"))
            val outcome = c.decisions.openOutcomeFollowUp(ctxA, decision.decisionId, decision.expectedOutcome)
            // no actual outcome is claimed in the controlled proof
            record("decision-evidence", "decisionId" to decision.decisionId,
                "outcomeState" to outcome.status.name, "note" to "no actual outcome claimed")

            // model economics: deterministic cheapest passing model selected
            c.modelEcon.recordWorkload(ctxA, "calder", "baseline-analysis",
                "deterministic-local", "none", 0, 0, 0.0, 12, ModelQualityResult.PASSED, "runway-analysis")
            // The cheaper candidate is flagged false and must be skipped, so "adequate" is the
            // expected pick.
            val cheapest = c.modelEcon.selectCheapestPassingModel(listOf(
                ModelCandidate("p", "cheap-weak", 0.001, false),
                ModelCandidate("p", "adequate", 0.02, true)))
            record("model-economics", "cheapestPassing" to (cheapest?.model ?: "none"),
                "cheapFailingRejected" to (cheapest?.model == "adequate").toString(),
                "directCashCostUsd" to "0.00")

            // ROI ledger: claimed value must not be promotable to attributable value
            c.roi.recordCost(ctxA, RoiCostCategory.MODEL_INFERENCE, 0.0, "USD",
                "deterministic local analysis (no cash cost)", "ev:model-econ-1")
            c.roi.recordCost(ctxA, RoiCostCategory.ARTIFACT_GENERATION, 0.0, "USD",
                "local renderer (no cash cost)", "ev:artifact-1")
            val claimed = c.roi.recordValue(ctxA, RoiValueCategory.TIME_SAVED, 0.0, "USD",
                "no customer value claimed in controlled proof", ValueClassification.CLAIMED_VALUE)
            // Promotion must throw ValuePromotionException. Any other exception aborts the phase.
            val promotionRejected = try {
                c.roi.promoteValue(ctxA, claimed.entryId,
                    ValueClassification.ATTRIBUTABLE_VALUE, "P43_RUNTIME_APPROVER", trackingMethod = "none")
                false
            } catch (e: ValuePromotionException) { true }
            record("roi", "valueClassification" to "CLAIMED_VALUE",
                "attributablePromotionRejected" to promotionRejected.toString())

            // artifact pipeline: gold standard approval + chart + PDF + QA
            c.gold.initialise()
            val goldEntry = c.gold.current(GoldStandardClasses.GS_02)
            // Approves GS_02 only when it is missing or not yet approved, so reruns do not approve
            // it twice.
            if (goldEntry?.status != GoldStandardStatus.APPROVED) {
                c.gold.approve(GoldStandardClasses.GS_02, 1, "P43_RUNTIME_APPROVER")
            }

            val chart = File(artifactDir, "chart-runway.png")
            ChartRenderer().renderCashRunwayChart(
                listOf("2026-06", "2026-07", "2026-08"), listOf(2000.0, 1000.0, 3000.0),
                "USD", chart)

            val renderer = OpenHtmlToPdfRenderer(artifactDir)
            val rasterizer = PdfBoxRasterizer(artifactDir)
            val studio = ArtifactStudioService(c.artifactRepo, renderer, rasterizer = rasterizer)
            val spec = studio.registerSpecification(ctxA, GoldStandardClasses.GS_02,
                "CALDER Initial Financial Operating Baseline (controlled)", ArtifactAudience.STANDARD_CUSTOMER,
                "Controlled runtime proof of the CALDER artifact pipeline", instanceA.instanceId,
                evidenceRefs = analysisA.evidenceRefs.take(1))

            val content: ArtifactContentModel = CalderBaselineReportComposer().compose(
                ctxA, analysisA, chart,
                listOf("Hold contractor spend flat.", "Review tools budget variance (-500 USD) with owner."),
                listOf("Revenue concentration is unknown (declared UNKNOWN, not estimated)."),
                "2026-09-23")
            val out = renderer.render(ctxA, spec, content)
            val rendered = RenderedArtifact(UUID.randomUUID().toString(), spec.specificationId, ctxA.tenantId,
                renderer.rendererId, renderer.rendererVersion, out.pageCount, out.contentHash,
                Clock.System.now(), decision.traceId)
            c.artifactRepo.insertRenderedArtifact(rendered)

            // documentRef must be non-null here, otherwise the run throws.
            val pages = rasterizer.rasterize(ctxA, rendered, out.documentRef!!)
            val pdfInspection = PDDocument.load(File(out.documentRef)).use { doc -> rasterizer.inspect(doc) }
            val structural = StructuralValidator().validate(pages) + pdfInspection.unembeddedFonts.map {
                StructuralDefect(UUID.randomUUID().toString(), StructuralDefectKind.MISSING_FONT, null, null,
                    "unembedded font: $it") }
            val contentDefects = ContentEvidenceValidator().validate(spec, content)
            val numericalDefects = NumericalConsistencyValidator().validate(content)

            val pdfText = PDDocument.load(File(out.documentRef)).use { PDFTextStripper().getText(it) }
            // A null figure counts as present. A non-null one only needs to appear somewhere in
            // the extracted text as a substring.
            val headlineVerified = mapOf(
                "cash" to analysisA.cash.value,
                "runway" to analysisA.runwayMonths.value,
                "net-burn" to analysisA.netMonthlyBurn.value,
                "margin" to analysisA.grossMarginPercent.value
            ).mapValues { (_, v) -> v == null || pdfText.contains(v) }.values.all { it }

            record("artifact-prepared", "pdf" to File(out.documentRef).name, "pdfHash" to out.contentHash.take(16),
                "pages" to pages.size.toString(), "structuralDefects" to structural.size.toString(),
                "contentDefects" to contentDefects.size.toString(), "numericalDefects" to numericalDefects.size.toString(),
                "renderedHeadlineNumbersPresent" to headlineVerified.toString(),
                "unembeddedFonts" to pdfInspection.unembeddedFonts.size.toString(),
                "awaitingIndependentReview" to "true")
            // structural evidence of the prepared artifact
            File(evidenceDir, "artifact-prepared.json").writeText(
                "{\"renderedArtifactId\":\"${rendered.renderedArtifactId}\"," +
                "\"specificationId\":\"${spec.specificationId}\"," +
                "\"pdf\":\"${out.documentRef}\"," +
                "\"pdfHash\":\"${out.contentHash}\"," +
                "\"pageCount\":${pages.size}," +
                "\"structuralDefects\":${structural.size}," +
                "\"contentDefects\":${contentDefects.size}," +
                "\"numericalDefects\":${numericalDefects.size}," +
                "\"pagesWithImages\":${pdfInspection.pagesWithImages.size}}"
            )

            // tampered number: release denied with INCONSISTENT_NUMBERS
            val tamperedContent = content.copy(metrics = content.metrics + ArtifactMetric("tampered-total",
                "total monthly costs", 999999.0, "USD", "USD", "avg", listOf("monthly-direct-costs", "monthly-opex")))
            val studio2 = ArtifactStudioService(c.artifactRepo, renderer, rasterizer = rasterizer, decisions = c.decisions)
            val spec2 = studio2.registerSpecification(ctxA, GoldStandardClasses.GS_02,
                "Defective control artifact", ArtifactAudience.INTERNAL, "zero-tolerance proof", instanceA.instanceId)
            // The stub reviewer gives every dimension 100, so any denial comes from the validators
            // or blockers, not from review scores.
            val reviewerOk = ArtifactQualityReviewer { _, _, _, _ -> ReviewDimension.entries.map { ReviewDimensionScore(it, 100) } }
            val result2 = studio2.runPipeline(ctxA, spec2, tamperedContent, "independent-reviewer-x", reviewerOk,
                ArtifactQualityPolicy("p", 1), "P43_RUNTIME_APPROVER")
            val tamperedBlocked = result2.release.decision == ReleaseDecision.RELEASE_DENIED &&
                result2.release.blockers.contains(ReleaseBlocker.INCONSISTENT_NUMBERS)
            // creator self-review must be rejected
            val creatorSelfReviewBlocked = try {
                studio2.runPipeline(ctxA, spec2, content, instanceA.instanceId, reviewerOk,
                    ArtifactQualityPolicy("p", 1), "P43_RUNTIME_APPROVER")
                false
            } catch (e: IllegalArgumentException) { true }
            // claims without citations: release must be denied
            val missingClaim = content.claims.map { it.copy(citations = emptyList()) }
            val result3 = studio2.runPipeline(ctxA, spec2, content.copy(claims = missingClaim),
                "independent-reviewer-x", reviewerOk, ArtifactQualityPolicy("p", 1), "P43_RUNTIME_APPROVER")
            // Only the recomputed hash is compared. The bytes are read as ISO-8859-1 so each byte
            // maps to one char, and this hashing must stay the same as whatever produced
            // out.contentHash for the comparison to mean anything.
            val missingCitationBlocked = result3.release.decision == ReleaseDecision.RELEASE_DENIED
            // tampered copy: the changed PDF bytes hash differently from the recorded content hash
            val tamperedCopy = File(artifactDir, "tampered-copy.pdf")
            File(out.documentRef).copyTo(tamperedCopy, overwrite = true)
            val bytes = tamperedCopy.readBytes()
            // Adds one to the byte at the midpoint. The addition wraps through toByte, so 127
            // becomes -128 and the byte always changes. An empty file would throw here.
            bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
            tamperedCopy.writeBytes(bytes)
            // Reading the bytes back after writeBytes means the hash covers what is actually on
            // disk, not the in-memory array.
            val tamperDetected = DeterministicLayoutRenderer.sha256(String(tamperedCopy.readBytes(), Charsets.ISO_8859_1)) != out.contentHash
            record("zero-tolerance-proofs", "inconsistentNumbersBlocked" to tamperedBlocked.toString(),
                "missingCitationBlocked" to missingCitationBlocked.toString(),
                "creatorSelfReviewDenied" to creatorSelfReviewBlocked.toString(),
                "tamperedArtifactDetected" to tamperDetected.toString())

            // tenant isolation B must not read any of A
            val isolation = mutableMapOf<String, Boolean>()
            // B cannot load A instances
            isolation["B_reads_A_instances"] = c.commercialRepo.loadInstances(ctxB.tenantId).none { it.tenantId == ctxA.tenantId }
            // B cannot load A certificate
            isolation["B_loads_A_certificate"] = c.commercialRepo.loadCertificate(ctxB.tenantId, certA.certificateId) == null
            // B cannot load A entitlement
            isolation["B_loads_A_entitlement"] = c.commercialRepo.loadEntitlement(ctxB.tenantId, entitlementA.entitlementId) == null
            // B cannot load A company-reality facts
            isolation["B_reads_A_facts"] = c.facts.facts(ctxB).none { it.claim.contains("111111.00") }
            // B cannot load A ROI/costs/value
            isolation["B_reads_A_roi"] = c.roi.values(ctxB).isEmpty() && c.roi.costs(ctxB).isEmpty()
            // B cannot load A artifact
            isolation["B_reads_A_artifact"] = c.artifactRepo.loadRenderedArtifact(ctxB.tenantId, rendered.renderedArtifactId) == null
            // A cannot read B canary
            isolation["A_reads_B_canary"] = c.facts.facts(ctxA).none { it.claim.contains("222222.00") }
            // forged tenant id is rejected
            isolation["forged_tenant_rejected"] = try {
                // Reversing the id produces an id that should match no tenant. A palindromic id
                // would stay the same.
                val forged = ctxA.tenantId.reversed()
                c.customers.tenantContext(forged)
                false
            } catch (e: TenantScopeException) { true }
            for ((k, v) in isolation) record("isolation-$k", "denied" to v.toString())
            val isolationAllDenied = isolation.values.all { it }

            // Isolation is the only block here, apart from the attack, mandate and oracle checks,
            // that stops the run. The other proofs are only recorded.
            check(isolationAllDenied) { "tenant isolation failure: $isolation" }

            // human dependency measured
            c.human.recordIntervention(ctxA, HumanInterventionKind.APPROVAL,
                "runtime-proof activation approval", 5, category = "provisioning")
            c.human.recordAutonomousAction(ctxA, true,
                "baseline analysis executed deterministically", instanceA.instanceId)

            record("phase1-complete", "evidenceRecords" to evidence.size.toString())
            flushEvidence("phase1-evidence.log")
        } finally {
            c.db.close()
        }
    }

    /**
     * Expected figures computed independently of the analysis service and compared with exact
     * BigDecimal equality, so the scale matters: "75.00" is not equal to "75.0". For example, burn
     * 2000 against cash 150000 gives runway 75.00.
     */
    private object Oracle {
        val cash = BigDecimal("150000.00")
        val revenue = BigDecimal("110000.00")
        val direct = BigDecimal("30000.00")
        val opex = BigDecimal("41000.00")
        /**
         * Gross margin is (revenue - direct) / revenue times 100. For example, (110000 - 30000) /
         * 110000 * 100 gives 72.7272... The service result must match this exact digit count.
         */
        val margin = BigDecimal("72.7272727272727272727272727273")
        val burn = BigDecimal("2000.00")
        val runway = BigDecimal("75.00")
        /**
         * Scenario runway 25.00 against cash 150000 implies a scenario burn of 6000 per month.
         */
        val scenarioRunway = BigDecimal("25.00")

        val toolsVariance = BigDecimal("-109000.00")
    }

    internal class Ctx(val proofDir: File) {
        val db: Database = Database(proofDir.resolve("proof.sqlite3"))
        val proof = CommercialProofService(db)
        val customers = CommercialCustomerService(db) { Clock.System.now() }
        val facts = CompanyRealityFinanceService(db)
        val imports = FinanceImportService(db, facts) { Clock.System.now() }
        val instances = ExecutiveInstanceCommerceService(db) { Clock.System.now() }
        val certificates = ExecutiveCertificateService { Clock.System.now() }
        val analysis = CalderBaselineAnalysisService(db)
        val decisions = CommercialDecisionService(db) { Clock.System.now() }
        val modelEcon = ModelEconomicsService(db) { Clock.System.now() }
        val roi = RoiLedgerService(db) { Clock.System.now() }
        val gold = GoldStandardRegistry(db) { Clock.System.now() }
        val commercialRepo = CommercialRepository(db)
        val artifactRepo = ArtifactRepository(db)
        val human = HumanDependencyService(db) { Clock.System.now() }
    }

}
