package app.host.security

import java.time.Instant
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class SorenSecurityExecutiveService {


    /**
     * Synchronous JSON handler: routes an API request to the matching executive operation and turns
     * the outcome or any error into a status code and a JSON body.
     */
    fun handleApi(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        isCustomerPortal: Boolean,
        method: String,
        subPath: String,
        modeParam: String?,
        bodyText: String?,
    ): Pair<Int, String> {
        return try {
            // A blank body or a JSON array or scalar yields a null body, so every property lookup
            // below falls back to its default; malformed JSON throws and is reported as a 400 by
            // the generic handler.
            val body = bodyText?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) as? JsonObject }
            val effectivePrincipal =
                if (
                    (boolProp(body, "callerSelectedFounderFlag", false) ||
                        boolProp(body, "isFounder", false)) &&
                    !principal.isFounder
                ) {
                    // A body that claims founder status for a non-founder principal is kept as a
                    // flag with isFounder forced false, so the claim reaches
                    // verifyPrincipalAndTenant as evidence of spoofing instead of being trusted or
                    // silently dropped.
                    principal.copy(callerSelectedFounderFlag = true, isFounder = false)
                } else {
                    principal
                }
            // Tenant verification runs on the effective principal before any storage id is derived
            // or any read or write happens, so a rejected principal never touches storage.
            val displayTenantId = verifyPrincipalAndTenant(effectivePrincipal, tenantId)
            val storageTenantId = nativeStorageTenantId(displayTenantId, isCustomerPortal)
            if (!isCustomerPortal) {
                ensureCanonicalColterSecurityBaseline(storageTenantId)
            }
            // Founder authority is stripped on the customer portal even for a real founder, and
            // the principal is rebound to the storage tenant so every downstream call sees the
            // same scope.
            val scopedPrincipal = effectivePrincipal.copy(
                tenantId = storageTenantId,
                isFounder = effectivePrincipal.isFounder && !isCustomerPortal,
            )
            val dataMode = strProp(body, "dataMode", modeParam ?: "LIVE").uppercase()
            // Any data mode other than the three sandbox spellings collapses to LIVE; for example
            // "sandbox" becomes "SANDBOX" after uppercasing, while "TEST" or a typo becomes LIVE.
            val mode = if (dataMode in setOf("SANDBOX", "ALL_WITH_SANDBOX", "SYNTHETIC_TEST")) "SANDBOX" else "LIVE"
            val path = subPath.trim('/')
            val (status, jsonBody) = when {
                // GET on an empty path or "workspace" returns the whole workspace; the
                // sub-resource routes below index into the same element and assume each key is
                // present.
                method == "GET" && (path.isEmpty() || path == "workspace") ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                method == "GET" && path == "posture" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["postureScorecard"]!!
                method == "GET" && path == "assets" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["assets"]!!
                method == "GET" && path.startsWith("assets/") -> {
                    val assetId = path.removePrefix("assets/").trim()
                    // Asset ids with the platform prefix are refused on the customer portal before
                    // the lookup, so the response is a 403 regardless of whether the asset exists.
                    if (isCustomerPortal && assetId.startsWith("asset-colter-")) {
                        throw SorenSecurityException(
                            "SOREN_CROSS_TENANT_DENIED",
                            "Internal COLTER asset not accessible from customer portal.",
                        )
                    }
                    val brief = getAssetSecurityBrief(scopedPrincipal, storageTenantId, assetId, mode)
                    200 to jObj(
                        "assetId" to jStr(brief.asset.assetId),
                        "name" to jStr(brief.asset.name),
                        "assetType" to jStr(brief.asset.assetType),
                        "criticality" to jStr(brief.asset.criticality),
                        "status" to jStr(brief.asset.status),
                        "fact" to jArr(brief.fact),
                        "assessment" to jArr(brief.assessment),
                        "risk" to jArr(brief.risk),
                        "recommendation" to jArr(brief.recommendation),
                        "evidenceRefs" to jArr(brief.evidenceRefs),
                    )
                }
                method == "GET" && path == "controls" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["controls"]!!
                method == "GET" && path == "findings" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["findings"]!!
                method == "GET" && path == "risks" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["risks"]!!
                method == "GET" && path == "remediations" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["remediations"]!!
                method == "GET" && path == "activity" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["activity"]!!
                method == "POST" && path == "assets" -> {
                    registerOrUpdateAsset(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "assetId", "asset-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "name"),
                        strProp(body, "assetType", "HOST"),
                        strProp(body, "environment", "PRODUCTION"),
                        strProp(body, "owner", "axiom"),
                        strProp(body, "criticality", "HIGH"),
                        strProp(body, "internetExposure", "AUTHENTICATED_HTTPS"),
                        mode,
                        strProp(body, "status", "ACTIVE"),
                        listProp(body, "evidenceRefs"),
                    )
                    // Each successful write returns the full refreshed workspace instead of the
                    // created record, using 201 for creations and 200 for state changes.
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                // Both "controls/verify" with the id in the body and "controls/{id}/verify" with
                // the id in the path are accepted; the body form wins when the path is exactly
                // "controls/verify".
                method == "POST" && (path == "controls/verify" || (path.startsWith("controls/") && path.endsWith("/verify"))) -> {
                    val controlId = if (path == "controls/verify") strProp(body, "controlId") else
                        path.removePrefix("controls/").removeSuffix("/verify").trim()
                    verifyControl(
                        scopedPrincipal,
                        storageTenantId,
                        controlId,
                        strProp(body, "observedState", "Verified by evidence"),
                        strProp(body, "desiredStatus", strProp(body, "status", "PASS")),
                        listProp(body, "evidenceRefs"),
                    )
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                method == "POST" && path == "findings" -> {
                    createFinding(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "findingId", "fnd-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "assetId", "asset-colter-host"),
                        strProp(body, "title"),
                        strProp(body, "description", strProp(body, "title")),
                        strProp(body, "category", "APPLICATION_SECURITY"),
                        strProp(body, "severity", "HIGH"),
                        strProp(body, "remediationPriority", "P2_PLANNED"),
                        strProp(body, "likelihood", "MEDIUM"),
                        strProp(body, "impact", "HIGH"),
                        listProp(body, "evidenceRefs"),
                        strProp(body, "owner", "axiom"),
                        strProp(body, "targetDate").ifEmpty { null },
                        strProp(body, "remediationSummary", "Remediate and retest"),
                        strProp(body, "retestCriteria", "Automated/runtime verification"),
                        mode,
                    )
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                method == "POST" && path.startsWith("findings/") && path.endsWith("/status") -> {
                    val findingId = path.removePrefix("findings/").removeSuffix("/status").trim()
                    transitionFindingStatus(
                        scopedPrincipal,
                        storageTenantId,
                        findingId,
                        strProp(body, "newStatus", strProp(body, "status")),
                        listProp(body, "evidenceRefs"),
                        strProp(body, "acceptedRiskRef").ifEmpty { null },
                        strProp(body, "falsePositiveRationale").ifEmpty { null },
                        strProp(body, "duplicateOfFindingId").ifEmpty { null },
                    )
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                method == "POST" && path == "risks" -> {
                    createOrUpdateRisk(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "riskId", "risk-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "title"),
                        strProp(body, "scenario", strProp(body, "title")),
                        listProp(body, "affectedAssetIds"),
                        intProp(body, "likelihood", 3),
                        intProp(body, "impact", 4),
                        listProp(body, "controlIds"),
                        strProp(body, "treatment", "MITIGATE"),
                        strProp(body, "owner", "soren"),
                        strProp(body, "reviewDate", "2026-06-01"),
                        boolProp(body, "tenantIsolationRisk", false),
                        mode,
                        listProp(body, "evidenceRefs"),
                    )
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                method == "POST" && path.startsWith("risks/") && path.endsWith("/accept") -> {
                    // Risk acceptance is refused on the customer portal even though the principal
                    // already has founder authority stripped, giving a fixed founder-authority
                    // error code.
                    if (isCustomerPortal) {
                        throw SorenSecurityException(
                            "SOREN_FOUNDER_AUTHORITY_REQUIRED",
                            "Customer portal principals cannot accept material security risks.",
                        )
                    }
                    val riskId = path.removePrefix("risks/").removeSuffix("/accept").trim()
                    acceptRisk(
                        scopedPrincipal,
                        storageTenantId,
                        riskId,
                        strProp(body, "reason"),
                        strProp(body, "reviewDate", "2026-06-01"),
                        listProp(body, "evidenceRefs"),
                    )
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                method == "POST" && path == "remediations" -> {
                    createRemediation(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "remediationId", "rem-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "findingId"),
                        strProp(body, "ownerExecutive", "axiom"),
                        strProp(body, "action"),
                        strProp(body, "priority", "P1_URGENT"),
                        strProp(body, "targetDate").ifEmpty { null },
                        listProp(body, "evidenceRefs"),
                        boolProp(body, "retestRequired", true),
                        mode,
                    )
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                method == "POST" && path.startsWith("remediations/") && path.endsWith("/retest") -> {
                    val remediationId = path.removePrefix("remediations/").removeSuffix("/retest").trim()
                    verifyRetest(
                        scopedPrincipal,
                        storageTenantId,
                        remediationId,
                        strProp(body, "retestOutcome", "PASS"),
                        strProp(body, "retestEvidenceId"),
                    )
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                method == "POST" && path == "evidence" -> {
                    recordEvidence(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "evidenceId", "ev-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "sourceType", "RETEST"),
                        strProp(body, "sourceRef", "VerifyRetest"),
                        strProp(body, "assetId").ifEmpty { null },
                        strProp(body, "controlId").ifEmpty { null },
                        strProp(body, "findingId").ifEmpty { null },
                        Instant.now().toString(),
                        strProp(body, "result", "PASS"),
                        "FRESH",
                        strProp(body, "summary", "Verification evidence"),
                        "",
                        mode,
                    )
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                method == "POST" && path == "handoffs" -> {
                    createHandoff(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "handoffId", "hoff-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "targetExecutive", "axiom"),
                        strProp(body, "handoffCategory", "TECHNICAL_REMEDIATION"),
                        strProp(body, "subject"),
                        strProp(body, "securitySummary", strProp(body, "subject")),
                        strProp(body, "recommendedAction"),
                        strProp(body, "relatedFindingId").ifEmpty { null },
                        strProp(body, "relatedRiskId").ifEmpty { null },
                        mode,
                        listProp(body, "evidenceRefs").ifEmpty { listOf("ev-colter-auth-boundary") },
                    )
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                method == "POST" && path == "consult" -> {
                    val question = strProp(body, "question")
                    if (question.isEmpty()) {
                        throw SorenSecurityException("SOREN_VALIDATION_ERROR", "question is required.")
                    }
                    val result = consult(
                        scopedPrincipal,
                        storageTenantId,
                        SorenConsultRequest(question, mode),
                    )
                    // A customer tenant with only platform (COLTER) controls has no evidence of its own yet.
                    val customerUnknown =
                        isCustomerPortal && loadRows(1, storageTenantId, mode)
                            .none { !it.controlId.startsWith("ctrl-colter-") }
                    val displayFact =
                        if (customerUnknown) {
                            listOf(
                                "Tenant $displayTenantId platform isolation on COLTER is PASS; " +
                                    "customer-specific security evidence for $displayTenantId is UNKNOWN / NOT_YET_ASSESSED.",
                            )
                        } else {
                            result.fact
                        }
                    200 to jObj(
                        "runId" to jStr(result.runId),
                        "executiveId" to jStr("soren"),
                        "tenantId" to jStr(displayTenantId),
                        "dataMode" to jStr(mode),
                        "question" to jStr(question),
                        "answer" to jStr(
                            if (customerUnknown) {
                                // Only the first fact is used here; displayFact always holds
                                // exactly one entry in this branch.
                                val custFacts = displayFact
                                "FACT:\n- ${custFacts[0]}\n\n" +
                                    "ASSESSMENT:\n- Customer-specific controls are UNKNOWN / NOT_YET_ASSESSED.\n\n" +
                                    "RISK:\n- Absence of evidence is never reported as PASS.\n\n" +
                                    "RECOMMENDATION:\n- Record tenant-scoped security controls and evidence."
                            } else {
                                result.answer
                            },
                        ),
                        "fact" to jArr(if (customerUnknown) displayFact else result.fact),
                        "assessment" to jArr(result.assessment),
                        "risk" to jArr(result.risk),
                        "recommendation" to jArr(result.recommendation),
                        "evidenceRefs" to jArr(result.evidenceRefs),
                        "generatedAt" to jStr(Instant.now().toString()),
                    )
                }
                // Any POST under "tools/" is treated as a tool call; "tools/invoke" reads the tool
                // name from the body, otherwise the remaining path is the tool name, so an unknown
                // tool reaches invokeTool rather than the route-not-found branch.
                method == "POST" && (path == "tools/invoke" || path.startsWith("tools/")) -> {
                    val tool = if (path == "tools/invoke") strProp(body, "toolName") else path.removePrefix("tools/").trim()
                    val result = invokeTool(
                        scopedPrincipal,
                        storageTenantId,
                        SorenToolInvokeRequest(tool, mode),
                    )
                    200 to jObj(
                        "runId" to jStr(result.runId),
                        "executiveId" to jStr("soren"),
                        "toolName" to jStr(result.toolName),
                        "dataMode" to jStr(mode),
                        "status" to jStr("COMPLETED"),
                        "decisionOutcome" to jStr(result.decisionOutcome),
                        "summary" to jStr(result.explanation),
                        "fact" to jArr(result.fact),
                        "assessment" to jArr(result.assessment),
                        "risk" to jArr(result.risk),
                        "recommendation" to jArr(result.recommendation),
                        "evidenceRefs" to jArr(result.evidenceRefs),
                        "executedAt" to jStr(Instant.now().toString()),
                    )
                }
                else -> throw SorenSecurityException(
                    "SOREN_ROUTE_NOT_FOUND",
                    "Unsupported SOREN endpoint: $method /$path",
                )
            }
            status to Json.encodeToString(JsonElement.serializer(), jsonBody)
        } catch (ex: SorenSecurityException) {
            val status = when {
                ex.errorCode == "SOREN_UNAUTHENTICATED" -> 401
                // The HTTP status is derived from substrings of the error code, so a new code
                // containing SPOOFED, CROSS_TENANT, FOUNDER_AUTHORITY, SELF_ACCEPTANCE or
                // DISABLE_PROHIBITED maps to 403 and one containing NOT_FOUND maps to 404; the
                // checks run in order, so a code matching both a 403 word and NOT_FOUND gets 403.
                ex.errorCode.contains("SPOOFED") ||
                    ex.errorCode.contains("CROSS_TENANT") ||
                    ex.errorCode.contains("FOUNDER_AUTHORITY") ||
                    ex.errorCode.contains("SELF_ACCEPTANCE") ||
                    ex.errorCode.contains("DISABLE_PROHIBITED") -> 403
                // Codes with none of the listed markers, such as SOREN_VALIDATION_ERROR or
                // SOREN_ROUTE_NOT_FOUND, fall through to 400; note ROUTE_NOT_FOUND contains
                // NOT_FOUND and so becomes 404.
                ex.errorCode.contains("NOT_FOUND") -> 404
                else -> 400
            }
            status to Json.encodeToString(
                JsonElement.serializer(),
                jObj(
                    "code" to jStr(ex.errorCode),
                    "message" to jStr(ex.message),
                    "traceId" to JsonNull,
                ),
            )
        } catch (ex: Throwable) {
            400 to Json.encodeToString(
                JsonElement.serializer(),
                jObj(
                    "code" to jStr("SOREN_VALIDATION_ERROR"),
                    "message" to jStr(ex.message ?: "Invalid SOREN request"),
                    "traceId" to JsonNull,
                ),
            )
        }
    }

}
