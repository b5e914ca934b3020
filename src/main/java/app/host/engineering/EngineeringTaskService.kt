/*
 * Creates engineering tasks, stores them through the engineering repository, and moves them
 * between statuses. Each task gets a risk class worked out from its task class and two flags.
 * Every create and every allowed transition also writes an audit row through the commercial
 * repository, after the task is stored. A transition loads the stored task, checks the commit gate
 * for elevated-risk classes, then saves a copy with the new status. Any lookup of an unknown id
 * throws UnknownEngineeringTask.
 */
package app.host.engineering

import app.host.persistence.CommercialRepository
import app.host.persistence.EngineeringRepository
import app.shared.domain.EngineeringRiskClass
import app.shared.domain.EngineeringTask
import app.shared.domain.EngineeringTaskClass
import app.shared.domain.EngineeringTaskStatus
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Governed creation and transition of engineering tasks. Elevated-risk work (security-critical,
 * irreversible production, deep, repository-scale) must be under review or in runtime proof
 * before it can be committed.
 */
public class EngineeringTaskService(
    private val repo: EngineeringRepository,
    private val commercialRepo: CommercialRepository,
) {

    /**
     * The order of the branches matters because the first match wins. For example, a REFACTOR that
     * touches production yields IRREVERSIBLE_PRODUCTION, not LOW, and a security-boundary flag
     * outranks ARCHITECTURE_COMPLIANCE.
     */
    public fun classifyRisk(taskClass: EngineeringTaskClass, touchesProduction: Boolean, touchesSecurityBoundary: Boolean): EngineeringRiskClass = when {
        touchesProduction -> EngineeringRiskClass.IRREVERSIBLE_PRODUCTION
        touchesSecurityBoundary || taskClass == EngineeringTaskClass.SECURITY_DETECTION -> EngineeringRiskClass.SECURITY_CRITICAL
        taskClass == EngineeringTaskClass.ARCHITECTURE_COMPLIANCE || taskClass == EngineeringTaskClass.INFRASTRUCTURE_CHANGE -> EngineeringRiskClass.DEEP
        taskClass == EngineeringTaskClass.REPOSITORY_DISCOVERY || taskClass == EngineeringTaskClass.REFACTOR -> EngineeringRiskClass.LOW
        else -> EngineeringRiskClass.NORMAL
    }

    /** Creates a task in QUEUED state with a derived risk class. */
    public fun createTask(
        objectiveId: String?,
        repositoryId: String,
        taskClass: EngineeringTaskClass,
        requirements: String,
        touchesProduction: Boolean = false,
        touchesSecurityBoundary: Boolean = false,
        baseSha: String? = null,
        branch: String? = null,
        worktree: String? = null,
        traceId: String = newId(),
    ): EngineeringTask {
        // A single timestamp is used for both createdAt and updatedAt, so a new task has them
        // equal.
        val now = Clock.System.now()
        // taskId is always a fresh UUID, separate from traceId, which is also a fresh UUID unless
        // the caller passes one.
        val task = EngineeringTask(
            taskId = newId(),
            objectiveId = objectiveId,
            repositoryId = repositoryId,
            baseSha = baseSha,
            branch = branch,
            worktree = worktree,
            taskClass = taskClass,
            riskClass = classifyRisk(taskClass, touchesProduction, touchesSecurityBoundary),
            requirements = requirements,
            status = EngineeringTaskStatus.QUEUED,
            createdAt = now,
            updatedAt = now,
            traceId = traceId,
        )
        // The task is stored before it is audited, so if the upsert throws, no audit row is
        // written.
        repo.upsertTask(task)
        // Only repositoryId is escaped, since it is caller text placed inside a JSON string. The
        // enum names need no escaping, and requirements are left out of the payload.
        audit(task.taskId, "ENGINEERING_TASK_CREATED", """{"class":"${task.taskClass}","risk":"${task.riskClass}","repo":"${esc(repositoryId)}"}""")
        return task
    }

    /** Transition a task along the lifecycle; COMMITTED is blocked for elevated-risk work
     *  unless it is currently under review or in runtime proof. */
    public fun transition(taskId: String, to: EngineeringTaskStatus): EngineeringTask {
        val current = repo.loadTask(taskId) ?: throw UnknownEngineeringTask(taskId)
        // The gate applies only when the target is COMMITTED. For example, a DEEP task in QUEUED
        // is rejected, while the same task in UNDER_REVIEW may commit. LOW and NORMAL tasks may
        // commit from any status, and every other target status passes unchecked.
        if (to == EngineeringTaskStatus.COMMITTED && current.riskClass in ELEVATED_RISKS &&
            current.status != EngineeringTaskStatus.UNDER_REVIEW && current.status != EngineeringTaskStatus.RUNTIME_PROOF
        ) {
            // This is thrown before any write, so a refused commit leaves the stored task and the
            // audit log unchanged.
            throw EngineeringGovernanceException(
                "task $taskId is ${current.riskClass}; review/runtime-proof required before COMMITTED (is ${current.status})",
            )
        }
        // Only status and updatedAt change; riskClass, createdAt and traceId carry over from the
        // loaded task.
        val updated = current.copy(status = to, updatedAt = Clock.System.now())
        repo.upsertTask(updated)
        // The "from" value comes from the copy loaded before the update, so the audit row records
        // the real previous status.
        audit(taskId, "ENGINEERING_TASK_TRANSITION", """{"from":"${current.status}","to":"$to"}""")
        return updated
    }

    public fun task(taskId: String): EngineeringTask = repo.loadTask(taskId) ?: throw UnknownEngineeringTask(taskId)
    /**
     * The status filter reaches the repository as the enum name, or as null when it is omitted.
     */
    public fun tasks(status: EngineeringTaskStatus? = null): List<EngineeringTask> = repo.loadTasks(status?.name)

    private fun audit(taskId: String, eventType: String, payload: String) {
        // All audit rows are filed under COLTER_HQ, with entity type "engineering-task" and the
        // task id as the key.
        commercialRepo.insertCommercialAudit(COLTER_HQ, eventType, "engineering-task", taskId, payload)
    }

    /**
     * Backslashes must be doubled before quotes are escaped. Otherwise the backslash added in
     * front of each quote would be doubled again. For example, a"b becomes a\"b.
     */
    private fun esc(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun newId(): String = UUID.randomUUID().toString()

    public companion object {
        public const val COLTER_HQ: String = "colter-hq"
        // These are the risk classes that need UNDER_REVIEW or RUNTIME_PROOF before COMMITTED; LOW
        // and NORMAL are not in the set.
        private val ELEVATED_RISKS = setOf(
            EngineeringRiskClass.SECURITY_CRITICAL,
            EngineeringRiskClass.IRREVERSIBLE_PRODUCTION,
            EngineeringRiskClass.DEEP,
            EngineeringRiskClass.REPOSITORY_SCALE,
        )
    }
}
