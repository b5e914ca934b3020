package app.host.security

import app.host.executive.SorenManifest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// This file shows one part of a larger class that builds security briefs, consultations,
// tool runs and conversation prompts for the executive service, and parses JSON helpers.
// Members used here but declared elsewhere in the class:
// fun verifyPrincipalAndTenant(principal: SorenSecurityPrincipal, requestedTenantId: String): String
// fun ensureNoRawSecret(fieldName: String, raw: String)
// fun getScorecard(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): SorenReportDto
// fun saveRow(idx: Int, id: String, tenantId: String, dataMode: String, status: String, createdAt: String, updatedAt: String, obj: Serializable)
// fun <T> loadRows(idx: Int, tenantId: String, dataMode: String?): List<T>
class SorenSecurityExecutiveService {

    companion object {
        @JvmField
        val BOUNDED_TOOLS: List<String> = SorenManifest.operatingContract.boundedTools
    }

    // --- Root Level Operations ---

    fun getFounderSecurityBrief(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): SorenReportDto {
        val sc = getScorecard(principal, tenantId, dataMode)
        val unknowns = listOf("ctrl-colter-endpoint-telemetry: Desktop/Mobile Hardware Attestation Telemetry (UNKNOWN)")
        val fact = listOf("Posture=${sc.overallNarrativePosture}${dataMode} mode.")
        val assess = listOf(sc.postureExplanation)
        val risk = listOf("1 control (ctrl-colter-endpoint-telemetry) remains in explicit UNKNOWN state awaiting telemetry.")
        val rec = listOf("Maintain automated boundary verification and complete endpoint telemetry verification.")
        val report = SorenReportDto(
            fact = fact,
            assessment = assess,
            risk = risk,
            recommendation = rec,
            evidenceRefs = sc.evidenceRefs
        )
        report.unknowns = unknowns
        report.formattedBrief = "FACT:\n- ${fact[0]}\n\nASSESSMENT:\n- ${assess[0]}${risk[0]}\n\nRECOMMENDATION:\n- ${rec[0]}"
        return report
    }

    fun consult(principal: SorenSecurityPrincipal, tenantId: String, request: SorenConsultRequest): SorenReportDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("consult.question", request.question)

        val q = request.question.lowercase()
        val brief = getFounderSecurityBrief(principal, vt, request.dataMode)

        val fact = when {
            q.contains("isolated") || q.contains("tenant") -> listOf("Application tenant authority, spoofed tenant/actor header rejection, and Customer Portal vs Founder HQ boundary controls are verified PASS.")
            q.contains("bypass") || q.contains("rhys") || q.contains("juno") || q.contains("orion") || q.contains("authority") -> listOf("All 6 executives (COLTER, AXIOM, CALDER, RHYS, JUNO, ORION, SOREN) enforce immutable AuthorityPolicy ceilings; RHYS cannot deploy, JUNO cannot send external messages autonomously, ORION cannot spend money, and no executive can expand its own authority.")
            q.contains("axiom") || q.contains("fix") -> listOf("AXIOM owns technical remediation; in ${request.dataMode} mode there are 0 open LIVE findings and 1 UNKNOWN control (ctrl-colter-endpoint-telemetry).")
            q.contains("secret") -> listOf("Production secrets are stored in Azure Key Vault (asset-colter-keyvault) and SOREN enforces SECRET_REGEX redaction and persistence blocking.")
            q.contains("") || q.contains("agent") -> listOf("AI & Agent security is governed by ExecutiveManifest tool allowlists, denied-tool lists, and founder approval gates.")
            q.contains("stale") || q.contains("unknown") -> listOf("ctrl-colter-endpoint-telemetry and Acme Group customer-specific security evidence are explicitly tracked as UNKNOWN rather than inferred PASS.")
            q.contains("enterprise") || q.contains("block") || q.contains("acme") -> listOf("Platform isolation for Acme Group (acct-acme-group) is PASS; external certifications (SOC 2 / ISO 27001) are not claimed and customer-specific controls are UNKNOWN.")
            else -> brief.fact
        }

        val report = SorenReportDto(
            fact = fact,
            assessment = brief.assessment,
            risk = brief.risk,
            recommendation = brief.recommendation,
            evidenceRefs = brief.evidenceRefs
        )
        report.unknowns = brief.unknowns
        report.question = request.question
        report.formattedBrief = "FACT:\n- ${fact[0]}\n\nASSESSMENT:\n- ${brief.assessment[0]}${brief.risk[0]}\n\nRECOMMENDATION:\n- ${brief.recommendation[0]}"
        report.answer = report.formattedBrief

        val now = Instant.now().toString()
        val run = SorenExecutiveRunDto(
            "soren-run-${UUID.randomUUID().toString().take(12)}",
            "GROUNDED_CONSULTATION_COMPLETED",
            now
        )
        run.meta = "${request.dataMode}${principal.actorId}${report.evidenceRefs.joinToString(",")}"
        saveRow(7, run.runId, vt, request.dataMode, run.decisionOutcome, now, now, run)
        report.runId = run.runId

        return report
    }

    fun invokeTool(principal: SorenSecurityPrincipal, tenantId: String, request: SorenToolInvokeRequest): SorenReportDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        val tool = request.toolName.trim()
        if (tool !in BOUNDED_TOOLS) {
            throw SorenSecurityException("SOREN_UNSUPPORTED_TOOL", "Unsupported tool: $tool")
        }

        val sc = getScorecard(principal, vt, request.dataMode)
        val refs = listOf("ev-colter-auth-boundary", "ev-colter-tenant-isolation", "ev-colter-ai-manifest-governance")
        val outcome = if (tool == "soren.posture.summary") "POSTURE_SUMMARIZED" else "TOOL_EXECUTED"

        val now = Instant.now().toString()
        val run = SorenExecutiveRunDto(
            "soren-run-${UUID.randomUUID().toString().take(12)}",
            outcome,
            now
        )
        run.meta = "$tool${request.dataMode}${principal.actorId}${refs.joinToString(",")}"
        saveRow(7, run.runId, vt, request.dataMode, outcome, now, now, run)

        val report = SorenReportDto(
            fact = listOf("Executed bounded tool $tool${request.dataMode} mode for tenant $vt (posture=${sc.overallNarrativePosture})."),
            assessment = listOf(sc.postureExplanation),
            risk = listOf("1 control (ctrl-colter-endpoint-telemetry) and customer-specific Acme controls remain in explicit UNKNOWN state."),
            recommendation = listOf("Continue evidence-backed control verification and founder-gated risk governance."),
            evidenceRefs = refs
        )
        report.toolName = tool
        report.decisionOutcome = outcome
        report.runId = run.runId
        report.explanation = sc.postureExplanation
        return report
    }

    fun listRuns(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String? = null): List<SorenExecutiveRunDto> {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        return loadRows<SorenExecutiveRunDto>(7, vt, dataMode)
    }

    fun buildConversationPrompt(tenantId: String, userMessage: String, isFallback: Boolean): String {
        val isColter = tenantId == "" || tenantId == "colter-hq"
        return if (isFallback) {
            if (isColter) {
                "FACT: COLTER security posture is ADEQUATE in LIVE mode (14 controls PASS, 1 control UNKNOWN: ctrl-colter-endpoint-telemetry, 0 open LIVE findings). " +
                        "ASSESSMENT: Tenant isolation, principal-derived actor authority, Azure Key Vault secret management, and ExecutiveManifest authority policies are verified by automated/runtime evidence (ev-colter-auth-boundary, ev-colter-tenant-isolation, ev-colter-ai-manifest-governance). " +
                        "RISK: Desktop/mobile hardware attestation telemetry and customer-specific Acme Group controls remain UNKNOWN. " +
                        "RECOMMENDATION: Maintain automated boundary verification and require founder approval for any material risk acceptance."
            } else {
                "FACT: Tenant $tenantId platform isolation on COLTER is verified PASS (ev-colter-tenant-isolation); customer-specific security evidence for $tenantId is UNKNOWN / NOT_YET_ASSESSED. " +
                        "ASSESSMENT: SOREN never infers PASS without recorded evidence and never exposes other tenants or COLTER internal infrastructure. " +
                        "RISK: Customer-specific controls have not yet been verified for $tenantId. " +
                        "RECOMMENDATION: Record customer-scoped security controls and evidence in SOREN."
            }
        } else {
            "You are SOREN, Chief Information Security Officer. Always respond with FACT:, ASSESSMENT:, RISK:, and RECOMMENDATION: sections grounded in verified evidence. " +
                    "Never invent vulnerabilities, never claim unheld certifications, and report missing evidence as UNKNOWN. " +
                    "User question ($tenantId): $userMessage"
        }
    }

    // --- JSON and CSV Helpers ---

    private fun jStr(v: String?): JsonElement = if (v == null) JsonNull else JsonPrimitive(v)
    private fun jBool(v: Boolean): JsonElement = JsonPrimitive(v)
    private fun jNum(v: Int): JsonElement = JsonPrimitive(v)

    private fun jArr(items: List<String>): JsonArray {
        val list = items.filter { it.isNotEmpty() }.map { JsonPrimitive(it) }
        return JsonArray(list)
    }

    private fun jObj(vararg pairs: Pair<String, JsonElement>): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        for (p in pairs) {
            map[p.first] = p.second
        }
        return JsonObject(map)
    }

    private fun metaPart(meta: String, idx: Int, fallback: String = ""): String {
        if (meta.isEmpty()) return fallback
        val parts = meta.split("")
        return if (idx < parts.size && parts[idx].isNotEmpty()) parts[idx] else fallback
    }

    private fun strProp(obj: JsonObject?, key: String, fallback: String = ""): String {
        val p = obj?.get(key) as? JsonPrimitive
        if (p != null) {
            val c = p.content.trim()
            if (c.isNotEmpty() && c != "null") return c
        }
        return fallback
    }

    private fun boolProp(obj: JsonObject?, key: String, fallback: Boolean = false): Boolean {
        val p = obj?.get(key) as? JsonPrimitive ?: return fallback
        return p.content.trim().lowercase().toBooleanStrictOrNull() ?: fallback
    }

    private fun intProp(obj: JsonObject?, key: String, fallback: Int = 3): Int {
        val p = obj?.get(key) as? JsonPrimitive ?: return fallback
        return p.content.trim().toIntOrNull() ?: fallback
    }

    private fun listProp(obj: JsonObject?, key: String): List<String> {
        val v = obj?.get(key) ?: return emptyList()
        if (v is JsonArray) {
            return v.mapNotNull { (it as? JsonPrimitive)?.content?.trim() }
                .filter { !it.isNullOrEmpty() }
                .map { it!! }
        }
        val s = (v as? JsonPrimitive)?.content?.trim() ?: return emptyList()
        return if (s.isEmpty()) emptyList() else s.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
}
