package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import java.time.Instant
import java.util.UUID

class CalderCommercialEngine(
    private val db: Database,
    private val commercialRepo: CommercialRepository
) {

    fun listScenarios(
        tenantId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto
    ): List<CalderScenarioDto> {
        // The baseline is evaluated first with a null baseline because every other scenario is
        // compared against it.
        val baseline = evaluateScenario(
            scenarioId = "preset-baseline",
            tenantId = tenantId,
            presetType = "BASELINE",
            name = "Baseline Operating Plan",
            description = "Current operating trajectory with ${context.monthlyRevenueGrowthRatePct}% MoM revenue growth and ${context.monthlyOpexGrowthRatePct}% MoM OpEx drift.",
            isSystemPreset = true,
            adjustments = CalderScenarioAdjustmentsDto(
                revenueGrowthPct = context.monthlyRevenueGrowthRatePct,
                marginAdjustPct = 0.0,
                opexAdjustPct = 0.0,
                hiringBurnDelta = 0.0,
                capexDelta = 0.0,
                churnImpactMonths = 1,
                pricingIncreasePct = context.monthlyRevenueGrowthRatePct,
                collectionDelayDays = 0
            ),
            context = context,
            model = model,
            baseline = null,
            updatedAt = Instant.now().toString()
        )

        val optimistic = evaluateScenario(
            scenarioId = "preset-optimistic",
            tenantId = tenantId,
            presetType = "OPTIMISTIC",
            name = "Optimistic Expansion Case",
            description = "Accelerated commercial growth (+4.0% MoM revenue, +3.0% gross margin expansion, 15-day faster collections).",
            isSystemPreset = true,
            adjustments = CalderScenarioAdjustmentsDto(
                revenueGrowthPct = round2(context.monthlyRevenueGrowthRatePct + 4.0),
                marginAdjustPct = 3.0,
                opexAdjustPct = -3.0,
                hiringBurnDelta = 0.0,
                capexDelta = 0.0,
                churnImpactMonths = 1,
                pricingIncreasePct = round2(context.monthlyRevenueGrowthRatePct + 4.5),
                collectionDelayDays = 0
            ),
            context = context,
            model = model,
            baseline = baseline,
            updatedAt = Instant.now().toString()
        )

        val conservative = evaluateScenario(
            scenarioId = "preset-conservative",
            tenantId = tenantId,
            presetType = "CONSERVATIVE",
            name = "Conservative Downside Case",
            description = "Demand headwinds (2.0% MoM revenue growth, -2.5% margin compression, 30-day collection lag, +${context.currency} ${String.format("%,.0f", context.plannedHiringMonthlyCost)}/mo hiring).",
            isSystemPreset = true,
            adjustments = CalderScenarioAdjustmentsDto(
                revenueGrowthPct = maxOf(0.0, round2(context.monthlyRevenueGrowthRatePct - 4.5)),
                marginAdjustPct = -2.5,
                opexAdjustPct = 2.0,
                hiringBurnDelta = context.plannedHiringMonthlyCost,
                capexDelta = 0.0,
                churnImpactMonths = 1,
                pricingIncreasePct = maxOf(0.0, round2(context.monthlyRevenueGrowthRatePct - 4.5)),
                collectionDelayDays = 30
            ),
            context = context,
            model = model,
            baseline = baseline,
            updatedAt = Instant.now().toString()
        )

        // Stored custom scenarios are re-evaluated on every call against the current context and
        // model, so their figures follow the latest inputs while their own updatedAt is kept.
        val customSaved = loadStoredCustomScenarios(tenantId).map { custom ->
            evaluateScenario(
                scenarioId = custom.scenarioId,
                tenantId = tenantId,
                presetType = custom.presetType,
                name = custom.name,
                description = custom.description,
                isSystemPreset = false,
                adjustments = custom.adjustments,
                context = context,
                model = model,
                baseline = baseline,
                updatedAt = custom.updatedAt
            )
        }

        // The default custom scenario is offered only while the tenant has no saved custom
        // scenario; once one is saved, this placeholder disappears from the list.
        val defaultCustomIfEmpty = if (customSaved.isEmpty()) {
            listOf(
                evaluateScenario(
                    scenarioId = "preset-custom-default",
                    tenantId = tenantId,
                    presetType = "CUSTOM",
                    name = "Custom Hiring & Margin Plan",
                    description = "Interactive custom scenario with planned hiring (${context.currency} ${String.format("%,.0f", context.plannedHiringMonthlyCost)}/mo) and 8% OpEx discipline.",
                    isSystemPreset = false,
                    adjustments = CalderScenarioAdjustmentsDto(
                        revenueGrowthPct = round2(context.monthlyRevenueGrowthRatePct + 1.5),
                        marginAdjustPct = 1.5,
                        opexAdjustPct = -8.0,
                        hiringBurnDelta = context.plannedHiringMonthlyCost,
                        capexDelta = 15000.0,
                        churnImpactMonths = 2,
                        pricingIncreasePct = round2(context.monthlyRevenueGrowthRatePct + 2.0),
                        collectionDelayDays = 15
                    ),
                    context = context,
                    model = model,
                    baseline = baseline,
                    updatedAt = Instant.now().toString()
                )
            )
        } else {
            customSaved
        }

        // Order is fixed: baseline, optimistic, conservative, then custom scenarios, which callers
        // finding the baseline by position or type depend on.
        return listOf(baseline, optimistic, conservative) + defaultCustomIfEmpty
    }

    fun saveScenario(
        tenantId: String,
        accountId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        request: CalderScenarioSaveRequestDto
    ): CalderScenarioDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        val guard = FinanceInputGuard(commercialRepo)
        // Names and descriptions pass through the input guard before storage and the audit
        // payload; empty results fall back to default text.
        val cleanName = guard.sanitizeCell(request.name.trim()).cleaned.ifBlank { "Custom CFO Scenario" }
        val cleanDescription = guard.sanitizeCell(request.description.trim()).cleaned
            .ifBlank { "Custom scenario saved by $accountId" }
        // A caller-supplied id is kept only when it is non-empty and lacks the "preset-" prefix,
        // so a save can never overwrite a system preset; otherwise a fresh id with the first 10
        // characters of a random UUID is issued.
        val scenarioId = request.scenarioId?.trim()
            ?.takeIf { it.isNotEmpty() && !it.startsWith("preset-") }
            ?: "calder-scen-${UUID.randomUUID().toString().take(10)}"
        val updatedAt = Instant.now().toString()

        // Rebuilds every scenario, including stored custom ones, just to obtain a baseline
        // evaluated against the same context and model as the saved scenario.
        val allPresets = listScenarios(tenantId, context, model)
        // Relies on listScenarios always placing the BASELINE preset first, so first() cannot
        // throw here; the other presets are discarded.
        val baseline = allPresets.first { it.presetType == "BASELINE" }

        val scenario = evaluateScenario(
            scenarioId = scenarioId,
            tenantId = tenantId,
            presetType = request.presetType.uppercase().ifBlank { "CUSTOM" },
            name = cleanName,
            description = cleanDescription,
            isSystemPreset = false,
            adjustments = request.adjustments,
            context = context,
            model = model,
            baseline = baseline,
            updatedAt = updatedAt
        )

        // The scenario is persisted before the audit row, and the two writes are not on a shared
        // connection, so a failed audit insert leaves the scenario saved.
        persistCustomScenario(tenantId, scenario)

        commercialRepo.insertCommercialAudit(
            tenantId = tenantId,
            actionType = "CALDER_SCENARIO_SAVED",
            objectType = "CALDER_SCENARIO",
            objectId = scenarioId,
            payload = """{"scenarioId":"$scenarioId","name":"$cleanName","accountId":"$accountId"}"""
        )

        return scenario
    }

    /** Rename a scenario (server authority). Loads the existing DTO, re-saves with
     *  the new name, preserving presetType/description/adjustments. A rename of a
     *  system preset auto-forks it (saveScenario assigns a new custom id). */
    fun renameScenario(
        tenantId: String,
        accountId: String,
        scenarioId: String,
        newName: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto
    ): CalderScenarioDto {
        val clean = FinanceInputGuard(commercialRepo).sanitizeCell(newName.trim()).cleaned
        // The check runs on the sanitised name, so a name that sanitises to blank is rejected
        // instead of falling back to the default name in saveScenario.
        require(clean.isNotBlank()) { "Scenario name is required." }
        val existing = listScenarios(tenantId, context, model).firstOrNull { it.scenarioId == scenarioId }
            ?: throw IllegalArgumentException("Scenario '$scenarioId' not found.")
        return saveScenario(
            tenantId, accountId, context, model,
            CalderScenarioSaveRequestDto(
                scenarioId = if (existing.isSystemPreset) null else existing.scenarioId,
                name = clean,
                presetType = existing.presetType,
                description = existing.description,
                adjustments = existing.adjustments
            )
        )
    }

    /** Duplicate a scenario as a new CUSTOM (user-saved) scenario with the same
     *  adjustments. */
    fun duplicateScenario(
        tenantId: String,
        accountId: String,
        scenarioId: String,
        newName: String?,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto
    ): CalderScenarioDto {
        val existing = listScenarios(tenantId, context, model).firstOrNull { it.scenarioId == scenarioId }
            ?: throw IllegalArgumentException("Scenario '$scenarioId' not found.")
        // A blank or missing name falls back to the original name with " (Copy)" appended.
        val name = newName?.trim()?.takeIf { it.isNotEmpty() } ?: "${existing.name} (Copy)"
        return saveScenario(
            tenantId, accountId, context, model,
            CalderScenarioSaveRequestDto(
                scenarioId = null, // force new id => saved as a custom scenario
                name = name,
                presetType = "CUSTOM",
                description = existing.description,
                adjustments = existing.adjustments
            )
        )
    }

    /**
     * Delete a saved CUSTOM scenario for the tenant. The audit row is written on the
     * same connection as the delete; if nothing matched, the audit is skipped.
     */
    fun deleteScenario(tenantId: String, scenarioId: String) {
        // The delete and its audit share one connection, so both are issued together.
        db.withConnection { conn ->
            val removed = deleteScenarioOnConnection(tenantId, scenarioId, conn)
            // When no row matched, no audit row is written.
            if (removed > 0) {
                commercialRepo.insertCommercialAuditOnConnection(
                    conn = conn,
                    tenantId = tenantId,
                    actionType = "CALDER_SCENARIO_DELETED",
                    objectType = "CALDER_SCENARIO",
                    objectId = scenarioId,
                    payload = """{"scenarioId":"$scenarioId"}"""
                )
            }
            // The number of removed rows is returned from the block, and this method discards it,
            // so a missing scenario is not reported to the caller.
            removed
        }
    }

}
