package app.host.executive

import app.host.governance.KillSwitchRegistry
import app.host.persistence.Database
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.KillSwitch
import java.sql.Connection
import java.util.Locale
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class ConductorOperatingEngine(
    private val db: Database,
    private val killSwitchRegistry: KillSwitchRegistry?,
    private val clock: () -> Instant,
    private val json: Json,
) {
    private fun mergeEvidence(item: ConductorWorkItem, update: ConductorStageEvidence?): ConductorWorkItem {
        if (update == null) return item
        // Evidence fields are sticky: a null in the update keeps the stored value, so a partial
        // update never erases earlier receipts.
        val current = item.stageEvidence
        return item.copy(
            stageEvidence = current.copy(
                mergeCommitSha = update.mergeCommitSha ?: current.mergeCommitSha,
                testSummary = update.testSummary ?: current.testSummary,
                reviewSummary = update.reviewSummary ?: current.reviewSummary,
                deploymentApplicable = update.deploymentApplicable,
                deploymentReceipt = update.deploymentReceipt ?: current.deploymentReceipt,
                verificationSummary = update.verificationSummary ?: current.verificationSummary,
                learningNote = update.learningNote ?: current.learningNote,
                evidenceRefs = (current.evidenceRefs + update.evidenceRefs).distinct(),
            ),
        )
    }

    private fun buildStructuredApprovalSummary(item: ConductorWorkItem): String {
        val c = item.classification
        // CRITICAL and HIGH share the warning tone; every other tier falls back to violet.
        val riskTone = when (c.riskTier) {
            ConductorRiskTier.CRITICAL, ConductorRiskTier.HIGH -> "warn"
            else -> "violet"
        }
        // Empty when there are no triggers, which yields an empty string for the exception
        // boundary fact.
        val triggerLabels = c.exceptionTriggers.joinToString(", ") { humaniseTrigger(it) }
        
        // Hand-built approval metadata JSON; every dynamic value is encoded as a JSON string
        val metaJson = buildString {
            append("{")
            append("\"schemaVersion\":1,")
            append("\"category\":${json.encodeToString(String.serializer(), "Conductor Exception")},")
            append("\"categoryTone\":${json.encodeToString(String.serializer(), riskTone)},")
            append("\"title\":${json.encodeToString(String.serializer(), item.title)},")
            append("\"lead\":${json.encodeToString(String.serializer(), c.plainEnglishSummary)},")
            // Locale.ROOT keeps the uppercase mention stable regardless of the host's default
            // locale.
            append("\"requestedByLabel\":${json.encodeToString(String.serializer(), "COLTER Conductor (@${c.assignedExecutive.uppercase(Locale.ROOT)})")},")
            append("\"riskLevel\":${json.encodeToString(String.serializer(), c.riskTier.name)},")
            append("\"businessImpact\":${json.encodeToString(String.serializer(), c.businessImpact)},")
            append(
                "\"askColterPrompt\":${json.encodeToString(
                    String.serializer(),
                    "@COLTER Explain the risk, business impact, and safer alternatives for exception approval ${item.itemId} (${item.title}).",
                )},",
            )
            append("\"keyFacts\":[")
            append("{\"label\":\"Risk level\",\"value\":${json.encodeToString(String.serializer(), c.riskTier.name)}},")
            append("{\"label\":\"Business impact\",\"value\":${json.encodeToString(String.serializer(), c.businessImpact)}},")
            append("{\"label\":\"Exception boundary\",\"value\":${json.encodeToString(String.serializer(), triggerLabels)}},")
            append("{\"label\":\"Product & repository\",\"value\":${json.encodeToString(String.serializer(), "${c.product} (${c.repository})")}},")
            append("{\"label\":\"Workflow action\",\"value\":\"Approving automatically resumes the waiting Conductor workflow\"}")
            append("],")
            append("\"whatHappens\":[")
            append(json.encodeToString(String.serializer(), "COLTER Conductor automatically resumes work item ${item.itemId} from WAITING_FOR_FOUNDER_APPROVAL into EXECUTE.")).append(",")
            append(json.encodeToString(String.serializer(), "Assigned executive @${c.assignedExecutive.uppercase(Locale.ROOT)} executes within single-use approval authority and records test, review, merge, and verification receipts."))
            append("],")
            append("\"beforeYouApprove\":[")
            append(json.encodeToString(String.serializer(), "Confirm the business impact: ${c.businessImpact}")).append(",")
            append(json.encodeToString(String.serializer(), "Rejecting halts this workflow cleanly and releases all repository locks without side effects."))
            append("],")
            append("\"technicalDetails\":[")
            append("{\"label\":\"Conductor item ID\",\"value\":${json.encodeToString(String.serializer(), item.itemId)},\"mono\":true},")
            append("{\"label\":\"Intake source\",\"value\":${json.encodeToString(String.serializer(), "${item.source.name} (${item.externalRef})")},\"mono\":true},")
            append("{\"label\":\"Repository & scope\",\"value\":${json.encodeToString(String.serializer(), "${c.repository} @ ${item.targetScope}")},\"mono\":true},")
            append("{\"label\":\"Assigned executive\",\"value\":${json.encodeToString(String.serializer(), "@${c.assignedExecutive}")},\"mono\":true},")
            append("{\"label\":\"Correlation ID\",\"value\":${json.encodeToString(String.serializer(), item.correlationId)},\"mono\":true}")
            append("]")
            append("}")
        }
        // The marker line separates the plain summary from the metadata JSON, so a reader can
        // split on it; the JSON itself must not contain that exact marker, which holds here
        // because newlines inside encoded strings are escaped.
        return c.plainEnglishSummary + "\n---COLTER_APPROVAL_META_V1---\n" + metaJson
    }

    private fun humaniseTrigger(trigger: ConductorExceptionTrigger): String {
        return when (trigger) {
            ConductorExceptionTrigger.SPEND_BEYOND_CLOUD_BASELINE -> "Spend beyond cloud baseline"
            ConductorExceptionTrigger.CUSTOMER_CHARGE_OR_REFUND -> "Customer charge or refund"
            ConductorExceptionTrigger.LEGAL_TEXT_CHANGE -> "Legal text change"
            ConductorExceptionTrigger.DESTRUCTIVE_DELETION -> "Destructive deletion"
            ConductorExceptionTrigger.EXTERNAL_CONTRACTUAL_COMMITMENT -> "External contractual commitment"
            ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE -> "Public security disclosure"
        }
    }

    /**
     * Only fills gaps: executives that already have a stored level are left untouched, so running
     * this repeatedly is harmless.
     */
    private fun ensureDefaultOperatingLevels(tenantId: String) {
        val existing = loadOperatingLevelsInternal(tenantId).associateBy { it.executiveId }
        // One timestamp is taken up front so every default created in this pass shares the same
        // updatedAt.
        val nowIso = clock().toString()
        CanonicalExecutiveCatalogue.roster.forEach { exec ->
            if (!existing.containsKey(exec.id)) {
                // New executives start with no capabilities, zero budget, zero spend cap and zero
                // scheduled tasks, so nothing can act until a level is set explicitly.
                val defaultRecord = ExecutiveOperatingLevelRecord(
                    tenantId = tenantId,
                    executiveId = exec.id,
                    operatingLevel = ExecutiveOperatingLevel.ADVISORY_ONLY,
                    enabledCapabilities = emptyList(),
                    monthlyBudgetCents = 0,
                    dailySpendCapUsd = 0.0,
                    maxScheduledTasks = 0,
                    activeWorkspaceArea = null,
                    activeKillSwitch = false,
                    setByUserId = "system-bootstrap",
                    rationale = "Default fail-closed ADVISORY_ONLY posture (#250 COL-EXEC-OPERATING-LEVELS).",
                    updatedAt = nowIso,
                )
                saveOperatingLevelInternal(defaultRecord)
            }
        }
    }

    /**
     * Relies on the declaration order of ConductorStage: every stage declared from ASSIGN through
     * VERIFY inclusive counts, so reordering or inserting enum values changes this result.
     */
    private fun isExecutionActive(item: ConductorWorkItem): Boolean {
        return item.runState == ConductorRunState.ACTIVE &&
            item.stage.ordinal >= ConductorStage.ASSIGN.ordinal &&
            item.stage.ordinal <= ConductorStage.VERIFY.ordinal
    }

    /**
     * Either source is enough to freeze the tenant; with no registry configured only the stored
     * flag decides.
     */
    private fun isKillSwitchEngaged(tenantId: String): Boolean {
        val storedEngaged = loadControlStateInternal(tenantId).first
        val registryEngaged = killSwitchRegistry?.isEngaged(KillSwitch.TENANT_FREEZE, tenantId) ?: false
        return storedEngaged || registryEngaged
    }

    /**
     * Positional tuple for the control-state row; only first is read here, as the stored
     * kill-switch flag.
     */
    private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

    private fun loadControlStateInternal(tenantId: String): Quad<Boolean, String?, Double, Int> = db.withConnection { c: Connection ->
        db.loadControlStateRow(tenantId, c)
    }

    private fun saveControlKillSwitchInternal(tenantId: String, active: Boolean, reason: String?, updatedAt: String): Int = db.withConnection { c: Connection ->
        db.saveControlKillSwitchRow(this, tenantId, active, reason, updatedAt, c)
    }
}
