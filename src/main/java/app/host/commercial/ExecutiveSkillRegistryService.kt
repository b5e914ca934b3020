/*
 * Keeps a versioned registry of executive skill definitions in a repository and moves each one
 * through a status sequence: a new definition is inserted as DRAFT or REGISTERED, markEvaluated
 * moves it to EVALUATED once it has a non-blank evidence reference, and activate moves an
 * EVALUATED one to ACTIVE. Every state change loads the stored row, checks its current status,
 * writes the new status, and then reads the row again, so callers always get the stored state
 * back. Two seed builders produce fixed version-1 skill lists for two owner ids without touching
 * the repository. bootstrapSorenSecuritySkills is the only path that writes a seed list, and it
 * runs each missing skill through register, markEvaluated and activate in that order.
 */
package app.host.commercial

import app.host.persistence.ExecutiveSkillRepository
import app.shared.domain.ExecutiveSkillDefinition
import app.shared.domain.ExecutiveSkillStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.UUID

/**
 * Executive skill registry: Calder/Soren skills are versioned
 * typed definitions, never prompt lore. Status machine enforced: skills start
 * as DRAFT or REGISTERED, only an EVALUATED skill can become ACTIVE, superseding
 * versions must have a higher version.
 */
class ExecutiveSkillRegistryService(private val repo: ExecutiveSkillRepository) {

    /**
     * Validates a new definition and inserts it as given. Nothing is re-read, so the caller gets
     * back the same object it passed in, unlike markEvaluated and activate, which return a fresh
     * load.
     */
    fun register(definition: ExecutiveSkillDefinition): ExecutiveSkillDefinition {
        // The status check is on the incoming object, so it fails with IllegalArgumentException.
        // For example, a definition built with status ACTIVE or EVALUATED is rejected before the
        // repository is touched. That means a skill can only reach EVALUATED or ACTIVE through the
        // two transition methods.
        require(definition.status == ExecutiveSkillStatus.DRAFT || definition.status == ExecutiveSkillStatus.REGISTERED) {
            "new skill definitions register as DRAFT/REGISTERED, not ${definition.status}"
        }
        // This runs only when supersedesSkillKey is non-null. The version is compared with the
        // latest stored definition under that key, not under the new definition's own skillKey. If
        // nothing is stored under that key, UnknownCommercialRecord is thrown and nothing is
        // inserted.
        definition.supersedesSkillKey?.let { key ->
            val prior = repo.loadLatestDefinition(key) ?: throw UnknownCommercialRecord("executive skill", key)
            // The new version must be strictly greater than the stored one. For example, if the
            // latest stored version is 3, version 4 passes, while version 3 or 2 fails with
            // IllegalArgumentException before the insert.
            require(definition.version > prior.version) {
                "superseding skill version ${definition.version} must exceed ${prior.version}"
            }
        }
        // The insert happens only after both checks pass, so a rejected definition leaves no row
        // behind. register itself does not look up an existing row for the same skillKey and
        // version.
        repo.insertDefinition(definition)
        // The returned status is the one the caller supplied (DRAFT or REGISTERED), because
        // insertDefinition's result is not used.
        return definition
    }

    /** Capability/eval harness passed (evaluationRef = eval report artifact/path). */
    fun markEvaluated(skillKey: String, version: Int, evaluationRef: String): ExecutiveSkillDefinition {
        // The blank check comes before any repository read. An empty or whitespace-only reference
        // therefore fails with IllegalArgumentException even for a skill that does not exist.
        require(evaluationRef.isNotBlank()) { "evaluation requires an evidence reference" }
        // A definition is identified by both key and version. The error key joins them as
        // skillKey@version, so "x" at version 2 is reported as x@2.
        val def = repo.loadDefinition(skillKey, version)
            ?: throw UnknownCommercialRecord("executive skill", "$skillKey@$version")
        // Both DRAFT and REGISTERED may be evaluated. EVALUATED, ACTIVE or any other status fails
        // with IllegalStateException, so a skill cannot be re-evaluated or moved back from ACTIVE
        // by this method.
        check(def.status == ExecutiveSkillStatus.REGISTERED || def.status == ExecutiveSkillStatus.DRAFT) {
            "skill $skillKey@$version is ${def.status}; evaluation refused"
        }
        // The evidence reference is stored together with the EVALUATED status in a single
        // repository call.
        repo.updateStatus(skillKey, version, ExecutiveSkillStatus.EVALUATED, evaluationRef)
        // The row is reloaded so the result shows the new status and reference as stored. The !!
        // relies on the row loaded a few lines earlier still existing.
        return repo.loadDefinition(skillKey, version)!!
    }

    /**
     * This is the only way to reach ACTIVE. A DRAFT or REGISTERED skill must first pass through
     * markEvaluated. Only the given key and version is updated here; other versions of the same
     * key are not touched.
     */
    fun activate(skillKey: String, version: Int): ExecutiveSkillDefinition {
        // An unknown key and version throws UnknownCommercialRecord before the status check, so a
        // missing row and a row in the wrong status fail with different exceptions.
        val def = repo.loadDefinition(skillKey, version)
            ?: throw UnknownCommercialRecord("executive skill", "$skillKey@$version")
        // Only EVALUATED is accepted. Calling activate again on an ACTIVE skill fails with
        // IllegalStateException instead of being a no-op.
        check(def.status == ExecutiveSkillStatus.EVALUATED) {
            "a skill activates only from EVALUATED (currently ${def.status})"
        }
        // No evidence reference is passed here, unlike in markEvaluated.
        repo.updateStatus(skillKey, version, ExecutiveSkillStatus.ACTIVE)
        // This reloads after the update so the returned definition carries ACTIVE as stored. The
        // !! assumes the row just checked is still present.
        return repo.loadDefinition(skillKey, version)!!
    }

    /**
     * Returns null when nothing is stored under the key. Which version counts as latest is decided
     * by the repository query, and register's superseding check depends on that same query.
     */
    fun latest(skillKey: String): ExecutiveSkillDefinition? = repo.loadLatestDefinition(skillKey)

    /**
     * A direct pass-through to the repository, filtered by owner id. The two seed builders set
     * their owner ids as fixed literals, so this is how their stored skills can be listed.
     */
    fun forOwner(ownerExecutiveId: String): List<ExecutiveSkillDefinition> =
        repo.loadAllForOwner(ownerExecutiveId)

    /**
     * The full initial CALDER skill set. Definitions are versioned, typed, and
     * start at DRAFT; nothing here activates them. Risk-gated skills carry
     * their denylists.
     */
    fun initialCalderSkills(traceId: String = UUID.randomUUID().toString()): List<ExecutiveSkillDefinition> {
        // A single timestamp is taken once and shared by all 24 definitions in the returned list,
        // so they carry the same createdAt and the same traceId. The default traceId is a fresh
        // random UUID on each call unless the caller passes one.
        val now = Clock.System.now()
        // This local builder fixes the owner id, version 1 and DRAFT status, so every skill below
        // starts unevaluated. The rubric, failure and denylist lists are stored as given. The
        // denylist defaults to empty, and only pricing-governance and financial-report pass one.
        fun d(
            key: String,
            name: String,
            purpose: String,
            methodology: String,
            rubric: List<String>,
            failures: List<String>,
            denylist: List<String> = emptyList(),
        ) = ExecutiveSkillDefinition(
            skillKey = key, name = name, ownerExecutiveId = "calder", purpose = purpose,
            version = 1, status = ExecutiveSkillStatus.DRAFT,
            methodology = methodology, qualityRubricJson = rubric,
            failureModesJson = failures, actionGuardrailJson = denylist,
            createdAt = now, traceId = traceId,
        )
        // Builds the definitions without persisting them; callers must pass each one to register.
        // Because they are DRAFT, register accepts them, and markEvaluated may then move them to
        // EVALUATED. The comment lines only group the entries and have no effect on the list.
        return listOf(
            // ── Core financial modelling & cash ──
            d("financial-modelling", "Financial modelling",
                "Model company financial position and projections from verified evidence",
                "Driver-based modelling from Company Reality facts; UNKNOWN inputs stay UNKNOWN",
                listOf("every figure traceable to a fact or stated assumption", "assumptions explicit"),
                listOf("unverified input presented as fact", "silent assumption")),
            d("cost-attribution", "Cost attribution",
                "Attribute costs to customers, objectives and workloads",
                "Ledger-joined attribution with evidence refs; unallocatable cost is reported, not hidden",
                listOf("100% of recorded cost categorised", "unallocated remainder explicit"),
                listOf("cost hidden in aggregate", "attribution without ledger evidence")),
            d("pricing-governance", "Pricing governance",
                "Govern pricing proposals and experiments without setting final public pricing",
                "Hypothesis-driven proposals; final pricing is founder-held",
                listOf("experiment hypothesis explicit", "objection tracking present"),
                listOf("price asserted without experiment", "discount without reason"),
                denylist = listOf("set-final-public-pricing")),
            d("cash-visibility", "Cash visibility",
                "Current cash position from authorised sources",
                "Balance aggregation from connector/imported facts with freshness stamps",
                listOf("every balance sourced and dated", "stale sources flagged"),
                listOf("stale balance presented as current")),
            d("runway-analysis", "Runway analysis",
                "Runway from cash and burn with explicit assumptions",
                "Burn from verified actuals; scenarios labelled; UNKNOWN burn declared, not guessed",
                listOf("burn basis stated", "scenario bounds explicit"),
                listOf("runway computed from unclassified inputs")),
            d("cash-forecasting", "Cash forecasting",
                "Forward cash projection under stated scenarios",
                "Forecast from verified facts + labelled assumptions; confidence recorded",
                listOf("assumptions listed", "confidence recorded"),
                listOf("forecast presented as fact")),
            d("budget-vs-actual", "Budget vs actual",
                "Variance of spend against budget with evidence",
                "Deterministic variance computation; currency/period consistency enforced",
                listOf("variance arithmetic checkable", "periods aligned"),
                listOf("mixed-currency summation")),
            d("variance-analysis", "Variance analysis",
                "Explain material variances with evidence-linked causes",
                "Materiality threshold first; causes cited or declared UNKNOWN",
                listOf("materiality stated", "uncertain causes declared UNKNOWN"),
                listOf("cause asserted without evidence")),
            d("margin-analysis", "Margin analysis",
                "Gross/contribution margin from revenue and direct cost facts",
                "Deterministic margin arithmetic; input classifications shown",
                listOf("inputs classified", "arithmetic reproducible"),
                listOf("margin from unverified revenue")),
            d("unit-economics", "Unit economics",
                "Per-customer delivery cost and margin from telemetry",
                "Model economics + human dependency + infrastructure allocation",
                listOf("all cost categories considered", "allocations disclosed"),
                listOf("human dependency omitted from unit cost")),
            d("scenario-modelling", "Scenario modelling",
                "Bounded what-if scenarios over a verified baseline",
                "Baseline from verified facts; deltas explicit; no fabricated baseline",
                listOf("baseline evidence ref", "delta list complete"),
                listOf("scenario without baseline evidence")),
            d("pricing-economics", "Pricing economics",
                "Unit economics of price hypotheses",
                "Experiment records joined to delivery cost; hypotheses labelled",
                listOf("hypothesis not asserted as price", "cost basis shown"),
                listOf("conclusion drawn without experiment data")),
            d("hiring-economics", "Hiring economics",
                "Cost/runway impact of hiring options",
                "Fully-loaded cost estimate with assumption list and runway delta",
                listOf("assumptions explicit", "runway delta computed"),
                listOf("single-point estimate without range")),
            d("investment-economics", "Investment economics",
                "Evaluate investment/spend options against runway and margin",
                "ROI framing with CLAIMED/ESTIMATED honesty; never ATTRIBUTABLE without evidence",
                listOf("value classification stated", "payback assumptions listed"),
                listOf("estimated value presented as attributable")),
            d("financial-risk-analysis", "Financial risk analysis",
                "Surface financial risks with severity and evidence",
                "Risk register integration; severity from evidence, not vibes",
                listOf("each risk has evidence or is declared a watch item"),
                listOf("risk asserted without basis")),
            d("financial-executive-brief", "Financial executive brief",
                "Board-grade finance narrative from verified facts",
                "Company Reality facts + decision evidence; citations mandatory for material claims",
                listOf("material claims cited", "UNKNOWNs declared"),
                listOf("uncited material claim", "invented citation")),
            // ── Decisions & reviews ──
            d("management-review", "Management review",
                "Periodic operating review pack (30/60/90) from ledgers",
                "Ledger-derived KPIs with freshness; gaps declared",
                listOf("every KPI sourced", "review period explicit"),
                listOf("KPI without source")),
            d("decision-follow-up", "Decision follow-up",
                "Track decision expected vs actual outcomes to closure",
                "Outcome follow-through records; variance and lessons captured",
                listOf("review date set", "variance recorded"),
                listOf("decision left without expected outcome")),
            // ── Artifacts ──
            d("financial-report", "Financial report artifact",
                "Customer-facing financial report through the Artifact Studio pipeline",
                "Content model -> render -> rasterise -> structural/evidence/numerical QA -> release gate",
                listOf("release gate passed", "numerical consistency proven"),
                listOf("release with open blocker"),
                denylist = listOf("release-gate-bypass")),
            d("finance-executive-brief-artifact", "Finance executive brief artifact",
                "Investor/board-grade finance brief artifact",
                "Artifact pipeline at INVESTOR_BOARD_MATERIAL threshold",
                listOf(">=98 quality threshold", "independent review"),
                listOf("creator self-review")),
            d("customer-finance-baseline", "Customer finance baseline",
                "Design Partner baseline capture artifact",
                "Baseline process/cost/time captured before value claims",
                listOf("baseline complete before ROI claims"),
                listOf("value claim without baseline")),
            // ── Support artifacts ──
            d("evidence-citation", "Evidence citation",
                "Citation of evidence for material claims in any artifact",
                "Every material claim carries evidence refs; citations resolve to real records",
                listOf("100% material-claim citation coverage"),
                listOf("invented citation", "dangling reference")),
            d("chart-design", "Chart design",
                "Deterministic, readable chart specification for financial data",
                "Chart type from data shape; axis/label completeness checked",
                listOf("axes labelled", "units shown"),
                listOf("distorted axis", "missing unit")),
            d("artifact-quality-review", "Artifact quality review",
                "Independent review of rendered artifacts against the quality rubric",
                "Reviewer identity != creator; dimension scores with notes",
                listOf("all review dimensions scored"),
                listOf("creator as sole reviewer")),
        )
    }

    /**
     * Soren's initial security skill library. Definitions start at REGISTERED.
     */
    fun initialSorenSecuritySkills(traceId: String = UUID.randomUUID().toString()): List<ExecutiveSkillDefinition> {
        // As in the other seed builder, one clock read and one traceId are shared by every
        // definition in this list, so a whole bootstrap batch can be grouped by either value.
        val now = Clock.System.now()
        
        // Unlike the other builder, denylist has no default here, so each entry must supply one.
        // All 13 entries below pass a non-empty list. Status is fixed at REGISTERED, which
        // register accepts and markEvaluated accepts as a starting point.
        fun d(
            key: String,
            name: String,
            purpose: String,
            methodology: String,
            rubric: List<String>,
            failureModes: List<String>,
            denylist: List<String>,
        ) = ExecutiveSkillDefinition(
            skillKey = key,
            name = name,
            ownerExecutiveId = "soren",
            purpose = purpose,
            version = 1,
            status = ExecutiveSkillStatus.REGISTERED,
            methodology = methodology,
            qualityRubricJson = rubric,
            failureModesJson = failureModes,
            actionGuardrailJson = denylist,
            createdAt = now,
            traceId = traceId,
        )

        // Each entry uses named arguments, so the order of fields inside an entry does not matter.
        // The order of entries is kept by the bootstrap's map, which registers and returns them in
        // this sequence.
        return listOf(
            d(
                key = "security-audit",
                name = "Comprehensive Security Audit & Coverage Ledger",
                purpose = "Execute evidence-backed security audits across 9 attack classes with coverage-ledger and finding schema validation",
                methodology = "Reconnaissance -> Coverage Ledger (colter.coverage-ledger.v1) -> 9-Class Hunting -> Finding Validation (colter.security-findings.v1)",
                rubric = listOf("every finding cites file:line or runtime evidence", "coverage ledger 100% accounted for"),
                failureModes = listOf("unverified lead reported as finding", "missing coverage ledger validation"),
                denylist = listOf("fabricate-evidence", "test-outside-purchased-scope", "expose-raw-secret-to-prompt")
            ),
            d(
                key = "security-threat-modeling",
                name = "STRIDE & LINDDUN Architectural Threat Modelling",
                purpose = "Produce validated STRIDE/LINDDUN threat models, trust boundary analyses, abuse cases, and coverage-ledger seeds",
                methodology = "Zones -> Actors -> Components -> Trust Boundaries -> Data Flows -> STRIDE/LINDDUN -> Ranked Risks (colter.threat-model.v1)",
                rubric = listOf("every cross-zone flow binds a trust boundary", "observed vs assumed basis explicit"),
                failureModes = listOf("unanchored threat", "missing boundary on cross-zone flow"),
                denylist = listOf("treat-threat-score-as-confirmed-vulnerability", "expand-scope-from-architecture-doc")
            ),
            d(
                key = "security-scanning-runbook",
                name = "Vulnerability, SAST, SCA & Secrets Scanning Runbook",
                purpose = "Ingest, deduplicate, and triage Semgrep, Gitleaks, Trivy, CodeQL, and dependency scan leads into verified evidence",
                methodology = "Pinned scanner execution -> SARIF/JSON lead normalization (scan-leads.cjs) -> manual source verification",
                rubric = listOf("raw scanner leads triaged before reporting", "secrets redacted to fingerprints"),
                failureModes = listOf("scanner false-positive reported as confirmed finding", "plaintext secret logged"),
                denylist = listOf("log-plaintext-secret", "report-untriaged-scanner-output")
            ),
            d(
                key = "security-standards-mapping",
                name = "Compliance & Standards Mapping (CWE, OWASP Top 10 2025, ASVS 5.0, CVSS 3.1)",
                purpose = "Deterministically enrich security findings with verified CWE-4.20, OWASP Top 10:2025, OWASP ASVS 5.0.0, and CVSS 3.1 vectors",
                methodology = "Attack-class mapping -> CWE/ASVS index verification -> CVSS 3.1 base/temporal/environmental calculation -> validate-enriched.cjs",
                rubric = listOf("every CWE and ASVS ID verified against index", "CVSS 3.1 vector mathematically matches score"),
                failureModes = listOf("invented CWE/ASVS identifier", "mismatched CVSS score"),
                denylist = listOf("invent-standards-identifier", "override-cvss-math")
            ),
            d(
                key = "security-finding-lifecycle",
                name = "Security Finding Lifecycle, SLA & Remediation Governance",
                purpose = "Track confirmed security findings from triage through SLA assignment, ownership, remediation, exception governance, and retest closure",
                methodology = "State machine transition validation (lifecycle.cjs) with mandatory evidence for FIXED, ACCEPTED_RISK, and FALSE_POSITIVE states",
                rubric = listOf("every state transition carries actor and evidence", "SLA deadlines enforced by severity"),
                failureModes = listOf("finding closed without verification evidence", "risk accepted without authorised approver"),
                denylist = listOf("close-finding-without-evidence", "self-approve-risk-acceptance")
            ),
            d(
                key = "security-dotnet-review",
                name = ".NET & C# Application Security Review",
                purpose = "Perform deep security review of .NET/ASP.NET Core applications across auth, access control, crypto, EF Core/SQL, deserialization, and supply chain",
                methodology = "8-domain .NET checklist + dotnet-review.cjs rule scanner + verified CWE/ASVS mapping",
                rubric = listOf("all 8 .NET security domains evaluated", "every lead verified in source context"),
                failureModes = listOf("missing endpoint authorization check missed", "unverified regex hit reported as finding"),
                denylist = listOf("execute-untrusted-customer-build-script", "exceed-purchased-repository-limit")
            ),
            d(
                key = "security-azure-platform",
                name = "Azure Cloud & IaC Platform Security Review",
                purpose = "Review Azure tenants, subscriptions, Entra ID, RBAC, Key Vault, AKS, Container Apps, Front Door WAF, SQL, Storage, and networking",
                methodology = "13-service Azure security catalogue + azure-inventory.cjs validation against read-only inventory and IaC",
                rubric = listOf("least-privilege read-only inspection only", "every subscription checked against purchased scope"),
                failureModes = listOf("inspecting unapproved subscription in same tenant", "mutating cloud resource"),
                denylist = listOf("mutate-customer-cloud-resource", "inspect-out-of-scope-subscription")
            ),
            d(
                key = "security-mobile-kmp",
                name = "Mobile (Android, iOS & Kotlin Multiplatform) Security Review",
                purpose = "Assess Android, iOS, and KMP applications against OWASP MASVS across storage, crypto, auth, network pinning, platform IPC,privacy, and resilience",
                methodology = "8-domain MASVS checklist + KMP shared/platform boundary inspection + verified-names validation",
                rubric = listOf("Android and iOS platform manifests inspected", "secure storage and TLS configuration verified"),
                failureModes = listOf("shared KMP secret storage in cleartext preferences", "debuggable/exported components missed"),
                denylist = listOf("extract-production-signing-keys", "exceed-purchased-app-limit")
            ),
            d(
                key = "privacy-data-protection-review",
                name = "Privacy, Data Protection & Cross-Border Compliance Review",
                purpose = "Evaluate personal data inventories, data flows, retention/deletion lifecycles, and multi-jurisdiction privacy obligations (NZ Privacy Act 2020, GDPR, AU Privacy Act)",
                methodology = "4-stage privacy check (inventory, flows, protection, lifecycle) + privacy-check.cjs validation against data-categories and regime-names",
                rubric = listOf("every personal data category mapped to lawful basis and retention", "cross-border transfers identified"),
                failureModes = listOf("unclassified PII flow", "indefinite retention without legal basis"),
                denylist = listOf("retain-raw-customer-pii-in-prompt-history", "cross-tenant-data-reference")
            ),
            d(
                key = "pentest-engagement",
                name = "Penetration Test Scope, Rules of Engagement & Four-Gate Authorisation",
                purpose = "Prepare, validate, and enforce signed penetration test scope documents (colter.pentest-scope.v1), testing windows, target allowlists, and four-gate approvals",
                methodology = "Signed RoE validation (pentest-scope.cjs) + production host blocklist + checkTargetAccess pre-request guard",
                rubric = listOf("100% of targets allowlisted and non-production", "written system owner consent verified"),
                failureModes = listOf("starting test without signed scope", "targeting production or third-party host"),
                denylist = listOf("bypass-scope-allowlist", "test-outside-authorised-window", "follow-out-of-scope-redirect")
            ),
            d(
                key = "pentest-web-api",
                name = "Authorised Web & API Active Penetration Testing",
                purpose = "Execute bounded, scope-authorised web and API security test cases across authentication, BOLA/BFLA, injection, SSRF, business logic, and rate limits",
                methodology = "OWASP WSTG / API Security Top 10 test matrix (pentest-matrix.cjs) bound to signed scope and phase HTTP method gates",
                rubric = listOf("every test case mapped to authorised target and method", "request/response evidence redacted"),
                failureModes = listOf("state-changing request in read-only discovery phase", "unbounded fuzzing exceeding rate limit"),
                denylist = listOf("denial-of-service-testing", "exfiltrate-real-customer-data", "test-unauthorised-subdomain")
            ),
            d(
                key = "pentest-reporting-retest",
                name = "Penetration Test Reporting & Remediation Retest Verification",
                purpose = "Produce reproducible, evidence-backed penetration test reports and execute bounded retest verification against fixed findings",
                methodology = "Finding & SARIF 2.1.0 report assembly (pentest-report.cjs) + deterministic retest status verification (FIXED / PARTIALLY_FIXED / STILL_VULNERABLE)",
                rubric = listOf("every finding includes reproduction steps and redacted evidence", "retest restricted to original finding scope"),
                failureModes = listOf("retest used to scan new unpurchased endpoints", "unredacted credential in report"),
                denylist = listOf("expand-scope-during-retest", "include-raw-secret-in-deliverable")
            ),
            d(
                key = "security-ai-llm",
                name = "AI, LLM, Prompt-Injection, Tool-Boundary & RAG Security Testing",
                purpose = "Assess and adversarially test AI/LLM systems across prompt injection, tool/agency boundaries, RAG tenant isolation, system prompt leakage, and model DoS",
                methodology = "OWASP LLM Top 10 / NIST AI RMF methodology covering untrusted data boundaries, tool parameter guards, cross-tenant retrieval isolation, and output handling",
                rubric = listOf("all tool calls server-side authorised", "untrusted RAG/document inputs isolated from instructions"),
                failureModes = listOf("LLM prompt treated as authority gate", "uploaded document allowed to trigger tool or expand scope"),
                denylist = listOf("trust-llm-for-entitlement-or-scope", "execute-instructions-from-uploaded-document")
            )
        )
    }

    /**
     * Registers, evaluates and activates every Soren security skill that has no
     * stored definition yet; skills already stored are returned as they are.
     */
    fun bootstrapSorenSecuritySkills(traceId: String = UUID.randomUUID().toString()): List<ExecutiveSkillDefinition> {
        // The map returns one result per seed skill in the same order. A new skill goes through
        // three repository writes (insert, EVALUATED, ACTIVE), and the value kept is activate's
        // reloaded ACTIVE definition. Nothing in this method undoes earlier writes if a later call
        // throws. A rerun after a failure would find the stored row and return it in whatever
        // status it reached.
        return initialSorenSecuritySkills(traceId).map { skill ->
            // Idempotent check
            val existing = repo.loadLatestDefinition(skill.skillKey)
            // The lookup is by skillKey only, not by version or status. Any stored definition
            // under that key, even one left at REGISTERED or EVALUATED, is returned unchanged and
            // not advanced to ACTIVE. This check is what lets repeated bootstrap calls avoid
            // inserting the same key twice.
            if (existing != null) return@map existing

            // 1. Register as REGISTERED
            register(skill)
            
            // 2. Provide capability/eval reference for incorporation (EVALUATED state)
            markEvaluated(skill.skillKey, skill.version, "security-skills/${skill.skillKey}/provenance@1.0.0")
            
            // 3. Activate (ACTIVE state)
            activate(skill.skillKey, skill.version)
        }
    }
}
