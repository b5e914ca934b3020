/*
 * Drives a schedule through a fail-closed lifecycle: it is registered disabled, enabled only with
 * operator approval, and then runs are started and completed against it. Each mutating step writes
 * its new state through the cadence repository and then appends a named event whose JSON payload
 * is built by string interpolation. Every refusal throws CadenceFailClosedException instead of
 * returning a status. All mutating methods are synchronized on the service instance, so their
 * load-check-write sequences don't interleave with each other within one service object.
 */
package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.host.persistence.OperatingCadenceRepository
import app.shared.domain.MissedRunRecovery
import app.shared.domain.ScheduleDefinition
import app.shared.domain.ScheduleRun
import app.shared.domain.ScheduleRunStatus
import app.shared.domain.ScheduleStatus
import kotlinx.datetime.Clock

class OperatingCadenceService(
    private val coordinationService: CompanyCoordinationService,
    private val obsidian: ObsidianGateway,
    private val repo: OperatingCadenceRepository,
    private val executiveRepo: ExecutiveRepository,
) {
    @Synchronized
    fun registerSchedule(schedule: ScheduleDefinition): ScheduleDefinition {
        // Registration refuses enabled=true, so enableSchedule, with its approval check, is the
        // only way for a schedule to become enabled.
        if (schedule.enabled) throw CadenceFailClosedException("schedules must be registered disabled; activation requires enableSchedule with operator approval")
        repo.upsertSchedule(schedule)
        repo.insertEvent("SCHEDULE_REGISTERED", schedule.scheduleId, """{"name":"${schedule.name}","cadence":"${schedule.cadenceType}"}""")
        return schedule
    }

    fun loadSchedule(scheduleId: String): ScheduleDefinition? = repo.loadSchedule(scheduleId)
    fun listSchedules(): List<ScheduleDefinition> = repo.listSchedules()

    @Synchronized
    fun enableSchedule(scheduleId: String, operatorApproval: Boolean): ScheduleDefinition {
        if (!operatorApproval) throw CadenceFailClosedException("schedule activation requires operator approval")
        val schedule = repo.loadSchedule(scheduleId) ?: throw CadenceFailClosedException("schedule $scheduleId not found")
        // Only a DISABLED schedule may be enabled, so a second enable call throws instead of
        // writing and logging again.
        if (schedule.status != ScheduleStatus.DISABLED) throw CadenceFailClosedException("schedule $scheduleId is not DISABLED (status=${schedule.status})")
        // Sets both the flag and the status; executeRun checks only the enabled flag.
        val enabled = schedule.copy(enabled = true, status = ScheduleStatus.ENABLED)
        repo.upsertSchedule(enabled)
        repo.insertEvent("SCHEDULE_ENABLED", scheduleId, """{"operatorApproval":true}""")
        return enabled
    }

    @Synchronized
    fun executeRun(run: ScheduleRun): ScheduleRun {
        val schedule = repo.loadSchedule(run.scheduleId) ?: throw CadenceFailClosedException("schedule ${run.scheduleId} not found")
        if (!schedule.enabled) throw CadenceFailClosedException("schedule ${run.scheduleId} is not enabled")
        val existing = repo.listRunsForSchedule(run.scheduleId)
        // Only a COMPLETED run at the same scheduledAt blocks a new one; a RUNNING run at that
        // time does not, so a slot that was started but never completed can be started again.
        if (existing.any { it.scheduledAt == run.scheduledAt && it.status == ScheduleRunStatus.COMPLETED }) {
            throw CadenceFailClosedException("duplicate run for schedule ${run.scheduleId} at ${run.scheduledAt}")
        }
        // Overwrites any caller-supplied startedAt with the current time and forces RUNNING.
        val actualRun = run.copy(startedAt = Clock.System.now(), status = ScheduleRunStatus.RUNNING)
        repo.insertRun(actualRun)
        repo.insertEvent("RUN_STARTED", run.scheduleId, """{"runId":"${run.runId}"}""")
        return actualRun
    }

    @Synchronized
    fun completeRun(runId: String, outputReferences: List<String> = emptyList()): ScheduleRun {
        // Scans every run and takes the first with this runId; the run's current status is not
        // checked, so any found run is marked COMPLETED.
        val run = repo.listRuns().firstOrNull { it.runId == runId } ?: throw CadenceFailClosedException("run $runId not found")
        val completed = run.copy(status = ScheduleRunStatus.COMPLETED, completedAt = Clock.System.now(), outputReferences = outputReferences)
        repo.insertRun(completed)
        repo.insertEvent("RUN_COMPLETED", run.scheduleId, """{"runId":"$runId"}""")
        return completed
    }

    @Synchronized
    fun recoverMissedRun(recovery: MissedRunRecovery): MissedRunRecovery {
        // Stored and logged without checking that the schedule exists or is enabled.
        repo.insertRecovery(recovery)
        repo.insertEvent("MISSED_RUN_RECOVERY", recovery.scheduleId, """{"recoveryId":"${recovery.recoveryId}","action":"${recovery.recoveryAction}"}""")
        return recovery
    }

    fun listRecoveries(): List<MissedRunRecovery> = repo.listRecoveries()
    fun eventCount(): Int = repo.eventCount()
    fun listRuns(): List<ScheduleRun> = repo.listRuns()
    fun listRunsForSchedule(scheduleId: String): List<ScheduleRun> = repo.listRunsForSchedule(scheduleId)
}
