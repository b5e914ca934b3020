/*
 * Turns a delivered recommendation validation receipt and a caller-supplied layout into a tabular
 * snapshot whose every cell points back to receipt evidence, retrieved evidence or a calculation.
 * build checks the receipt, the time window and the layout, resolves each cell through resolve,
 * checks that each column is coherent and type-valid, and then assembles columns, rows and the
 * evidence those rows need. Scenario-runway calculations become what-if evidence made once by
 * scenarioEvidence and shared across cells. withScenario takes a snapshot that build produced and
 * appends assumption, result and delta columns to the rows that show the baseline calculation,
 * under a new version derived from the old one.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RichDataCellReferenceDto
import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataSnapshotDto
import app.shared.contracts.http.RichDataSourceRowDto

import kotlinx.datetime.Instant

/** Builds rich-output datasets from delivered validation receipts. */
class ExecutiveRichDataSnapshotBuilder {
    /**
     * Checks run in a fixed order and the first failure throws RichOutputBuildException with its
     * code, so a request that breaks several rules reports only the earliest. retrieved is extra
     * evidence beyond the receipt and is kept in the output only if some cell references it.
     */
    fun build(
        validation: ExecutiveRecommendationValidationDto,
        scope: ExecutiveRichOutputScope,
        layout: ExecutiveRichDataLayout,
        retrieved: List<RecommendationEvidenceDto> = emptyList(),
    ): RichDataSnapshotDto {
        if (!validation.permitsDelivery) {
            fail("VALIDATION_NOT_DELIVERABLE", "Only a delivered validation receipt may back an interactive output.")
        }
        // The window must be non-empty: validUntil equal to asOf is rejected as well as an earlier
        // one.
        if (scope.validUntil <= scope.asOf) {
            fail("SCOPE_NOT_FRESH", "The dataset must remain valid after its as-of time.")
        }
        if (scope.asOf < validation.validatedAt) {
            // A snapshot cannot be "as of" a time before its own validation receipt.
            fail("SNAPSHOT_PREDATES_VALIDATION", "The dataset cannot be as of a time before its validation receipt.")
        }
        if (layout.columns.isEmpty() || layout.rows.isEmpty()) {
            fail("LAYOUT_EMPTY", "A layout needs columns and rows.")
        }
        // Comparing the distinct count with the full count finds any repeat, e.g. ids [a, b, a]
        // give 2 distinct against 3 and fail.
        if (layout.columns.map { it.id }.distinct().size != layout.columns.size) {
            fail("DUPLICATE_COLUMN", "Column ids must be unique.")
        }
        if (layout.rows.map { it.id }.distinct().size != layout.rows.size) {
            fail("DUPLICATE_ROW", "Row ids must be unique.")
        }
        val columnIds = layout.columns.map { it.id }.toSet()
        // Rows may leave columns out, because a row's cells only have to be a subset of the
        // declared columns. A cell keyed by an undeclared column is rejected.
        layout.rows.forEach { row ->
            if (!columnIds.containsAll(row.cells.keys)) {
                fail("UNKNOWN_COLUMN_IN_ROW", "Row ${row.id} names a column that is not declared.")
            }
        }
        if (retrieved.any { it.tenantId != validation.tenantId || it.companyId != validation.companyId }) {
            fail("RETRIEVED_EVIDENCE_SCOPE_MISMATCH", "Retrieved evidence must belong to the receipt's tenant and company.")
        }
        val delivered = validation.evidence.map { it.id }.toSet()
        // The same code covers a repeat inside retrieved and a clash with a receipt id, so byId
        // below never has to drop an entry.
        if (retrieved.map { it.id }.distinct().size != retrieved.size) {
            fail("RETRIEVED_EVIDENCE_ID_COLLISION", "Retrieved evidence ids must be unique and distinct from the receipt's evidence.")
        }
        if (retrieved.any { it.id in delivered }) {
            fail("RETRIEVED_EVIDENCE_ID_COLLISION", "Retrieved evidence ids must be unique and distinct from the receipt's evidence.")
        }

        // Because ids are unique across both lists by this point, associateBy maps each id to
        // exactly one evidence item.
        val byId: Map<String, RecommendationEvidenceDto> = (validation.evidence + retrieved).associateBy { it.id }
        // Insertion order is kept, so derived evidence is appended to the snapshot in the order
        // cells first needed it.
        val derived = linkedMapOf<String, RecommendationEvidenceDto>()
        // Resolve every source exactly once so scenario evidence is reused, never duplicated.
        val resolvedCells: Map<String, Map<String, Resolved>> =
            layout.rows.associate { row ->
                row.id to row.cells.mapValues { (_, source) -> resolve(source, validation, byId, derived) }
            }
        // Derived ids use the what-if: prefix and are made only inside resolve, so this post-pass
        // is what stops them shadowing a receipt or retrieved id that already uses that text.
        if (derived.keys.any { it in byId }) {
            fail("DERIVED_EVIDENCE_ID_COLLISION", "A derived what-if evidence id is already used.")
        }

        val columns: List<RichDataColumnDto> = layout.columns.map { column ->
            val cells = resolvedCells.values.mapNotNull { it[column.id] }
            // A declared column that no row fills fails here, even though each row alone may omit
            // it.
            if (cells.isEmpty()) fail("COLUMN_WITHOUT_SOURCE", "Column ${column.id} has no cells.")
            // Cells without a value or with an unknown mode are left out of the mode, unit and
            // currency comparison; every cell must still share the subject.
            val known = cells.filter { it.value != null && it.mode != RichDataMode.UNKNOWN }
            // The anchor is the first cell with a value and a known mode. If there is none, the
            // first cell is used, and then only the subject check below has any effect.
            val anchor = known.firstOrNull() ?: cells.first()
            val coherent = cells.all { it.subject == anchor.subject } &&
                known.all {
                    it.mode == anchor.mode && it.unit == anchor.unit && it.currency == anchor.currency
                }
            if (!coherent) {
                fail("COLUMN_INCONSISTENT", "Column ${column.id} mixes subjects, units, currencies or modes.")
            }
            // An omitted type is NUMBER when the anchor cell has a unit, TEXT otherwise.
            val resolvedType = column.type ?: if (anchor.unit == null) RichDataColumnType.TEXT else RichDataColumnType.NUMBER
            // Only known cells feed the type checks, so a value in an UNKNOWN-mode cell is never
            // tested against the column type.
            val values: List<String> = known.mapNotNull { it.value }
            when (resolvedType) {
                RichDataColumnType.NUMBER -> {
                    if (anchor.unit == null) fail("NUMERIC_UNIT_REQUIRED", "Column ${column.id} needs a unit.")
                    // Each numeric value must match RICH_DATA_DECIMAL in full. One mismatch
                    // rejects the whole column.
                    if (values.any { !RICH_DATA_DECIMAL.matches(it) }) {
                        fail("NUMERIC_VALUE_NOT_REPRESENTABLE", "Column ${column.id} holds a value the contract cannot represent.")
                    }
                }
                // An instant column must hold ISO instants.
                RichDataColumnType.INSTANT -> if (values.any { !it.isInstant() }) {
                    fail("INSTANT_VALUE_INVALID", "Column ${column.id} holds a value that is not an ISO instant.")
                }
                RichDataColumnType.TEXT -> Unit
            }
            RichDataColumnDto(
                id = column.id,
                label = column.label,
                type = resolvedType,
                subject = anchor.subject,
                unit = anchor.unit,
                currency = anchor.currency,
                denominator = column.denominator,
                mode = anchor.mode,
            )
        }
        val rows: List<RichDataSourceRowDto> = layout.rows.map { row ->
            RichDataSourceRowDto(row.id, resolvedCells.getValue(row.id).mapValues { it.value.reference })
        }
        // Cells that reference a calculation have a null evidenceId and add nothing here.
        val referencedEvidenceIds: Set<String> = rows.flatMap { it.cells.values }.mapNotNull { it.evidenceId }.toSet()
        // Receipt evidence and derived evidence are always emitted, while retrieved evidence is
        // trimmed to what the rows cite.
        val retainedEvidence: List<RecommendationEvidenceDto> = retrieved.filter { it.id in referencedEvidenceIds }
        return RichDataSnapshotDto(
            id = scope.datasetId,
            version = scope.version,
            tenantId = validation.tenantId,
            companyId = validation.companyId,
            permissionVersion = scope.permissionVersion,
            conversationIds = scope.conversationIds,
            asOf = scope.asOf,
            validUntil = scope.validUntil,
            timeZone = scope.timeZone,
            columns = columns,
            rows = rows,
            evidence = validation.evidence + retainedEvidence + derived.values.toList(),
            validation = validation,
        )
    }

    /** Attach one validated scenario as columns of the same dataset version family. */
    fun withScenario(
        baseline: RichDataSnapshotDto,
        scenario: ScenarioOutcome.Computed,
        asOf: Instant,
        validUntil: Instant,
    ): RichDataSnapshotDto {
        val suffix = scenario.scenarioId
        // The new version adds the scenario id to the old one, e.g. baseline version 3 and
        // scenario id x1 give "3.s.x1".
        val nextVersion = "${baseline.version}.s.$suffix"
        if (nextVersion.length > 128) {
            fail("IDENTIFIER_TOO_LONG", "The scenario dataset version exceeds 128 characters.")
        }
        // As in build, the window must be strictly positive. The baseline's own validity times are
        // replaced, not compared.
        if (validUntil <= asOf) fail("BASELINE_EXPIRED", "The scenario would be stale as soon as it is created.")
        // Both forms are wanted because build references scenario-runway calculations through the
        // derived evidence id "what-if:<id>" and other calculations through the plain calculation
        // id.
        val wantedCalculations = setOf(scenario.baselineCalculationId, "what-if:${scenario.baselineCalculationId}")
        // Rows that show the baseline calculation receive the scenario cells.
        val placements: List<Pair<String, String>> = baseline.rows.flatMap { row ->
            row.cells.entries
                .filter { (_, reference) -> (reference.calculationId ?: reference.evidenceId) in wantedCalculations }
                .map { (sourceColumn, _) -> row.id to sourceColumn }
        }
        if (placements.isEmpty()) {
            fail("BASELINE_NOT_DISPLAYED", "The baseline calculation is not shown in the dataset.")
        }
        // The new columns copy label and denominator from the column of the first placement only.
        // single throws if no column, or more than one, has that id.
        val sourceColumn = baseline.columns.single { it.id == placements.first().second }
        // Column identifiers must fit within 128 characters.
        fun columnId(stem: String) = "$stem.$suffix"
        fun longId(value: String) = value.length > 128
        // One column is made per assumption, in assumption order. Two assumptions with the same
        // subject give the same id and are rejected by the duplicate check below.
        val assumptionColumns: List<RichDataColumnDto> = scenario.assumptionEvidence.map { assumption ->
            RichDataColumnDto(
                id = columnId("as.${assumption.subject}"),
                label = "Assumed ${assumption.subject} (what-if: ${scenario.label})",
                type = RichDataColumnType.NUMBER,
                subject = assumption.subject,
                unit = assumption.unit,
                currency = assumption.currency,
                denominator = null,
                mode = RichDataMode.WHAT_IF,
            )
        }
        val resultColumn = RichDataColumnDto(
            id = columnId("${sourceColumn.id}.wi"),
            label = "${sourceColumn.label} (what-if: ${scenario.label})",
            type = RichDataColumnType.NUMBER,
            subject = scenario.resultEvidence.subject,
            unit = scenario.resultEvidence.unit,
            currency = scenario.resultEvidence.currency,
            denominator = sourceColumn.denominator,
            mode = RichDataMode.WHAT_IF,
        )
        val deltaColumn = RichDataColumnDto(
            id = columnId("${sourceColumn.id}.delta"),
            label = "Change versus baseline (what-if: ${scenario.label})",
            type = RichDataColumnType.NUMBER,
            subject = scenario.deltaEvidence.subject,
            unit = scenario.deltaEvidence.unit,
            currency = scenario.deltaEvidence.currency,
            denominator = sourceColumn.denominator,
            mode = RichDataMode.WHAT_IF,
        )
        // The order here, assumptions first and then result and delta, is the order the columns
        // are appended to the dataset.
        val newColumns: List<RichDataColumnDto> = assumptionColumns + resultColumn + deltaColumn
        // The total column count, old plus new, may not exceed 32.
        if (baseline.columns.size + newColumns.size > 32) {
            fail("SCENARIO_COLUMN_LIMIT", "The dataset has no room for the scenario columns.")
        }
        if (newColumns.any { longId(it.id) }) {
            fail("SCENARIO_COLUMN_CONFLICT", "The scenario column identifiers are too long or already used.")
        }
        val newIds: List<String> = newColumns.map { it.id }
        // This rejects both a repeat among the new ids and a reuse of any existing column id.
        if (newIds.toSet().size != newIds.size || newIds.any { id -> baseline.columns.any { it.id == id } }) {
            fail("SCENARIO_COLUMN_CONFLICT", "The scenario column identifiers are too long or already used.")
        }
        val scenarioEvidence: List<RecommendationEvidenceDto> =
            scenario.assumptionEvidence + scenario.resultEvidence + scenario.deltaEvidence
        if (scenarioEvidence.any { it.tenantId != baseline.tenantId || it.companyId != baseline.companyId }) {
            fail("SCENARIO_SCOPE_MISMATCH", "Scenario evidence must belong to the dataset's tenant and company.")
        }
        // zip pairs each assumption column with the evidence it was built from, since both lists
        // come from the same ordered list.
        val cellsByColumn: Map<String, RichDataCellReferenceDto> = assumptionColumns
            .zip(scenario.assumptionEvidence) { column, evidence ->
                column.id to RichDataCellReferenceDto(evidenceId = evidence.id)
            }
            .toMap() + mapOf(
            resultColumn.id to RichDataCellReferenceDto(evidenceId = scenario.resultEvidence.id),
            deltaColumn.id to RichDataCellReferenceDto(evidenceId = scenario.deltaEvidence.id),
        )
        val placedRows: Set<String> = placements.map { it.first }.toSet()
        val grownRows = baseline.rows.map { row ->
            if (row.id !in placedRows) row else row.copy(cells = row.cells + cellsByColumn)
        }
        // copy keeps the id, tenant, company, permission version, conversations, time zone and
        // validation receipt of the baseline.
        return baseline.copy(
            version = nextVersion,
            asOf = asOf,
            validUntil = validUntil,
            columns = baseline.columns + newColumns,
            rows = grownRows,
            evidence = baseline.evidence + scenarioEvidence,
        )
    }

    private fun resolve(
        source: RichOutputCellSource,
        validation: ExecutiveRecommendationValidationDto,
        byId: Map<String, RecommendationEvidenceDto>,
        derived: LinkedHashMap<String, RecommendationEvidenceDto>,
    ): Resolved = when (source) {
        is RichOutputCellSource.Evidence -> {
            // byId already holds the retrieved evidence, so a cell may cite it even though the
            // error text names only the receipt.
            val evidence = byId[source.evidenceId]
                ?: fail("UNKNOWN_EVIDENCE", "Evidence ${source.evidenceId} is not in the validation receipt.")
            // The mode comes from the evidence classification through RichOutputModes.
            Resolved(RichDataCellReferenceDto(evidenceId = evidence.id), evidence.subject, evidence.modeOf(), evidence.unit, evidence.currency, evidence.value)
        }
        is RichOutputCellSource.Calculation -> {
            // singleOrNull returns null when no calculation has the id and also when several do,
            // so both cases report UNKNOWN_CALCULATION.
            val calculation = validation.calculations.singleOrNull { it.calculationId == source.calculationId }
                ?: fail("UNKNOWN_CALCULATION", "Calculation ${source.calculationId} is not in the validation receipt.")
            val result = calculation.deterministicResult
                ?: fail("CALCULATION_UNAVAILABLE", "Calculation ${source.calculationId} has no deterministic result.")
            // Exactly one CALCULATED_RESULT claim must name the calculation. Zero or several fail
            // with CALCULATION_CLAIM_MISSING.
            val claim = validation.claims.singleOrNull {
                it.calculationId == calculation.calculationId && it.classification == RecommendationClaimClassification.CALCULATED_RESULT
            } ?: fail("CALCULATION_CLAIM_MISSING", "Calculation ${source.calculationId} has no delivered result claim.")
            if (calculation.kind == RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS) {
                val evidenceId = "what-if:${calculation.calculationId}"
                // getOrPut builds the what-if evidence only the first time a calculation is seen.
                // Later cells for the same calculation reuse that entry, so it appears once in the
                // snapshot.
                val evidence = derived.getOrPut(evidenceId) { scenarioEvidence(validation, calculation, claim, result, byId) }
                Resolved(RichDataCellReferenceDto(evidenceId = evidence.id), evidence.subject, RichDataMode.WHAT_IF, evidence.unit, evidence.currency, evidence.value)
            } else {
                // A plain calculation cell uses the claim id as its subject and is treated as
                // ACTUAL, with the deterministic result as its value.
                Resolved(RichDataCellReferenceDto(calculationId = calculation.calculationId), claim.id, RichDataMode.ACTUAL, calculation.unit, calculation.currency, result)
            }
        }
    }

    /**
     * Evidence that presents a scenario calculation's result as a hypothesis rather than a fact.
     */
    private fun scenarioEvidence(
        validation: ExecutiveRecommendationValidationDto,
        calculation: RecommendationCalculationResultDto,
        claim: RecommendationClaimDto,
        result: String,
        byId: Map<String, RecommendationEvidenceDto>,
    ): RecommendationEvidenceDto =
        RecommendationEvidenceDto(
            "what-if:${calculation.calculationId}",
            validation.tenantId,
            validation.companyId,
            "EXECUTIVE_VALIDATED_SCENARIO",
            "executive-recommendation-v2:${validation.sourceOutputSha256.take(16)}",
            validation.validatedAt,
            RecommendationClaimClassification.HYPOTHESIS,
            RecommendationEvidenceState.COMPLETE,
            RecommendationRetrievalStatus.RETRIEVED,
            "What-if result, not a fact: ${calculation.kind.name.lowercase().replace('_', ' ')} is $result ${calculation.currency ?: calculation.unit} under the scenario inputs of the validated calculation.",
            claim.id,
            result,
            calculation.unit,
            calculation.currency,
            // The scenario is valid only while every input it rests on is.
            validUntil = calculation.inputs.mapNotNull { byId[it.evidenceId]?.validUntil }.minOrNull(),
        )

    private fun RecommendationEvidenceDto.modeOf(): RichDataMode = RichOutputModes.modeOf(classification)

    /**
     * Any input that Instant.parse rejects with IllegalArgumentException counts as not an instant.
     */
    private fun String.isInstant(): Boolean =
        try {
            kotlinx.datetime.Instant.parse(this)
            true
        } catch (_: IllegalArgumentException) {
            false
        }

    /**
     * The return type is Nothing, so fail can close an elvis expression and the compiler treats
     * the code after it as unreachable.
     */
    private fun fail(code: String, detail: String): Nothing =
        throw RichOutputBuildException(code, detail)

    /**
     * Holds the reference that goes into the row together with the attributes that the column
     * checks compare across cells.
     */
    private data class Resolved(
        val reference: RichDataCellReferenceDto,
        val subject: String,
        val mode: RichDataMode,
        val unit: String?,
        val currency: String?,
        val value: String?,
    )
}
