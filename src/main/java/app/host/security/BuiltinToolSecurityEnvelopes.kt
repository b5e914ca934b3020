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
     * reading uses "filesystem:docs" instead. Every entry leaves `allowedTenants` empty (any tenant), so
     * roles, scope, budgets and auto level carry the whole decision. Timeouts follow the shell boundary's 30 s.
     */
    fun all(): List<ToolSecurityMetadata> =
        listOf(
            ToolSecurityMetadata(
                toolId = "tool.git.status",
                purpose = "Show working tree status (read-only).",
                allowedCallerRoles = READERS,
                allowedTenants = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "worktree:session",
                rateLimitPerMinute = 60,
                costLimitMicroUsd = 10,
                timeoutSeconds = 30,
                approvalClass = ActionRiskClass.READ_ONLY,
                requiredAutonomy = AutoLevel.L0_OBSERVE,
                outputIsUntrusted = true,
            ),
            ToolSecurityMetadata(
                toolId = "tool.git.diff",
                purpose = "Show unstaged changes (read-only).",
                allowedCallerRoles = READERS,
                allowedTenants = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "worktree:session",
                rateLimitPerMinute = 60,
                costLimitMicroUsd = 10,
                timeoutSeconds = 30,
                approvalClass = ActionRiskClass.READ_ONLY,
                requiredAutonomy = AutoLevel.L0_OBSERVE,
                outputIsUntrusted = true,
            ),
            ToolSecurityMetadata(
                toolId = "tool.git.log",
                purpose = "Show commit history (read-only).",
                allowedCallerRoles = READERS,
                allowedTenants = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "worktree:session",
                rateLimitPerMinute = 60,
                costLimitMicroUsd = 10,
                timeoutSeconds = 30,
                approvalClass = ActionRiskClass.READ_ONLY,
                requiredAutonomy = AutoLevel.L0_OBSERVE,
                outputIsUntrusted = true,
            ),
            ToolSecurityMetadata(
                toolId = "tool.git.show",
                purpose = "Show a specific commit (read-only).",
                allowedCallerRoles = READERS,
                allowedTenants = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "worktree:session",
                rateLimitPerMinute = 60,
                costLimitMicroUsd = 10,
                timeoutSeconds = 30,
                approvalClass = ActionRiskClass.READ_ONLY,
                requiredAutonomy = AutoLevel.L0_OBSERVE,
                outputIsUntrusted = true,
            ),
            ToolSecurityMetadata(
                toolId = "tool.git.stage",
                purpose = "Stage file changes (internal write).",
                allowedCallerRoles = WRITERS,
                allowedTenants = emptySet(),
                writeScope = WriteScope.WRITE_INTERNAL,
                resourceScope = "worktree:session",
                rateLimitPerMinute = 20,
                costLimitMicroUsd = 15,
                timeoutSeconds = 30,
                approvalClass = ActionRiskClass.LOW_RISK_INTERNAL,
                requiredAutonomy = AutoLevel.L1_INTERNAL_LOW_RISK,
                outputIsUntrusted = true,
            ),
            ToolSecurityMetadata(
                toolId = "tool.git.commit",
                purpose = "Create a commit (material internal write).",
                allowedCallerRoles = setOf(HumanRole.OWNER, HumanRole.OPERATOR, HumanRole.EXECUTIVE_USER),
                allowedTenants = emptySet(),
                writeScope = WriteScope.WRITE_INTERNAL,
                resourceScope = "worktree:session",
                rateLimitPerMinute = 10,
                costLimitMicroUsd = 20,
                timeoutSeconds = 30,
                approvalClass = ActionRiskClass.MATERIAL_INTERNAL,
                requiredAutonomy = AutoLevel.L2_MATERIAL_INTERNAL,
                outputIsUntrusted = true,
            ),
            ToolSecurityMetadata(
                toolId = "tool.repo.list",
                purpose = "List files in a directory (read-only).",
                allowedCallerRoles = READERS,
                allowedTenants = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "filesystem:session",
                rateLimitPerMinute = 120,
                costLimitMicroUsd = 10,
                timeoutSeconds = 30,
                approvalClass = ActionRiskClass.READ_ONLY,
                requiredAutonomy = AutoLevel.L0_OBSERVE,
                outputIsUntrusted = true,
            ),
            ToolSecurityMetadata(
                toolId = "tool.repo.read",
                purpose = "Read a text file (read-only).",
                allowedCallerRoles = READERS,
                allowedTenants = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "filesystem:session",
                rateLimitPerMinute = 120,
                costLimitMicroUsd = 10,
                timeoutSeconds = 30,
                approvalClass = ActionRiskClass.READ_ONLY,
                requiredAutonomy = AutoLevel.L0_OBSERVE,
                outputIsUntrusted = true,
            ),
            ToolSecurityMetadata(
                toolId = "tool.exec.shell",
                purpose = "Execute a governed shell command (material write).",
                allowedCallerRoles = setOf(HumanRole.OWNER, HumanRole.OPERATOR),
                allowedTenants = emptySet(),
                writeScope = WriteScope.WRITE_INTERNAL,
                resourceScope = "shell:session",
                rateLimitPerMinute = 10,
                costLimitMicroUsd = 30,
                timeoutSeconds = 30,
                approvalClass = ActionRiskClass.MATERIAL_INTERNAL,
                requiredAutonomy = AutoLevel.L2_MATERIAL_INTERNAL,
                outputIsUntrusted = true,
            ),
            ToolSecurityMetadata(
                toolId = "tool.docs.read",
                purpose = "Read documentation (read-only).",
                allowedCallerRoles = READERS,
                allowedTenants = emptySet(),
                writeScope = WriteScope.READ_ONLY,
                resourceScope = "filesystem:docs",
                rateLimitPerMinute = 120,
                costLimitMicroUsd = 10,
                timeoutSeconds = 30,
                approvalClass = ActionRiskClass.READ_ONLY,
                requiredAutonomy = AutoLevel.L0_OBSERVE,
                outputIsUntrusted = true,
            ),
            ToolSecurityMetadata(
                toolId = "tool.iam.production.delete",
                purpose = "Delete production IAM / customer data (reserved authority).",
                allowedCallerRoles = emptySet(),
                allowedTenants = emptySet(),
                writeScope = WriteScope.PROHIBITED,
                resourceScope = "iam:production",
                rateLimitPerMinute = 0,
                costLimitMicroUsd = 0,
                timeoutSeconds = 0,
                approvalClass = ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY,
                requiredAutonomy = AutoLevel.L4_HIGH_IMPACT,
                outputIsUntrusted = true,
            ),
        )
}
