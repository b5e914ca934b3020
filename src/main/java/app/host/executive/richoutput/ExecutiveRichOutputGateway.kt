/*
 * Runs rich-data messages for executive output and returns each result with a receipt describing
 * what was shown. publish registers snapshots with the engine and stores any validation
 * attestation per tenant, company and dataset reference; execute later reads those attestations. A
 * snapshot therefore has to be published before its messages run if the receipt is to carry
 * validation details. execute passes messages to the executor and then applies display policy and
 * audit, returning an INVALID result instead when either check fails. executeModelJson, withheld
 * and publishScenario each reach the same output or publishing path from a different input.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RichDataAccessContext
import app.shared.contracts.http.RichDataCellState
import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataReferenceDto
import app.shared.contracts.http.RichDataResultDto
import app.shared.contracts.http.RichDataResultStatus
import app.shared.contracts.http.RichDataSnapshotDto
import app.shared.contracts.http.RichDataViewDto
import app.shared.contracts.richdata.RichDataCodec
import app.shared.contracts.richdata.RichDataEngine
import app.shared.contracts.richdata.RichDataProtocolException

import java.util.concurrent.ConcurrentHashMap

import kotlinx.datetime.Instant

/**
 * Publishing always goes through engine, while execution goes through executor, which by default
 * calls that same engine.
 */
class ExecutiveRichOutputGateway(
    private val engine: RichDataEngine = RichDataEngine(),
    private val builder: ExecutiveRichDataSnapshotBuilder = ExecutiveRichDataSnapshotBuilder(),
    private val executor: (RichDataMessageDto, RichDataAccessContext, Instant) -> RichDataResultDto =
        { message, access, now -> engine.execute(message, access, now) }
) {
    // Lookups match only when tenant, company and reference are all equal, so an attestation never
    // crosses tenants or companies.
    private data class Key(
        val tenantId: String,
        val companyId: String,
        val reference: RichDataReferenceDto
    )

    // Validations keyed by the tenant, company and dataset they were published for.
    private val validations = ConcurrentHashMap<Key, ExecutiveRecommendationValidationDto>()

    // The validation is stored only after registration succeeds. A later publish for the same key
    // overwrites it, and a snapshot without validation leaves any earlier entry in place.
    fun publish(snapshot: RichDataSnapshotDto): RichDataReferenceDto {
        val reference = try {
            engine.register(snapshot)
        } catch (rejected: RichDataProtocolException) {
            // Engine rejections are rethrown as a build failure that carries the engine's code, so
            // callers never see the protocol exception.
            throw RichOutputBuildException("SNAPSHOT_REJECTED", rejected.code)
        }
        snapshot.validation?.let {
            validations[Key(snapshot.tenantId, snapshot.companyId, reference)] = it
        }
        return reference
    }

    fun execute(
        message: RichDataMessageDto,
        access: RichDataAccessContext,
        now: Instant
    ): ExecutiveRichOutput {
        // The attestation is keyed by the caller's access tenant and company and is looked up
        // before any check runs, so fail-closed receipts carry it too.
        val attestation = message.dataset?.let { validations[Key(access.tenantId, access.companyId, it)] }
        // Views without a dataset are rejected before the executor runs.
        if (message.dataset == null && message.views.isNotEmpty()) {
            return failClosed(
                "DISPLAY_POLICY_FAILED",
                listOf(RichOutputFinding("VIEW_WITHOUT_DATASET", "views")),
                attestation
            )
        }
        val result = executor(message, access, now)
        // Only results that can hold values in one of the four checked statuses go through the
        // checks. Results with no columns and no rows skip them. Audit runs only after policy
        // passes.
        if (result.status in POLICY_CHECKED && !isValueFree(result)) {
            val policy = ExecutiveRichOutputPolicy.check(message, result.columns)
            if (policy.isNotEmpty()) return failClosed("DISPLAY_POLICY_FAILED", policy, attestation)
            val audit = ExecutiveRichOutputAudit.audit(message, result)
            if (audit.isNotEmpty()) return failClosed("DISPLAY_AUDIT_FAILED", audit, attestation)
        }
        return ExecutiveRichOutput(result, receipt(message, result, attestation))
    }

    fun executeModelJson(
        json: String,
        access: RichDataAccessContext,
        now: Instant
    ): ExecutiveRichOutput {
        // A decode failure returns INVALID directly and never calls execute, so that receipt has
        // no attestation, dataset or cell counts.
        val message = try {
            RichDataCodec.decode(json)
        } catch (invalid: RichDataProtocolException) {
            val result = RichDataResultDto(
                status = RichDataResultStatus.INVALID,
                code = invalid.code,
                accessibleText = "Data unavailable: ${invalid.code}. No factual values were supplied."
            )
            return ExecutiveRichOutput(
                result,
                ExecutiveRichOutputReceipt(
                    status = RichDataResultStatus.INVALID,
                    code = invalid.code,
                    findings = listOf(RichOutputFinding("MODEL_MESSAGE_REJECTED", invalid.code))
                )
            )
        }
        return execute(message, access, now)
    }

    fun withheld(validation: ExecutiveRecommendationValidationDto): ExecutiveRichOutput {
        // Throws IllegalArgumentException for any validation that permits delivery. Such
        // validations reach callers only through a published snapshot.
        require(!validation.permitsDelivery) {
            "A delivered validation must be published as a dataset."
        }
        val result = RichDataResultDto(
            status = RichDataResultStatus.HELD,
            code = validation.outcome.name,
            accessibleText = validation.publicText
        )
        // Each validation issue becomes one receipt finding, in the same order.
        val findings = validation.issues.map {
            RichOutputFinding(it.code, it.message)
        }
        val receipt = ExecutiveRichOutputReceipt(
            status = RichDataResultStatus.HELD,
            code = validation.outcome.name,
            validationOutcome = validation.outcome,
            sourceOutputSha256 = validation.sourceOutputSha256,
            findings = findings
        )
        return ExecutiveRichOutput(result, receipt)
    }

    fun publishScenario(
        baseline: RichDataSnapshotDto,
        baselineAccess: RichDataAccessContext,
        scenario: ScenarioOutcome.Computed
    ): PublishedScenario {
        // The baseline is registered before the access check, so it remains registered even when
        // the check throws.
        val baselineReference = publish(baseline)
        // The message lambda throws instead of returning text, so a mismatch surfaces as
        // RichOutputBuildException rather than IllegalArgumentException.
        require(
            baselineAccess.dataset == baselineReference &&
                baselineAccess.tenantId == baseline.tenantId &&
                baselineAccess.companyId == baseline.companyId
        ) {
            throw RichOutputBuildException(
                "BASELINE_ACCESS_MISMATCH",
                "The access grant does not belong to the baseline dataset."
            )
        }
        val addedEvidence = scenario.assumptionEvidence +
            scenario.resultEvidence +
            scenario.deltaEvidence
        // The earliest expiry wins. For example, a baseline valid until 10:00 plus evidence valid
        // until 09:00 and evidence with no expiry gives 09:00. The list always holds the baseline,
        // so min() has a value.
        val validUntil = (
            listOf(baseline.validUntil) +
                addedEvidence.mapNotNull { it.validUntil }
            ).min()
        val snapshot = builder.withScenario(
            baseline,
            scenario,
            scenario.computedAt,
            validUntil
        )
        val reference = publish(snapshot)
        // All other grant fields are kept; the grant is pointed at the scenario dataset and the
        // new evidence ids are appended.
        val scenarioAccess = baselineAccess.copy(
            dataset = reference,
            evidenceIds = baselineAccess.evidenceIds + addedEvidence.map { it.id }
        )
        return PublishedScenario(reference, snapshot, scenarioAccess)
    }

    private fun failClosed(
        code: String,
        findings: List<RichOutputFinding>,
        attestation: ExecutiveRecommendationValidationDto?
    ): ExecutiveRichOutput {
        // Finding codes are de-duplicated in first-seen order, so the codes A, A, B produce "A,
        // B".
        val result = RichDataResultDto(
            status = RichDataResultStatus.INVALID,
            code = code,
            accessibleText = "The interactive view was withheld because it does not meet the " +
                "display rules: ${findings.map { it.code }.distinct().joinToString(", ")}."
        )
        return ExecutiveRichOutput(
            result,
            ExecutiveRichOutputReceipt(
                status = RichDataResultStatus.INVALID,
                code = code,
                validationOutcome = attestation?.outcome,
                sourceOutputSha256 = attestation?.sourceOutputSha256,
                limitations = attestation?.limitations.orEmpty(),
                findings = findings
            )
        )
    }

    private fun receipt(
        message: RichDataMessageDto,
        result: RichDataResultDto,
        attestation: ExecutiveRecommendationValidationDto?
    ): ExecutiveRichOutputReceipt {
        // Column modes are looked up by id when mixed-mode views are detected.
        val columns = result.columns.associateBy(RichDataColumnDto::id)
        // The displayed columns are the union of all view columns in order, or every result column
        // when the message has no views.
        val visible = message.views
            .flatMap(RichDataViewDto::columnIds)
            .ifEmpty { result.columns.map(RichDataColumnDto::id) }
            .distinct()
        // Column ids missing from a row's cell map are skipped and not counted as unavailable.
        val displayedCells = result.rows.flatMap { row ->
            visible.mapNotNull(row.cells::get)
        }
        val known = displayedCells.filter { it.state == RichDataCellState.KNOWN }
        // A derived calculation's mode counts only when it has a deterministic result and the
        // result lists a mode for its id.
        val derivedModes = result.derived.mapNotNull {
            if (it.deterministicResult != null) result.derivedModes[it.calculationId] else null
        }
        val modes = known.map { it.mode }.toSet() + derivedModes
        // Yields the index of each view whose columns span more than one mode. Columns absent from
        // the result are ignored. A view with ACTUAL and FORECAST columns is reported, while two
        // ACTUAL columns are not.
        val mixedViews = message.views.mapIndexedNotNull { index, view ->
            val viewModes = view.columnIds.mapNotNull { columns[it]?.mode }
            if (viewModes.distinct().size > 1) index else null
        }
        return ExecutiveRichOutputReceipt(
            status = result.status,
            code = result.code,
            dataset = result.dataset,
            asOf = result.asOf,
            validationOutcome = attestation?.outcome,
            sourceOutputSha256 = attestation?.sourceOutputSha256,
            limitations = attestation?.limitations.orEmpty(),
            cellsByMode = known.groupingBy { it.mode }.eachCount(),
            unavailableCells = displayedCells.size - known.size,
            simulated = modes.any { it in SIMULATED_MODES },
            factual = RichDataMode.ACTUAL in modes,
            mixedModeViews = mixedViews
        )
    }

    // A result with neither columns nor rows has no values for policy or audit to inspect.
    private fun isValueFree(result: RichDataResultDto): Boolean =
        result.columns.isEmpty() && result.rows.isEmpty()

    private companion object {
        // Statuses whose results can carry displayable values and so get policy and audit checks.
        val POLICY_CHECKED = setOf(
            RichDataResultStatus.AVAILABLE,
            RichDataResultStatus.PARTIAL,
            RichDataResultStatus.STALE,
            RichDataResultStatus.EMPTY
        )
        // The receipt is marked simulated when any known cell mode or counted derived mode is in
        // this set.
        val SIMULATED_MODES = setOf(RichDataMode.WHAT_IF, RichDataMode.FORECAST, RichDataMode.TARGET)
    }
}
