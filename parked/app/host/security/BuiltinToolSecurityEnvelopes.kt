package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole

/**
 * Security envelopes for built-in governed tools: allowed roles, write scope,
 * budgets, action risk class and authority level for each tool.
 */
object BuiltinToolSecurityEnvelopes {
    /**
     * Read-only git, repo and docs tools admit all five roles, including the viewer and auditor
     * roles.
     */
    private val READERS =
        setOf(
            HumanRole.OWNER,
            HumanRole.OPERATOR,
            HumanRole.EXECUTIVE_USER,
            HumanRole.ADVISOR_VIEWER,
            HumanRole.AUDITOR,
        )
    /**
     * Roles allowed to stage and commit. `tool.git.commit` spells out the same three roles inline.
     */
    private val WRITERS = setOf(HumanRole.OWNER, HumanRole.OPERATOR, HumanRole.EXECUTIVE_USER)

    /**
     * Each tool pairs a risk class with an auto level in step: READ_ONLY with L0,
     * LOW_RISK_INTERNAL with L1, MATERIAL_INTERNAL with L2, and the reserved-authority delete with
     * L4. Budgets shrink as risk grows. Calls run from 120 for listing and reading files and docs,
     * to 60 for git reads, 20 for stage, and 10 for commit and shell. Cost units rise from 10 for
     * reads, to 15 for stage, 20 for commit and 30 for shell. `tool.exec.shell` drops
     * EXECUTIVE_USER and keeps only OWNER and OPERATOR. The production delete entry has no allowed
     * roles, PROHIBITED write scope and all three budgets at zero, so no role and no budget can
     * ever admit it. Resource scopes are session-bound for worktree, filesystem and shell. Docs
     * reading uses "filesystem:docs" instead. Every entry leaves `requiredCapabilities` empty, so
     * roles, scope, budgets and auto level carry the whole decision.
     */
    fun all(): List<ToolSecurityMetadata> =
        listOf(
            ToolSecurityMetadata(
                toolName = "tool.git.status",
                displayName = "Show working tree status (read-only).",
                allowedRoles = READERS,
                requiredCapabilities = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "worktree:session",
                budgetCalls = 60,
                budgetCostUnits = 10,
                budgetTokens = 100,
                actionRiskClass = ActionRiskClass.READ_ONLY,
                requiredAutoLevel = AutoLevel.L0_OBSERVE,
                isReadOnly = true,
            ),
            ToolSecurityMetadata(
                toolName = "tool.git.diff",
                displayName = "Show unstaged changes (read-only).",
                allowedRoles = READERS,
                requiredCapabilities = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "worktree:session",
                budgetCalls = 60,
                budgetCostUnits = 10,
                budgetTokens = 100,
                actionRiskClass = ActionRiskClass.READ_ONLY,
                requiredAutoLevel = AutoLevel.L0_OBSERVE,
                isReadOnly = true,
            ),
            ToolSecurityMetadata(
                toolName = "tool.git.log",
                displayName = "Show commit history (read-only).",
                allowedRoles = READERS,
                requiredCapabilities = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "worktree:session",
                budgetCalls = 60,
                budgetCostUnits = 10,
                budgetTokens = 100,
                actionRiskClass = ActionRiskClass.READ_ONLY,
                requiredAutoLevel = AutoLevel.L0_OBSERVE,
                isReadOnly = true,
            ),
            ToolSecurityMetadata(
                toolName = "tool.git.show",
                displayName = "Show a specific commit (read-only).",
                allowedRoles = READERS,
                requiredCapabilities = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "worktree:session",
                budgetCalls = 60,
                budgetCostUnits = 10,
                budgetTokens = 100,
                actionRiskClass = ActionRiskClass.READ_ONLY,
                requiredAutoLevel = AutoLevel.L0_OBSERVE,
                isReadOnly = true,
            ),
            ToolSecurityMetadata(
                toolName = "tool.git.stage",
                displayName = "Stage file changes (internal write).",
                allowedRoles = WRITERS,
                requiredCapabilities = emptySet(),
                writeScope = WriteScope.WRITE_INTERNAL,
                resourceScope = "worktree:session",
                budgetCalls = 20,
                budgetCostUnits = 15,
                budgetTokens = 500,
                actionRiskClass = ActionRiskClass.LOW_RISK_INTERNAL,
                requiredAutoLevel = AutoLevel.L1_INTERNAL_LOW_RISK,
                isReadOnly = false,
            ),
            ToolSecurityMetadata(
                toolName = "tool.git.commit",
                displayName = "Create a commit (material internal write).",
                allowedRoles = setOf(HumanRole.OWNER, HumanRole.OPERATOR, HumanRole.EXECUTIVE_USER),
                requiredCapabilities = emptySet(),
                writeScope = WriteScope.WRITE_INTERNAL,
                resourceScope = "worktree:session",
                budgetCalls = 10,
                budgetCostUnits = 20,
                budgetTokens = 1000,
                actionRiskClass = ActionRiskClass.MATERIAL_INTERNAL,
                requiredAutoLevel = AutoLevel.L2_MATERIAL_INTERNAL,
                isReadOnly = false,
            ),
            ToolSecurityMetadata(
                toolName = "tool.repo.list",
                displayName = "List files in a directory (read-only).",
                allowedRoles = READERS,
                requiredCapabilities = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "filesystem:session",
                budgetCalls = 120,
                budgetCostUnits = 10,
                budgetTokens = 100,
                actionRiskClass = ActionRiskClass.READ_ONLY,
                requiredAutoLevel = AutoLevel.L0_OBSERVE,
                isReadOnly = true,
            ),
            ToolSecurityMetadata(
                toolName = "tool.repo.read",
                displayName = "Read a text file (read-only).",
                allowedRoles = READERS,
                requiredCapabilities = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "filesystem:session",
                budgetCalls = 120,
                budgetCostUnits = 10,
                budgetTokens = 100,
                actionRiskClass = ActionRiskClass.READ_ONLY,
                requiredAutoLevel = AutoLevel.L0_OBSERVE,
                isReadOnly = true,
            ),
            ToolSecurityMetadata(
                toolName = "tool.exec.shell",
                displayName = "Execute a governed shell command (material write).",
                allowedRoles = setOf(HumanRole.OWNER, HumanRole.OPERATOR),
                requiredCapabilities = emptySet(),
                writeScope = WriteScope.WRITE_INTERNAL,
                resourceScope = "shell:session",
                budgetCalls = 10,
                budgetCostUnits = 30,
                budgetTokens = 5000,
                actionRiskClass = ActionRiskClass.MATERIAL_INTERNAL,
                requiredAutoLevel = AutoLevel.L2_MATERIAL_INTERNAL,
                isReadOnly = true,
            ),
            ToolSecurityMetadata(
                toolName = "tool.docs.read",
                displayName = "Read documentation (read-only).",
                allowedRoles = READERS,
                requiredCapabilities = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "filesystem:docs",
                budgetCalls = 120,
                budgetCostUnits = 10,
                budgetTokens = 100,
                actionRiskClass = ActionRiskClass.READ_ONLY,
                requiredAutoLevel = AutoLevel.L0_OBSERVE,
                isReadOnly = false,
            ),
            ToolSecurityMetadata(
                toolName = "tool.iam.production.delete",
                displayName = "Delete production IAM / customer data (reserved authority).",
                allowedRoles = emptySet(),
                requiredCapabilities = emptySet(),
                writeScope = WriteScope.PROHIBITED,
                resourceScope = "iam:production",
                budgetCalls = 0,
                budgetCostUnits = 0,
                budgetTokens = 0,
                actionRiskClass = ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY,
                requiredAutoLevel = AutoLevel.L4_HIGH_IMPACT,
                isReadOnly = false,
            ),
        )
}
