package app.host.commercial

import app.host.executive.RhysOperatingContract
import java.time.Instant
import java.util.UUID

/**
 * invokeTool is synchronized, so tool invocations on one instance run one at a time.
 */
class RhysRevenueExecutiveService(
    private val clock: () -> Instant,
    private val operatingContract: RhysOperatingContract,
) {
    // Invokes one bounded tool: validates the tenant and tool name, runs the matching tool,
    // saves the run record and writes an audit entry.
    @Synchronized
    fun invokeTool(
        tenantId: String,
        request: RhysToolInvocationRequest,
        actorId: String,
        correlationId: String = "rhys-tool-${UUID.randomUUID()}",
    ): RhysToolInvocationResult {
        val safeTenant = requireValidTenant(tenantId)
        // The name is trimmed and lowercased before the catalogue check, so " RHYS.Risk.Scan "
        // matches "rhys.risk.scan"; the error message still echoes the name as sent.
        val toolName = request.toolName.trim().lowercase()
        if (toolName !in operatingContract.boundedTools) {
            throw RhysRevenueValidationException(
                "UNREGISTERED_RHYS_TOOL",
                "Tool '${request.toolName}' is not in RHYS's bounded tool catalogue: ${operatingContract.boundedTools.joinToString()}",
                400,
            )
        }

        // Duration uses the wall clock rather than the injected clock, so a fixed test clock does
        // not freeze the measured duration.
        val startTimeMs = System.currentTimeMillis()
        val nowIso = clock().toString()
        val ws = workspace(safeTenant, request.dataMode, actorId, correlationId)
        // The completion timestamp is taken once, before dispatch, and is shared by the tool
        // result, the run record and the audit entry, so all three carry the same time even though
        // the tool runs afterwards.
        val completedIso = clock().toString()

        // A name that is in the catalogue but has no branch here falls through to
        // UNSUPPORTED_TOOL.
        val result = when (toolName) {
            "rhys.pipeline.summary" -> executePipelineSummaryTool(ws, completedIso)
            "rhys.opportunity.inspect" -> executeOpportunityInspectTool(ws, request.opportunityId, completedIso)
            "rhys.opportunity.qualify" -> executeOpportunityQualifyTool(ws, request.opportunityId, completedIso)
            "rhys.opportunity.stage.recommend" -> executeStageRecommendTool(ws, request.opportunityId, completedIso)
            "rhys.followup.plan" -> executeFollowupPlanTool(ws, request.opportunityId, request.accountId, completedIso)
            "rhys.proposal.draft" -> executeProposalDraftTool(safeTenant, ws, request, actorId, completedIso)
            "rhys.risk.scan" -> executeRiskScanTool(ws, completedIso)
            "rhys.account.commercial.brief" -> executeAccountBriefTool(ws, request.accountId, completedIso)
            "rhys.winloss.analyse" -> executeWinLossAnalyseTool(ws, completedIso)
            "rhys.forecast.explain" -> executeForecastExplainTool(ws, completedIso)
            "rhys.expansion.identify" -> executeExpansionIdentifyTool(ws, completedIso)
            else -> throw RhysRevenueValidationException("UNSUPPORTED_TOOL", "Unsupported tool: $toolName")
        }

        // The floor of 1 ms keeps a run that finishes within the same millisecond from recording a
        // zero duration.
        val durationMs = kotlin.math.max(1L, System.currentTimeMillis() - startTimeMs)
        // The run record is saved only after the tool returns; a tool that throws leaves no run
        // record and no audit entry.
        saveExecutiveRun(
            RhysExecutiveRunRecord(
                runId = result.runId,
                tenantId = safeTenant,
                operatingMode = "TOOL:${toolName}",
                dataMode = request.dataMode,
                accountsEvaluated = ws.accounts.size,
                opportunitiesTriaged = ws.opportunities.size,
                signalsObserved = ws.signals.size,
                recommendationsGenerated = result.recommendations.size,
                approvalsRequired = if (result.approvalRequired) 1 else 0,
                status = "SUCCEEDED",
                durationMs = durationMs,
                correlationId = correlationId,
                actorId = actorId.ifBlank { "founder" },
                headline = result.headline,
                createdAt = nowIso,
                completedAt = completedIso,
            ),
        )
        recordAudit(
            tenantId = safeTenant,
            eventType = "RHYS_TOOL_EXECUTED",
            aggregateType = "RHYS_TOOL",
            aggregateId = result.runId,
            payload = mapOf(
                "toolName" to toolName,
                "runId" to result.runId,
                "dataMode" to request.dataMode.name,
                "actorId" to actorId,
                "correlationId" to correlationId,
            ),
            nowIso = completedIso,
        )
        return result
    }

}
