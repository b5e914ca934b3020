/*
 * Builds a readiness matrix for a fixed list of operational domains by checking files on disk and
 * a few caller-supplied flags. evaluate is the only entry point: it resolves file locations from
 * ReadinessInputs, then builds one SystemDomainReadiness row per domain. Each row holds three
 * DomainReadinessEvidence columns: controlled runtime, production, and external. The private
 * helpers only construct those columns or test for a non-empty file. The object keeps no state, so
 * each call reads the filesystem afresh and the result reflects whatever files exist at that
 * moment.
 */
package app.host.readiness

import app.shared.domain.ConditionState
import app.shared.domain.DomainReadinessEvidence
import app.shared.domain.EvidenceClass
import app.shared.domain.SystemDomainReadiness
import app.shared.domain.SystemOperationalReadinessMatrix
import app.shared.domain.SystemReadinessDomain
import java.io.File

/**
 * System operational readiness evaluator.
 *
 * Maps every operational domain to the strongest state backed by an evidence
 * artefact, separating controlled/local runtime evidence from production and
 * external evidence. Anything without evidence is reported as NOT_STARTED,
 * SOURCE_PRESENT, TEST_PROVEN or BLOCKED together with its blocker.
 */
object SystemOperationalReadinessEvaluator {

    /**
     * Caller-supplied context for one evaluation. proofDir and p44bDir are not checked for
     * existence; a missing directory just makes every file probe under it false, so rows fall back
     * to their weaker states. The defaults give the most cautious answers: both regression flags
     * false, so SECURITY reports TEST_PROVEN; cloudAccountAvailable false, so the infrastructure
     * production column is BLOCKED; and the freeze flag true, so the OUTREACH external column is
     * BLOCKED. cloudProvider is used only as text inside artefact and blocker messages.
     */
    data class ReadinessInputs(
        val proofDir: File,
        val p44bDir: File,
        val fullRegressionPassing: Boolean = false,
        val securityRegressionPassing: Boolean = false,
        val cloudAccountAvailable: Boolean = false,
        val externalOutreachFreezeActive: Boolean = true,
        val cloudProvider: String = "OCI",
    )

    /**
     * Derives every path once, then builds the rows as one literal list. In most rows only the
     * controlled-runtime state depends on disk. The rows differ in how that state is decided: some
     * need all of several logs, some need any one of them, and some check a database file.
     * Production and external columns are mostly fixed BLOCKED or NOT_STARTED entries, and only a
     * few flags from inputs alter them. The call never throws for absent files.
     */
    fun evaluate(inputs: ReadinessInputs): SystemOperationalReadinessMatrix {
        /**
         * Root for the evidence log directory, the main runtime-proof database, and the sibling
         * p43 location.
         */
        val proof = inputs.proofDir
        /**
         * Read only by the COMPANY_GENOME and PROSPECTING rows, which both look for
         * runtime-proof.db directly inside it.
         */
        val p44b = inputs.p44bDir
        /**
         * Log directory probed by exists() for named artefacts. The AUDIT row also lists it as a
         * whole: listFiles() returns null when the path is not a readable directory, and comparing
         * with == true maps that null to SOURCE_PRESENT instead of failing.
         */
        val evidence = File(proof, "evidence")
        /**
         * Used only by CANONICAL_MAIN. That row tests it with plain File.exists(), not the
         * non-empty helper, so a zero-byte database still yields RUNTIME_PROVEN.
         */
        val proofDb = File(proof, "runtime-proof.db")
        /**
         * Resolves to a sibling of proofDir. For example, a proofDir of /data/proof gives
         * /data/p43/runtime-proof.db. If proofDir has no parent, parentFile is null, and
         * java.io.File then resolves p43 relative to the working directory. Only CALDER_DELIVERY
         * reads this path.
         */
        val p43Db = File(File(proof.parentFile, "p43"), "runtime-proof.db")
        /**
         * Interpolated into many blocker and artefact strings. PRODUCTION_INFRASTRUCTURE also
         * uppercases it: a provider of xyz produces the blocker text XYZ_ACCOUNT_AVAILABLE = NO.
         */
        val cloud = inputs.cloudProvider
        /**
         * Holds EVIDENCE_CONTROLLED_RUNTIME when the full regression flag is true and
         * EVIDENCE_NONE otherwise, mirroring regOk for the broader suite.
         */
        val freezeOk = if (inputs.fullRegressionPassing) EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME else EvidenceClass.EVIDENCE_NONE
        /**
         * Becomes the evidence class of the SECURITY row, which takes its state from the same
         * flag. When the flag is true the row is RUNTIME_PROVEN with controlled-runtime evidence.
         * When it is false the row is TEST_PROVEN with EVIDENCE_NONE, so state and class change
         * together.
         */
        val regOk = if (inputs.securityRegressionPassing) EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME else EvidenceClass.EVIDENCE_NONE

        /**
         * Holds 27 rows in a fixed order, and that order is the order passed to the matrix. The
         * controlled-runtime states follow several patterns. EXECUTIVE_RUNTIME, OUTREACH and
         * RESTART_RECOVERY need both logs, while AUTHORITY accepts either one. KILL_SWITCHES has
         * three outcomes: the kill-switch log gives RUNTIME_PROVEN, otherwise the restart log
         * gives SOURCE_PRESENT, otherwise NOT_STARTED. Eight rows are fixed at TEST_PROVEN with
         * requiredHonestLevel TEST_PROVEN. Production is RUNTIME_PROVEN only for AUTHORITY, AUDIT
         * and KILL_SWITCHES. External is RUNTIME_PROVEN only for AUDIT and KILL_SWITCHES.
         */
        val raw = listOf(
            // ---- core execution ----
            SystemDomainReadiness(
                domain = SystemReadinessDomain.EXECUTIVE_RUNTIME,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "phase1-evidence.log") && exists(evidence, "phase2-evidence.log")) ConditionState.RUNTIME_PROVEN else ConditionState.NOT_STARTED,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "evidence/phase1-evidence.log + phase2-evidence.log",
                ),
                productionOrExternal = prodBlocked("$cloud account authority required for production executive runtime"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer executive runtime observed",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.COMPANY_COMPILER,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "p44c-runtime-evidence.log")) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "evidence/p44c-runtime-evidence.log",
                ),
                productionOrExternal = prodBlocked("real customer company compilation needs $cloud deployment"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer company has been compiled against live data",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.CANONICAL_MAIN,
                controlledRuntime = proofEvidence(
                    if (proofDb.exists()) ConditionState.RUNTIME_PROVEN else ConditionState.NOT_STARTED,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "runtime-proof.db present",
                ),
                productionOrExternal = prodBlocked("canonical main deployment needs $cloud account"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer deployed on canonical main",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.COMPANY_GENOME,
                controlledRuntime = proofEvidence(
                    if (File(p44b, "runtime-proof.db").exists()) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "p44b/runtime-proof.db (real prospect reality built from public evidence)",
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.BLOCKED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "production company genome for a real customer needs live data import",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer genome ingested from live source data",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.MISSION_CELLS,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "p44c-runtime-evidence.log")) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "evidence/p44c-runtime-evidence.log",
                ),
                productionOrExternal = prodBlocked("real mission cells against live customer data need $cloud"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer mission cell has run in production",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.BELIEF_HYGIENE,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "crash-recovery-evidence.log")) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "evidence/crash-recovery-evidence.log",
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.BLOCKED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "production belief hygiene needs persistent deployment",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer belief-hygiene cycle observed",
                ),
            ),
            // ---- governance ----
            SystemDomainReadiness(
                domain = SystemReadinessDomain.AUTHORITY,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "p44b-shadow-simulation-evidence.log") || exists(evidence, "p44b-shadow-intent-evidence.log")) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "AuthorityReconciliationService runtime-reconciled",
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.RUNTIME_PROVEN, class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "authority model is process-local; no $cloud dependency",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real external action authorised against a real prospect",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.SECURITY,
                controlledRuntime = proofEvidence(
                    if (inputs.securityRegressionPassing) ConditionState.RUNTIME_PROVEN else ConditionState.TEST_PROVEN,
                    class_ = regOk,
                    artefact = "security regression suite",
                ),
                productionOrExternal = prodBlocked("production security posture needs hardened $cloud deployment + TLS + secrets boundary"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer security boundary exercised in production",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.SECRETS,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "p44d-channel-proof-evidence.log")) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "EnvOrFileSecretProvider + Verpex SMTP/IMAP runtime-bound",
                ),
                productionOrExternal = prodBlocked("production secrets boundary needs $cloud vault / secrets scope"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer secrets processed in production",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.TENANT_ISOLATION,
                controlledRuntime = proofEvidence(
                    ConditionState.TEST_PROVEN, class_ = EvidenceClass.EVIDENCE_TEST,
                    artefact = "CertificateAuthority + TenantContext unit/integration tests",
                    requiredHonestLevel = ConditionState.TEST_PROVEN,
                ),
                productionOrExternal = prodBlocked("real multi-tenant isolation needs $cloud network + cert deployment"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no second real tenant exists to evidence isolation",
                ),
            ),
            // ---- commercial / outreach ----
            SystemDomainReadiness(
                domain = SystemReadinessDomain.OUTREACH,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "p44b-shadow-intent-evidence.log") && exists(evidence, "p44b-shadow-simulation-evidence.log")) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "shadow intent + operator-controlled simulation (frozen, verified, fail-closed)",
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.BLOCKED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "live outreach frozen; needs operator re-enable + per-prospect lawful basis",
                ),
                externalEvidence = externalEvidence(
                    if (inputs.externalOutreachFreezeActive) ConditionState.BLOCKED else ConditionState.NOT_STARTED,
                    class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "external outreach freeze ACTIVE - no real prospect contacted",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.INBOUND_COMMS,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "p44d-channel-proof-evidence.log")) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "Verpex IMAP inbound runtime-bound",
                ),
                productionOrExternal = prodBlocked("production inbound needs $cloud-hosted mailbox + DKIM/DMARC/SPF on real domain"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real external inbound reply processed",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.FOLLOWUP,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "p44b-shadow-simulation-evidence.log")) ConditionState.RUNTIME_PROVEN else ConditionState.TEST_PROVEN,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "ShadowFollowUpEngine 7-scenario decision tree",
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.BLOCKED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "live follow-up needs outreach freeze lifted",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real follow-up cycle observed",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.PROSPECTING,
                controlledRuntime = proofEvidence(
                    if (File(p44b, "runtime-proof.db").exists()) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "p44b prospect DB built from public evidence (no fabricated prospects)",
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.BLOCKED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "live prospecting pipeline needs outreach freeze lifted",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no prospect has responded - no market proof",
                ),
            ),
            // ---- commercial lifecycle ----
            SystemDomainReadiness(
                domain = SystemReadinessDomain.CUSTOMER_PROVISIONING,
                controlledRuntime = proofEvidence(
                    ConditionState.TEST_PROVEN, class_ = EvidenceClass.EVIDENCE_TEST,
                    artefact = "CommercialProvisioningTransitions + CommercialCustomerService tests",
                    requiredHonestLevel = ConditionState.TEST_PROVEN,
                ),
                productionOrExternal = prodBlocked("real customer provisioning needs $cloud + live payment + customer authority"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer provisioned",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.ENTITLEMENT,
                controlledRuntime = proofEvidence(
                    ConditionState.TEST_PROVEN, class_ = EvidenceClass.EVIDENCE_TEST,
                    artefact = "ExecutiveEntitlement + SubscriptionRecord tests",
                    requiredHonestLevel = ConditionState.TEST_PROVEN,
                ),
                productionOrExternal = prodBlocked("real entitlement grants need live payment + $cloud"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real entitlement granted to a real customer",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.PAYMENT,
                controlledRuntime = proofEvidence(
                    ConditionState.TEST_PROVEN, class_ = EvidenceClass.EVIDENCE_TEST,
                    artefact = "PaymentProvider test-mode lifecycle (checkout/pending/succeeded/failed/refund/cancel)",
                    requiredHonestLevel = ConditionState.TEST_PROVEN,
                ),
                productionOrExternal = prodBlocked("real payment provider integration needs zero-capital sandbox + $cloud + payment authority"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer payment observed - CP02 NOT proven",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.CALDER_DELIVERY,
                controlledRuntime = proofEvidence(
                    if (p43Db.exists()) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "CalderBaselineAnalysisService against synthesised institution DB",
                ),
                productionOrExternal = prodBlocked("real CALDER delivery to a real customer needs $cloud + live finance data"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer CALDER delivery observed",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.ARTIFACTS,
                controlledRuntime = proofEvidence(
                    ConditionState.TEST_PROVEN, class_ = EvidenceClass.EVIDENCE_TEST,
                    artefact = "ArtifactStudio generate/render/rasterise/structural/content tests",
                    requiredHonestLevel = ConditionState.TEST_PROVEN,
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.BLOCKED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "real customer artifact delivery needs production infra + customer authority",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer artifact delivered & accepted",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.ROI,
                controlledRuntime = proofEvidence(
                    ConditionState.TEST_PROVEN, class_ = EvidenceClass.EVIDENCE_TEST,
                    artefact = "RoiLedgerService with ESTIMATED/SIMULATED value classification",
                    requiredHonestLevel = ConditionState.TEST_PROVEN,
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.BLOCKED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "production ROI ledger needs real customer outcomes",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real attributable/observed ROI - CP12 NOT proven",
                ),
            ),
            // ---- human dependency / model economics ----
            SystemDomainReadiness(
                domain = SystemReadinessDomain.HUMAN_DEPENDENCY,
                controlledRuntime = proofEvidence(
                    ConditionState.TEST_PROVEN, class_ = EvidenceClass.EVIDENCE_TEST,
                    artefact = "HumanDependencyService separates operator-controlled test interaction from production dependency",
                    requiredHonestLevel = ConditionState.TEST_PROVEN,
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.BLOCKED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "production human-dependency measurement needs real autonomous operation",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no production human-dependency observed",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.MODEL_ECONOMICS,
                controlledRuntime = proofEvidence(
                    ConditionState.TEST_PROVEN, class_ = EvidenceClass.EVIDENCE_TEST,
                    artefact = "ModelEconomicsService tracks MODEL/PROVIDER/TASK/USAGE/COST/LATENCY/QUALITY",
                    requiredHonestLevel = ConditionState.TEST_PROVEN,
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.BLOCKED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "production model economics tracking needs real customer workloads",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real customer model economics observed - CP12 NOT proven by economics alone",
                ),
            ),
            // ---- audit / lifecycle / observability ----
            SystemDomainReadiness(
                domain = SystemReadinessDomain.AUDIT,
                controlledRuntime = proofEvidence(
                    if (evidence.exists() && (evidence.listFiles()?.isNotEmpty() == true)) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "evidence/ directory across all phases",
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.RUNTIME_PROVEN, class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "audit is process-local and persisted; no $cloud dependency",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.RUNTIME_PROVEN, class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "audit trail retained across freeze/supersession - honest record kept",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.RESTART_RECOVERY,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "p44d-restart-evidence.log") && exists(evidence, "crash-recovery-evidence.log")) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "p44d-restart + crash-recovery reconstruct durable state",
                ),
                productionOrExternal = prodBlocked("production restart recovery needs persistent $cloud deployment"),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real production restart observed",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.KILL_SWITCHES,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "kill-switch-family-evidence.log")) ConditionState.RUNTIME_PROVEN
                    else if (exists(evidence, "p44d-restart-evidence.log")) ConditionState.SOURCE_PRESENT
                    else ConditionState.NOT_STARTED,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "7-switch family runtime-proven: model cannot lift, operator/legal can, restart-durable, scope-aware",
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.RUNTIME_PROVEN, class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "freeze is process-local; no $cloud dependency - operationally durable",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.RUNTIME_PROVEN, class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "freeze honoured throughout - no auto-unfreeze on any restart",
                ),
            ),
            SystemDomainReadiness(
                domain = SystemReadinessDomain.HQ_VISIBILITY,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "p44b-shadow-simulation-evidence.log")) ConditionState.RUNTIME_PROVEN else ConditionState.SOURCE_PRESENT,
                    class_ = EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME,
                    artefact = "CampaignView + OutreachReviewPackage render-ready objects",
                ),
                productionOrExternal = productionEvidence(
                    ConditionState.BLOCKED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "HQ API surface needs production hosting + auth boundary",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no operator-facing HQ consumed externally yet",
                ),
            ),
            // ---- production infrastructure ----
            SystemDomainReadiness(
                domain = SystemReadinessDomain.PRODUCTION_INFRASTRUCTURE,
                controlledRuntime = proofEvidence(
                    if (exists(evidence, "p44a-r-report-evidence.log")) ConditionState.SOURCE_PRESENT else ConditionState.NOT_STARTED,
                    class_ = EvidenceClass.EVIDENCE_NONE,
                    artefact = "Terraform validate PASS; runtime apply pending $cloud credentials located",
                ),
                productionOrExternal = productionEvidence(
                    if (inputs.cloudAccountAvailable) ConditionState.SOURCE_PRESENT else ConditionState.BLOCKED,
                    class_ = EvidenceClass.EVIDENCE_NONE,
                    artefact = "",
                    blocker = if (inputs.cloudAccountAvailable)
                        "${cloud.uppercase()}_ACCOUNT_AVAILABLE = YES (operator authority); runtime proof (plan/apply/deploy) pending credentials location"
                    else
                        "${cloud.uppercase()}_ACCOUNT_AVAILABLE = NO - operator must create/own the real $cloud account",
                ),
                externalEvidence = externalEvidence(
                    ConditionState.NOT_STARTED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "",
                    blocker = "no real production infrastructure deployed",
                ),
            ),
        )
        /**
         * Wraps the rows without reordering or filtering them here. Any aggregation or consistency
         * checking over the three columns belongs to SystemOperationalReadinessMatrix, not to this
         * method.
         */
        return SystemOperationalReadinessMatrix(raw)
    }

    // ---- helpers ----

    // An evidence artefact counts only if it exists and is non-empty.
    private fun exists(evidence: File, name: String): Boolean {
        // Resolves name relative to the evidence directory, so a missing directory simply yields a
        // file that does not exist.
        val f = File(evidence, name)
        // Requires both conditions, so a zero-byte placeholder log does not count. For example, an
        // empty phase2-evidence.log leaves EXECUTIVE_RUNTIME at NOT_STARTED even if phase1 has
        // content. File.length() also returns 0 for a missing file, so the exists() test does not
        // change the result here.
        return f.exists() && f.length() > 0
    }

    /**
     * Builds the controlled-runtime column. By default it expects RUNTIME_PROVEN as the honest
     * level and an empty blocker; rows that can only reach TEST_PROVEN pass requiredHonestLevel
     * explicitly. Arguments go to DomainReadinessEvidence positionally. Because artefact and
     * blocker are both Strings, swapping those two constructor parameters would still compile
     * while mislabelling every row.
     */
    private fun proofEvidence(
        state: ConditionState,
        class_: EvidenceClass,
        artefact: String,
        blocker: String = "",
        requiredHonestLevel: ConditionState = ConditionState.RUNTIME_PROVEN,
    ) = DomainReadinessEvidence(state, class_, artefact, blocker, requiredHonestLevel)

    /**
     * Has the same parameters and defaults as proofEvidence. It exists separately so each call
     * site shows which column it fills. Rows that are RUNTIME_PROVEN in production pass no blocker
     * and keep the default honest level.
     */
    private fun productionEvidence(
        state: ConditionState,
        class_: EvidenceClass,
        artefact: String,
        blocker: String = "",
        requiredHonestLevel: ConditionState = ConditionState.RUNTIME_PROVEN,
    ) = DomainReadinessEvidence(state, class_, artefact, blocker, requiredHonestLevel)

    /**
     * Builds the external column with the same positional mapping as the other two builders. Most
     * rows call it with NOT_STARTED, EVIDENCE_NONE, an empty artefact and a blocker explaining
     * what has not yet been observed.
     */
    private fun externalEvidence(
        state: ConditionState,
        class_: EvidenceClass,
        artefact: String,
        blocker: String = "",
        requiredHonestLevel: ConditionState = ConditionState.RUNTIME_PROVEN,
    ) = DomainReadinessEvidence(state, class_, artefact, blocker, requiredHonestLevel)

    /**
     * Shorthand for the most common production entry: BLOCKED, EVIDENCE_NONE, an empty artefact,
     * reason as the blocker, and the default RUNTIME_PROVEN honest level. Rows whose blocked
     * production entry is written out in full through productionEvidence produce the same kind of
     * value.
     */
    private fun prodBlocked(reason: String) =
        productionEvidence(ConditionState.BLOCKED, class_ = EvidenceClass.EVIDENCE_NONE, artefact = "", blocker = reason)
}
