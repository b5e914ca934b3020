/*
 * Builds COLTER's manifest, charter and authority policy from its catalogue entry and from the
 * rest of the roster. The other entries supply the state paths COLTER may read, the charter paths
 * it may not, and the domains it disclaims, so roster changes flow into all three. A single
 * approval list feeds both the manifest's approval rules and the policy's approval-required
 * actions. Every timestamp is taken when the object first initialises.
 */
package app.host.executive

import app.shared.domain.ApprovalRules
import app.shared.domain.AuthorityAction
import app.shared.domain.AuthorityInheritanceRules
import app.shared.domain.AuthorityPolicy
import app.shared.domain.CanonicalExecutiveCatalogue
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
import kotlinx.datetime.Clock

/**
 * COLTER, the coordinating executive that routes objectives (see ColterOperatingService).
 * Identity comes from the canonical catalogue; the approval list is the governed baseline the
 * other canonical executives share plus the company-level actions they name as COLTER-held.
 */
object ColterManifest {
    /**
     * `first` throws if the roster has no "colter" entry, which makes the object's initialisation
     * fail.
     */
    private val entry = CanonicalExecutiveCatalogue.roster.first { it.id == "colter" }
    /**
     * Every other roster entry is kept, in roster order.
     */
    private val others = CanonicalExecutiveCatalogue.roster.filter { it.id != entry.id }

    /**
     * This list is read twice, by the manifest's `approvalRules` and by the policy's
     * `approvalRequiredActions`, so editing it changes both.
     */
    private val APPROVAL_REQ = listOf(
        "change-strategic-direction",
        "change-company-level-metrics",
        "create-material-partnership",
        "modify-code",
        "create-branch",
        "create-worktree",
        "install-permanent-skill",
        "create-paid-resources",
        "deploy-production",
        "merge-protected-change",
        "delete-data",
    )

    val manifest: ExecutiveManifest = ExecutiveManifest(
        executiveId = entry.id,
        name = entry.name,
        title = entry.title,
        department = entry.department,
        classification = ExecutiveClassification.PERMANENT_INTERNAL_EXECUTIVE,
        charterPath = "/Executives/Colter/Charter/Colter-Charter.json",
        authorityPolicyPath = "/Executives/Colter/Charter/Colter-Authority-Policy.json",
        skillBindings = listOf("company-strategy", "executive-coordination", "objective-routing", "explain-why")
            .mapIndexed { index, id -> SkillBinding(Id(id), priority = (index + 1) * 10) },
        memoryScope = MemoryScope(
            allowedReadPaths = listOf("/Executives/Colter/*", "/Company/*", "/Architecture/Platform/*") +
                others.map { "/Executives/${it.name.lowercase().replaceFirstChar(Char::uppercase)}/State/*" },
            allowedWritePaths = listOf("/Executives/Colter/*", "/Company/Objectives/*", "/Company/Decisions/*", "/Company/Risks/*", "/Company/Operating-Reviews/*"),
            restrictedPrivatePaths = others.map { "/Executives/${it.name.lowercase().replaceFirstChar(Char::uppercase)}/Charter/*" },
        ),
        modelPolicy = ModelPolicy(
            defaultModelId = "cheapest-capable-default",
            requiredCapabilities = listOf("advanced-reasoning"),
            escalationModelIds = listOf("advanced-reasoning"),
        ),
        toolPermissions = ToolPermissions(
            allowedTools = listOf("executive-state-reader", "objective-router", "evidence-publisher", "recommendation-publisher"),
            deniedTools = listOf("production-deploy", "code-modify", "execute-payment", "move-money"),
        ),
        approvalRules = ApprovalRules(actionsRequiringApproval = APPROVAL_REQ),
        budget = ExecutiveBudget(
            daily = TokenBudget(40_000, 12_000, 52_000),
            weekly = TokenBudget(400_000, 120_000, 520_000),
            monthly = TokenBudget(2_000_000, 600_000, 2_600_000),
            annual = TokenBudget(15_000_000, 3_000_000, 18_000_000),
            perTask = TokenBudget(40_000, 12_000, 52_000),
            maxWallClockMs = 5_400_000L,
        ),
        obsidianRoot = "/Executives/Colter",
        version = 1,
        createdAt = Clock.System.now(),
        updatedAt = Clock.System.now(),
    )

    /**
     * Each other executive produces one non-responsibility line with its department capitalised;
     * for example, department "finance" and name "X" give "Finance owned by X". `createdAt` is its
     * own `now()` call, separate from the manifest's.
     */
    val charter: ExecutiveCharter = ExecutiveCharter(
        executiveId = entry.id,
        purpose = "Permanent executive coordination of the Colter company: classify every inbound objective, " +
            "select the executives whose domains it touches, designate a lead and decompose the work into governed assignments.",
        mission = "Route objectives deterministically and fail closed on missing inputs, keep company strategy and " +
            "executive coordination coherent, and surface conflicts and founder decisions instead of resolving them silently.",
        scope = "Company strategy and executive coordination.",
        nonResponsibilities = others.map { "${it.department.replaceFirstChar(Char::uppercase)} owned by ${it.name}" },
        accountableTo = "operator",
        version = 1,
        createdAt = Clock.System.now(),
    )

    /**
     * Every autonomous and approval-required action is scoped to "*". The worker limits are
     * positional: 4, a budget whose total 40,000 is 30,000 + 10,000, and 900,000 ms, which is 15
     * minutes.
     */
    val authorityPolicy: AuthorityPolicy = AuthorityPolicy(
        executiveId = entry.id,
        autonomousActions = listOf("route-objective", "assign-executives", "create-plan", "inspect-company-state", "explain-why")
            .map { AuthorityAction(it, "*") },
        approvalRequiredActions = APPROVAL_REQ.map { AuthorityAction(it, "*") },
        prohibitedActions = listOf(
            ProhibitedAction("override-executive-authority", "COLTER coordinates executives; it does not take over their domains"),
            ProhibitedAction("modify-own-authority", "Authority is founder-issued and not self-modifiable"),
            ProhibitedAction("grant-self-authority", "Authority is not self-grantable"),
            ProhibitedAction("conceal-failure", "Failures must be reported truthfully"),
        ),
        emergencyStopBehaviour = EmergencyStopBehaviour.HALT_AFTER_CURRENT_STEP,
        authorityInheritanceRules = AuthorityInheritanceRules(listOf("worker"), 1, false, false, false),
        workerAuthorityRestrictions = WorkerAuthorityRestrictions(4, TokenBudget(30_000, 10_000, 40_000), 900_000L),
        version = 1,
    )
}
