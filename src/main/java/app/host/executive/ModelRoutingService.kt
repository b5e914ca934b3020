package app.host.executive

import app.shared.domain.CompanyRiskClass
import app.shared.domain.ExecutiveManifest
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItemKind

/**
 * Routes an executive's work item to a model from the executive's manifest model policy.
 * High and critical risk work goes to the first escalation model; everything else to the default.
 */
class ModelRoutingService(
    private val manifestLookup: (executiveId: String) -> ExecutiveManifest?,
) {
    /**
     * escalationModelIds excludes the chosen model, so a fallback never repeats it.
     */
    data class ModelRoute(
        val executiveId: String,
        val modelId: String,
        val escalationModelIds: List<String>,
        val toolPermissions: ToolPermissions,
        val highRisk: Boolean,
    )

    fun resolve(executiveId: String, workItemKind: WorkItemKind, riskClass: CompanyRiskClass): ModelRoute {
        val manifest = manifestLookup(executiveId)
            ?: throw UnresolvedModelException("No manifest is registered for executive '$executiveId' ($workItemKind)")
        val policy = manifest.modelPolicy
        /**
         * Only HIGH and CRITICAL count as high risk.
         */
        val highRisk = riskClass == CompanyRiskClass.HIGH || riskClass == CompanyRiskClass.CRITICAL
        /**
         * High risk takes the first escalation model and falls back to the default when none is
         * listed.
         */
        val modelId = (if (highRisk) policy.escalationModelIds.firstOrNull() else null) ?: policy.defaultModelId
        /**
         * A blank chosen id throws here instead of returning an unusable route.
         */
        if (modelId.isBlank()) throw UnresolvedModelException("Executive '$executiveId' has no model for $workItemKind")
        return ModelRoute(
            executiveId = manifest.id,
            modelId = modelId,
            escalationModelIds = policy.escalationModelIds.filter { it != modelId },
            toolPermissions = manifest.toolPermissions,
            highRisk = highRisk,
        )
    }
}
