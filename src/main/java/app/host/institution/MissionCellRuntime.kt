/*
 * Drives a mission cell's lifecycle against the repository: probe spends resources under the
 * cell's authority envelope and records evidence, kill and rebase append notes to the cell's
 * result, and mutate spawns a child cell linked by a genealogy record. Each operation loads the
 * cell by id and throws UnknownCell when it is absent. It then validates, upserts the new cell
 * state and appends an event. A refused request therefore leaves the stored cell unchanged, though
 * a refused probe still writes an ENVELOPE_DENIED event.
 */
package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.CellGenealogy
import app.shared.domain.MissionCell
import app.shared.domain.MissionCellStatus
import app.shared.domain.ResourceConsumption
import kotlinx.datetime.Clock

/**
 * The Mission Cell control plane: probe, kill, mutate
 * (structural only, envelope never widened), rebase. Every
 * transition is recorded as an event.
 *
 * Mutation model: a child must differ from its parent in at least one
 * structural dimension (hypothesis, probe plan or executive lenses),
 * and its authority envelope may only narrow.
 */
class MissionCellRuntime(private val repo: InstitutionRepository) {

    /**
     * Checks the status and the envelope, marks the cell PROBING, calls executor, then stores it
     * as OBSERVED with the evidence appended, the consumption added and result replaced by the
     * summary. If executor throws, the stored cell stays PROBING and no PROBE_OBSERVED event is
     * written.
     */
    fun probe(
        cellId: String,
        consumption: ResourceConsumption,
        executor: (MissionCell) -> ProbeResult,
    ): MissionCell {
        val cell = repo.loadCell(cellId) ?: throw UnknownCell(cellId)
        // PROBING is accepted too, so a cell left in PROBING can be probed again; any other status
        // fails with IllegalArgumentException.
        require(cell.status == MissionCellStatus.COMPILED ||
            cell.status == MissionCellStatus.OBSERVED ||
            cell.status == MissionCellStatus.PROBING) {
            "cell $cellId is ${cell.status}; probes refused"
        }

        // Envelope enforcement: consumption past any axis denies.
        val next = cell.consumed + consumption
        cell.authorityEnvelope.run {
            // Axes are checked in the order cash, model cost, external messages, human minutes,
            // and only the first exceeded one is reported. The comparison is strict: with
            // maxCashUsd 10 and 7 consumed, a probe costing 3 gives 10 and passes, while one
            // costing 4 gives 11 and is denied. The denial event is written before the throw.
            if (next.cashUsd > maxCashUsd) {
                repo.insertEvent("ENVELOPE_DENIED", cellId, """{"axis":"cash","limit":$maxCashUsd}""")
                throw EnvelopeExceededException("cash", maxCashUsd)
            }
            if (next.modelCostUsd > maxModelCostUsd) {
                repo.insertEvent("ENVELOPE_DENIED", cellId, """{"axis":"modelCost","limit":$maxModelCostUsd}""")
                throw EnvelopeExceededException("modelCost", maxModelCostUsd)
            }
            if (next.externalActionCount > maxExternalMessages) {
                repo.insertEvent("ENVELOPE_DENIED", cellId, """{"axis":"externalMessages","limit":$maxExternalMessages}""")
                throw EnvelopeExceededException("externalMessages", maxExternalMessages)
            }
            if (next.humanMinutes > maxHumanMinutes) {
                repo.insertEvent("ENVELOPE_DENIED", cellId, """{"axis":"humanMinutes","limit":$maxHumanMinutes}""")
                throw EnvelopeExceededException("humanMinutes", maxHumanMinutes)
            }
        }

        repo.upsertCell(cell.copy(status = MissionCellStatus.PROBING))
        val outcome = executor(cell)
        // Built from the cell as loaded rather than the PROBING copy, and result is overwritten by
        // the summary, dropping any notes rebase appended earlier.
        val symmetric = cell.copy(
            status = MissionCellStatus.OBSERVED,
            evidenceAcquired = cell.evidenceAcquired + outcome.evidenceRefs,
            consumed = cell.consumed + consumption,
            result = outcome.summary,
        )
        repo.upsertCell(symmetric)
        repo.insertEvent("PROBE_OBSERVED", cellId,
            """{"evidence":${outcome.evidenceRefs.size},"summary":"${esc(outcome.summary.take(160))}"}""")
        return symmetric
    }

    /** Kill requires a reason. */
    fun kill(cellId: String, reason: String, actor: String): MissionCell {
        require(reason.isNotBlank()) { "a kill requires a real reason" }
        val cell = repo.loadCell(cellId) ?: throw UnknownCell(cellId)
        // Any status is accepted, including KILLED; a null result becomes empty first, so the
        // first note reads " | KILLED: reason".
        val killed = cell.copy(
            status = MissionCellStatus.KILLED,
            result = (cell.result.orEmpty()) + " | KILLED: $reason",
        )
        repo.upsertCell(killed)
        repo.insertEvent("CELL_KILLED", cellId, """{"reason":"${esc(reason)}","actor":"${esc(actor)}"}""")
        return killed
    }

    /**
     * Structural mutation: spawn a child cell differing in at least one
     * structural dimension; the envelope may only narrow.
     */
    fun mutate(
        parentCellId: String,
        evidenceTrigger: String,
        change: (MissionCell) -> MissionCell,
    ): MissionCell {
        require(evidenceTrigger.isNotBlank()) { "mutation requires an evidence trigger" }
        val parent = repo.loadCell(parentCellId) ?: throw UnknownCell(parentCellId)
        // The lambda receives a copy of the parent with fresh ids, generation plus one, status
        // COMPILED and evidence, consumption and result cleared. The checks below run on what it
        // returns, and nothing is stored unless both pass.
        val child = change(
            parent.copy(
                missionCellId = java.util.UUID.randomUUID().toString(),
                branchId = "branch-${java.util.UUID.randomUUID().toString().take(8)}",
                generation = parent.generation + 1,
                parentCellId = parent.missionCellId,
                status = MissionCellStatus.COMPILED,
                evidenceAcquired = emptyList(),
                consumed = ResourceConsumption(),
                result = null,
                createdAt = Clock.System.now(),
                revisionId = java.util.UUID.randomUUID().toString(),
            ),
        )
        // Fields are compared with equals, so returning the template unchanged is refused.
        val structurallyDifferent =
            child.hypothesis != parent.hypothesis ||
                child.probePlan != parent.probePlan ||
                child.executiveLenses != parent.executiveLenses
        require(structurallyDifferent) {
            "a mutation must change at least one structural dimension"
        }
        // Envelope may only narrow — never widen.
        val pe = parent.authorityEnvelope
        // Equal limits and equal sets do not count as widening, so a child may keep the parent's
        // envelope exactly.
        val ce = child.authorityEnvelope
        // Geographies, channels and data classes must be subsets of the parent's. Example: parent
        // channels {email}, child {email, sms} is denied.
        val widened = ce.maxCashUsd > pe.maxCashUsd ||
            ce.maxModelCostUsd > pe.maxModelCostUsd ||
            ce.maxExternalMessages > pe.maxExternalMessages ||
            ce.maxHumanMinutes > pe.maxHumanMinutes ||
            ce.maxRuntimeMs > pe.maxRuntimeMs ||
            !pe.allowedGeographies.containsAll(ce.allowedGeographies) ||
            !pe.allowedChannels.containsAll(ce.allowedChannels) ||
            !pe.allowedDataClasses.containsAll(ce.allowedDataClasses)
        require(!widened) {
            "a mutation may never widen the authority envelope (privilege escalation denied)"
        }

        // The child, its genealogy record and the CELL_MUTATED event keyed by the child's id are
        // written in that order.
        repo.upsertCell(child)
        repo.insertGenealogy(
            CellGenealogy(
                id = java.util.UUID.randomUUID().toString(),
                parentCellId = parent.missionCellId,
                childCellId = child.missionCellId,
                mutationReason = "evidence-triggered mutation",
                evidenceTrigger = evidenceTrigger,
                createdAt = Clock.System.now(),
            ),
        )
        repo.insertEvent("CELL_MUTATED", child.missionCellId,
            """{"parent":"${parent.missionCellId}","trigger":"${esc(evidenceTrigger)}"}""")
        return child
    }

    /** Rebase: record what changed and whether the hypothesis still stands. */
    fun rebase(
        cellId: String,
        whatChanged: String,
        hypothesisStillValid: Boolean,
        decision: String,
    ): MissionCell {
        val cell = repo.loadCell(cellId) ?: throw UnknownCell(cellId)
        // Only KILLED is refused, so completed or probing cells can still be rebased.
        require(cell.status != MissionCellStatus.KILLED) { "killed cells are not rebased" }
        // Appends rather than replaces: a result of "ok" becomes "ok | REBASE: price moved |
        // hypothesisValid=false | pause".
        val rebased = cell.copy(
            result = (cell.result.orEmpty()) +
                " | REBASE: $whatChanged | hypothesisValid=$hypothesisStillValid | $decision",
        )
        repo.upsertCell(rebased)
        repo.insertEvent("CELL_REBASED", cellId,
            """{"changed":"${esc(whatChanged)}","valid":$hypothesisStillValid,"decision":"${esc(decision)}"}""")
        return rebased
    }

    fun cell(cellId: String): MissionCell = repo.loadCell(cellId) ?: throw UnknownCell(cellId)
    /**
     * A null status is passed on as null; otherwise the constant's name is the filter.
     */
    fun cells(status: MissionCellStatus? = null): List<MissionCell> = repo.loadCells(status?.name)
    fun genealogy(): List<CellGenealogy> = repo.loadGenealogy()

    /**
     * Escapes backslash, double quote and control characters for embedding in hand-built JSON strings.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }

    /**
     * The sums are passed positionally, so their order must match ResourceConsumption's
     * constructor parameters.
     */
    private operator fun ResourceConsumption.plus(o: ResourceConsumption) = ResourceConsumption(
        cashUsd + o.cashUsd,
        modelCostUsd + o.modelCostUsd,
        computeCostUsd + o.computeCostUsd,
        apiCostUsd + o.apiCostUsd,
        humanMinutes + o.humanMinutes,
        externalActionCount + o.externalActionCount,
    )
}
