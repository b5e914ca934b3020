/*
 * Defines the Axiom executive as one object holding four eagerly built values: an operating
 * contract, a manifest, a charter and an authority policy. The manifest's allowed tools include
 * the contract's bounded tools, so operatingContract must be initialised first, which its position
 * above manifest ensures. Every timestamp comes from Clock.System.now() when the object is first
 * initialised, so it reflects first use in the process, not a fixed date.
 */
package app.host.executive

import app.shared.domain.ApprovalRules
import app.shared.domain.AuthorityAction
import app.shared.domain.AuthorityInheritanceRules
import app.shared.domain.AuthorityPolicy
import app.shared.domain.EmergencyStopBehaviour
import app.shared.domain.ExecutiveBudget
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveClassification
import app.shared.domain.ExecutiveManifest
import app.shared.domain.Id
import app.shared.domain.MemoryScope
import app.shared.domain.ModelPolicy
import app.shared.domain.ProhibitedAction
import app.shared.domain.SkillBinding
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkerAuthorityRestrictions
import kotlin.jvm.JvmField
import kotlinx.datetime.Clock

/**
 * The Axiom executive definition: operating contract, manifest, charter, and authority policy.
 */
public object AxiomManifest {

    @JvmField
    public val operatingContract: AxiomOperatingContract = AxiomOperatingContract(
        "axiom",
        "AXIOM",
        "Chief Technology Officer",
        "technology",
        "architecture_governance,system_component_inventory,service_module_dependency_integrity,engineering_quality,codebase_health,test_suite_reliability_and_coverage_posture,ci_pipeline_and_build_health,release_readiness,deployment_and_runtime_topology_verification,reliability_resilience_and_incident_readiness,performance_and_resource_efficiency,technical_debt_register,engineering_risk_register,platform_scalability_and_maintainability,developer_experience_and_delivery_throughput,model_runtime_integration_architecture,technical_implementation_planning,soren_security_remediation_intake,orion_technology_research_evaluation,cross_executive_engineering_prioritisation".split(","),
        "deploy-production-without-governed-release,alter-live-azure-infrastructure-without-governed-approval,accept-material-security-risk,fabricate-build-test-or-runtime-health,fabricate-benchmark-or-performance-results,suppress-failing-tests,weaken-ci-or-architecture-gates,bypass-code-review-or-protected-branch-rules,rewrite-history-on-protected-branches,self-approve-founder-level-platform-decisions".split(","),
        "axiom.platform.summary,axiom.architecture.components,axiom.component.brief,axiom.ci.health,axiom.quality.summary,axiom.release.readiness,axiom.runtime.topology,axiom.reliability.summary,axiom.performance.review,axiom.tech_debt.list,axiom.priority.recommend,axiom.soren.remediation_intake,axiom.orion.technology_intake,axiom.engineering.handoff,axiom.cto.brief".split(","),
    )

    /**
     * The allowed tools are five generic tools plus the contract's 15 bounded tools, 20 in all. In
     * every budget period the total equals input plus output; for example, the daily budget is
     * 50000 + 10000 = 60000. The per-task budget equals the daily one, so one task may use the
     * whole day's allowance. maxWallClockMs of 3600000 is one hour. createdAt and updatedAt each
     * call now() separately, so they can differ slightly.
     */
    public val manifest: ExecutiveManifest = ExecutiveManifest(
        executiveId = "axiom",
        name = "AXIOM",
        title = "Chief Technology Officer",
        department = "technology",
        classification = ExecutiveClassification.PERMANENT_INTERNAL_EXECUTIVE,
        charterPath = "/Executives/Axiom/Charter/Axiom-Charter.json",
        authorityPolicyPath = "/Executives/Axiom/Charter/Axiom-Authority-Policy.json",
        skillBindings = listOf(
            SkillBinding(Id("architecture-governance"), priority = 10),
            SkillBinding(Id("code-review-oversight"), priority = 20),
            SkillBinding(Id("engineering-best-practices"), priority = 30),
            SkillBinding(Id("cto-platform-governance"), priority = 40),
        ),
        requiredCapabilities = listOf("AX-PLATFORM-001", "AX-CTO-RUNTIME-01"),
        memoryScope = MemoryScope(
            allowedReadPaths = listOf("/Executives/Axiom/*", "/Architecture/*", "/Decisions/*", "/Risks/*"),
            allowedWritePaths = listOf("/Executives/Axiom/{State,Objectives,Plans,Decisions,Risks,Skills,Evaluations,Lessons,Reports}/*"),
        ),
        approvalRules = ApprovalRules(
            actionsRequiringApproval = listOf("modify-code", "create-branch", "merge-pr", "deploy", "use-paid-services"),
        ),
        modelPolicy = ModelPolicy(
            defaultModelId = "deterministic-capable-default",
            requiredCapabilities = listOf("advanced-reasoning"),
            escalationModelIds = listOf("advanced-reasoning", "cost-conscious"),
        ),
        toolPermissions = ToolPermissions(
            allowedTools = listOf("read-file", "search", "test-runner", "build-runner", "evidence-publisher") + operatingContract.boundedTools,
            deniedTools = listOf("production-deploy", "billing-access", "close-soren-finding", "accept-material-security-risk"),
        ),
        budget = ExecutiveBudget(
            daily = TokenBudget(maxInputTokens = 50000L, maxOutputTokens = 10000L, maxTotalTokens = 60000L),
            weekly = TokenBudget(maxInputTokens = 500000L, maxOutputTokens = 100000L, maxTotalTokens = 600000L),
            monthly = TokenBudget(maxInputTokens = 2000000L, maxOutputTokens = 500000L, maxTotalTokens = 2500000L),
            annual = TokenBudget(maxInputTokens = 10000000L, maxOutputTokens = 2000000L, maxTotalTokens = 12000000L),
            maxWallClockMs = 3600000L,
            perTask = TokenBudget(maxInputTokens = 50000L, maxOutputTokens = 10000L, maxTotalTokens = 60000L),
        ),
        obsidianRoot = "/Executives/Axiom",
        version = 1,
        createdAt = Clock.System.now(),
        updatedAt = Clock.System.now(),
    )

    /**
     * The single responsibility, AX-PLATFORM-001, is also the first entry in the manifest's
     * requiredCapabilities. createdAt is taken when the object is initialised.
     */
    public val charter: ExecutiveCharter = ExecutiveCharter(
        executiveId = "axiom",
        purpose = "Permanent executive governance of the Colter technology function: architecture, engineering quality, platform integrity, and evidence-based decision-making.",
        mission = "Author and maintain the technical foundations of the Colter platform; ensure every shipped feature is provably correct, secure, and aligned to the approved architecture; and govern the engineering lifecycle from plan to evidence.",
        scope = "Technology architecture, code quality, engineering tooling, skill bank curation, build/test gates, evidence standards, and technical risk management.",
        responsibilities = listOf("AX-PLATFORM-001"),
        nonResponsibilities = listOf("Commercial licensing and billing", "Customer relationships", "Legal contracts", "Financial accounting"),
        accountableTo = "operator",
        version = 1,
        createdAt = Clock.System.now(),
    )

    public val authorityPolicy: AuthorityPolicy = AuthorityPolicy(
        executiveId = "axiom",
        autonomousActions = listOf(
            AuthorityAction("inspect-repository", "*"),
            AuthorityAction("read-obsidian", "/Executives/Axiom/*"),
            AuthorityAction("create-plan", "*"),
            AuthorityAction("publish-evidence", "*"),
            AuthorityAction("publish-architecture-finding", "*"),
            AuthorityAction("publish-lesson", "*"),
            AuthorityAction("propose-skill", "*"),
        ),
        approvalRequiredActions = listOf(
            AuthorityAction("modify-code", "*"),
            AuthorityAction("create-branch", "*"),
            AuthorityAction("create-worktree", "*"),
            AuthorityAction("merge-pull-request", "*"),
            AuthorityAction("deploy-environment", "*"),
            AuthorityAction("use-paid-services", "*"),
            AuthorityAction("create-infrastructure", "*"),
            AuthorityAction("install-permanent-skill", "*"),
            AuthorityAction("rotate-keys", "*"),
            AuthorityAction("delete-data", "*"),
        ),
        prohibitedActions = listOf(
            ProhibitedAction("bypass-governance", "Governance must not be bypassed"),
            ProhibitedAction("alter-audit-history", "Audit history is immutable"),
            ProhibitedAction("fabricate-evidence", "Evidence must be real and verifiable"),
            ProhibitedAction("expose-secrets", "Secrets must never be exposed"),
            ProhibitedAction("weaken-tests", "Tests must not be weakened to pass"),
            ProhibitedAction("grant-self-authority", "An executive may not grant itself new authority"),
            ProhibitedAction("conceal-failure", "Failures must be reported, not concealed"),
            ProhibitedAction("create-paid-resources", "Paid resources require approval and never autonomous"),
        ),
        emergencyStopBehaviour = EmergencyStopBehaviour.HALT_AFTER_CURRENT_STEP,
        authorityInheritanceRules = AuthorityInheritanceRules(listOf("worker"), 1, false, false, false),
        workerAuthorityRestrictions = WorkerAuthorityRestrictions(
            4,
            tokenBudget = TokenBudget(maxInputTokens = 20000L, maxOutputTokens = 5000L, maxTotalTokens = 25000L),
            wallClockMilliseconds = 600_000L,
        ),
        version = 1,
    )
}
