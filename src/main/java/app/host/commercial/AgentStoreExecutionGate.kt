/*
 * Decides whether a server-verified caller may run model inference for one store product, and
 * records the usage with the Control Plane before inference is allowed to start. Control starts at
 * a public entry that resolves the caller through the coordinator, or at an internal entry that
 * receives an already resolved caller. Both lead to one pipeline: local input checks, a purchases
 * GET, matching the entitlement, status and category checks, workspace and seat checks, agent and
 * tool coverage, a local allowance check, and then a usage-consume POST whose reply is checked
 * again. Each failed check returns a Denied decision at once, so later steps never run. The gate
 * keeps no mutable state beyond its injected collaborators.
 */
package app.host.commercial

import app.host.HostRuntime
import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ExecutiveService
import app.host.executive.ModelRoutingService
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Production gate for COLTER Agent Store model-inference execution.
 *
 * Any model-backed COLTER Agent execution path MUST call [authorizeAndConsumeForLocalWorkspace]
 * before inference. A failed gate must prevent model execution.
 *
 * Rules enforced here:
 * - Hosted caller, tenant, account, and workspace type are server-verified, never self-reported.
 * - Successful purchase (entitlement) never implies unlimited model execution.
 * - General organisation workspace seat does not unlock unpurchased store products.
 * - For paid products, an organisation seat assigned to the active account and product is required.
 * - Tool access is bounded by the purchased product and active entitlement.
 * - Entitlement state is server-side; refunded/revoked states extinguish access.
 */
class AgentStoreExecutionGate(
    private val coordinator: AccountAuthCoordinator,
    private val executiveServiceProvider: () -> ExecutiveService? = {
        runCatching { HostRuntime.executiveService }.getOrNull()
    },
    private val modelRoutingService: ModelRoutingService = ModelRoutingService { canonicalAgentId ->
        CanonicalExecutiveRuntimeRegistry.definition(canonicalAgentId)?.manifest
    },
) {
    /**
     * Resolves the server-verified caller context for the local workspace, then authorizes
     * model-inference execution against Control Plane–tracked COLTER Agent Store entitlements
     * and consumes usage allowance before inference. A caller resolution failure is returned
     * as a denial.
     */
    suspend fun authorizeAndConsumeForLocalWorkspace(
        productId: String,
        request: AgentStoreUsageConsumeRequestDto,
        requestedTenantId: String? = null,
        correlationId: String? = null,
        idempotencyKey: String? = null,
    ): AgentStoreGateDecision {
        // A caller resolution failure is passed through unchanged as a denial. The requested
        // tenant id is only a hint for the coordinator's server-side verification.
        val caller = when (val callerResult = coordinator.resolveVerifiedLocalCallerContext(requestedTenantId)) {
            is AccountAuthControlPlaneResult.Failure ->
                return AgentStoreGateDecision.Denied(callerResult.status, callerResult.code, callerResult.message)
            is AccountAuthControlPlaneResult.Success -> callerResult.value
        }
        // Runs the same pipeline that the internal entry point uses.
        return authorizeAndConsumeInternal(
            caller = caller,
            productId = productId,
            request = request,
            correlationId = correlationId,
            idempotencyKey = idempotencyKey,
        )
    }

    /**
     * Authorizes and consumes usage for an already resolved caller context.
     * Callers MUST be server-resolved; do not pass forged client identities without an authenticated session.
     */
    internal suspend fun authorizeAndConsume(
        caller: VerifiedStoreCallerContext,
        productId: String,
        request: AgentStoreUsageConsumeRequestDto,
        correlationId: String? = null,
        idempotencyKey: String? = null,
    ): AgentStoreGateDecision {
        // Skips caller resolution, so the verified context the caller passes in is the only
        // identity source.
        return authorizeAndConsumeInternal(caller, productId, request, correlationId, idempotencyKey)
    }

    // Cheap local checks come before any network call. Every denial before the usage-consume POST
    // leaves the Control Plane ledger untouched, so no allowance is spent on a request that is
    // rejected.
    private suspend fun authorizeAndConsumeInternal(
        caller: VerifiedStoreCallerContext,
        productId: String,
        request: AgentStoreUsageConsumeRequestDto,
        correlationId: String?,
        idempotencyKey: String?,
    ): AgentStoreGateDecision {
        // The trimmed id is used both for matching purchases and inside Control Plane paths, so it
        // must pass the segment check before any path is built from it.
        val store = productId.trim()
        if (!AgentStoreControlPlaneAllowlist.isSafeSegment(store)) {
            return AgentStoreGateDecision.Denied(400, "VALIDATION_ERROR", "Invalid store product identifier")
        }

        val effectiveTurns = request.effectiveTurns
        val effectiveTokens = request.effectiveTokens
        // Any negative component denies the whole request, even if another component is positive;
        // for example, turns 1 with tokens -5 is rejected.
        if (effectiveTurns < 0 || effectiveTokens < 0 || request.spendMinor < 0) {
            return AgentStoreGateDecision.Denied(422, "INVALID_USAGE_DELTA", "Store usage consumption requires a positive turn, token, or spend delta")
        }
        // Once negatives are excluded, this rejects the all-zero delta, so at least one of turns,
        // tokens or spend must be above zero.
        if (effectiveTurns == 0 && effectiveTokens == 0L && request.spendMinor == 0L) {
            return AgentStoreGateDecision.Denied(422, "INVALID_USAGE_DELTA", "Store usage consumption requires a positive turn, token, or spend delta")
        }
        // An explicit request for unlimited inference is refused with 429 before any entitlement
        // is looked up.
        if (request.requestUnlimitedInference) {
            return AgentStoreGateDecision.Denied(
                429,
                "ALLOWANCE_EXCEEDED",
                "Unlimited model inference is never granted by COLTER Agent Store products",
            )
        }

        // 1) Resolve the canonical entitlement evidence from Control Plane.
        val purchasesPath = "/tenants/${caller.workspace.tenantId}/agent-store/purchases"
        // Transport-level failures from the coordinator become denials carrying the coordinator's
        // status and code.
        val purchasesResponse = when (
            val purchasesResult = coordinator.forwardAgentStoreControlPlaneRequest(
                method = AgentStoreProxyMethod.GET,
                controlPlanePath = purchasesPath,
                hostedCaller = caller.hostedCaller,
                correlationId = correlationId,
            )
        ) {
            is AccountAuthControlPlaneResult.Failure ->
                return AgentStoreGateDecision.Denied(purchasesResult.status, purchasesResult.code, purchasesResult.message)
            is AccountAuthControlPlaneResult.Success -> purchasesResult.value
        }

        // A reply that arrives but is not 2xx is converted into the Control Plane's own error
        // status, code and message.
        if (purchasesResponse.status !in 200..299) {
            val err = parseControlPlaneError(purchasesResponse)
            return AgentStoreGateDecision.Denied(err.status, err.code, err.message)
        }

        // Parsing is scoped to the caller's tenant, and the caller's account and workspace type
        // serve as defaults. A null result means the payload is unusable, which yields 502.
        val purchases = parsePurchasesPayload(
            rawBody = purchasesResponse.body,
            expectedTenantId = caller.workspace.tenantId,
            defaultAccountId = caller.accountId,
            defaultWorkspaceType = caller.workspaceType,
        ) ?: return AgentStoreGateDecision.Denied(
            502,
            "CONTROL_PLANE_UNSAFE_RESPONSE",
            "Control Plane returned an invalid agent store purchases payload",
        )

        // A purchase matches in any of four ways: the same product id; the store id listed among
        // its unlocked product ids; the id inferred from the store id found in its covered agents;
        // or the request's canonical agent id found there. Agent comparisons ignore case, and a
        // null request id never matches.
        val inferredCanonical = inferCanonicalAgentId(store)
        val matching = purchases.filter { purchase ->
            purchase.productId == store ||
                purchase.unlockedAgentProductIds.contains(store) ||
                inferredCanonical in purchase.coveredCanonicalAgentIds.map { it.lowercase() } ||
                request.canonicalAgentId?.lowercase()?.let { canonical ->
                    canonical in purchase.coveredCanonicalAgentIds.map { it.lowercase() }
                } == true
        }

        // No matching purchase gives 403. The code is NOT_ENTITLED only for an organisation caller
        // that reports an active general seat; every other case gets NOT_PURCHASED.
        if (matching.isEmpty()) {
            val code = if (caller.workspaceType == StoreWorkspaceCustomerType.ORGANISATION &&
                request.generalWorkspaceSeatActive
            ) {
                "STORE_PRODUCT_NOT_ENTITLED"
            } else {
                "STORE_PRODUCT_NOT_PURCHASED"
            }
            // The message depends only on the workspace type, not on the general-seat flag.
            val message = if (caller.workspaceType == StoreWorkspaceCustomerType.ORGANISATION) {
                "A general organisation workspace seat does not unlock unpurchased COLTER Agent Store products"
            } else {
                "The active individual workspace does not own an entitlement for store product $store"
            }
            return AgentStoreGateDecision.Denied(403, code, message)
        }

        // Only the first refunded or revoked match is kept, and it is used only to label the
        // denial when no active match exists.
        val refundedOrRevoked = matching.firstOrNull { purchase ->
            purchase.status.uppercase() in setOf(
                "REFUNDED", "REVOKED_REFUNDED", "REVOKED", "CANCELED", "CANCELLED", "SUSPENDED", "EXPIRED",
            )
        }
        // Any ACTIVE match wins, even if another matching purchase is refunded or revoked.
        val active = matching.firstOrNull { purchase ->
            purchase.status.uppercase() == "ACTIVE"
        }
        if (active == null) {
            // The reported status comes from the first refunded or revoked match, otherwise from
            // the first match. For example, a single PENDING purchase yields
            // STORE_ENTITLEMENT_REVOKED with status PENDING.
            val status = (refundedOrRevoked?.status ?: matching.first().status).uppercase()
            val code = when (status) {
                "REFUNDED", "REVOKED_REFUNDED" -> "STORE_ENTITLEMENT_REFUNDED"
                else -> "STORE_ENTITLEMENT_REVOKED"
            }
            return AgentStoreGateDecision.Denied(
                403,
                code,
                "Store product $store access is blocked because entitlement state is $status",
            )
        }

        // Only store-product entitlements may execute, even when the status is ACTIVE.
        if (active.category != StoreCommercialCategory.COLTER_STORE_PRODUCT) {
            return AgentStoreGateDecision.Denied(
                422,
                "COMMERCIAL_CATEGORY_MISMATCH",
                "Category ${active.category} is not executable as a COLTER Agent Store product",
            )
        }

        // The licence mode is computed while the workspace checks run, and it is only reported in
        // the allowed response.
        val licenceMode = when (caller.workspaceType) {
            StoreWorkspaceCustomerType.INDIVIDUAL -> {
                // An individual caller needs the purchase tenant to equal the verified workspace
                // tenant.
                if (active.tenantId != caller.workspace.tenantId) {
                    return AgentStoreGateDecision.Denied(
                        403,
                        "WORKSPACE_MISMATCH",
                        "Store purchase does not belong to the active individual workspace",
                    )
                }
                "INDIVIDUAL_WORKSPACE"
            }
            StoreWorkspaceCustomerType.ORGANISATION -> {
                // Either the store category or the billing frequency marks a product as free,
                // compared without regard to case.
                val isFreeStoreCategory = active.storeCategory.equals("FREE_COLTER_AGENT", ignoreCase = true) ||
                    active.billingFrequency.equals("FREE", ignoreCase = true)
                // An account already listed on the purchase counts as seated without a further
                // request.
                val seatAssignedInPurchase = active.assignedAccountIds.contains(caller.accountId)
                // Free products and seats already listed on the purchase skip the Control Plane seat lookup.
                val assignedSeat = isFreeStoreCategory || seatAssignedInPurchase || verifyOrganisationAssignedSeat(
                    caller = caller,
                    productId = active.productId,
                    correlationId = correlationId,
                )
                // A general workspace seat never substitutes here; only free status, a listed
                // account or a verified seat assignment passes.
                if (!assignedSeat) {
                    return AgentStoreGateDecision.Denied(
                        403,
                        "ASSIGNED_STORE_SEAT_REQUIRED",
                        "Organisation user ${caller.accountId} does not hold an assigned seat for store product ${active.productId}; a general workspace seat cannot bypass store seat assignment",
                    )
                }
                // A purchase is labelled a bundle when it covers more than one agent or its
                // product id contains "bundle" in lower case.
                if (active.coveredCanonicalAgentIds.size > 1 || active.productId.contains("bundle")) {
                    "ORGANISATION_BUNDLE_ASSIGNED_SEAT"
                } else {
                    "ORGANISATION_ASSIGNED_SEAT"
                }
            }
        }

        // The target agent is the request's canonical id if given. Otherwise it is the id inferred
        // from the store id when the store id matched indirectly and differs from the active
        // product id, and the active purchase's own canonical id when they are equal.
        val targetCanonical = request.canonicalAgentId ?: if (store != active.productId) {
            inferredCanonical
        } else {
            active.canonicalAgentId
        }
        // Lowercasing and trimming here match the normalisation of the covered set below.
        val targetNorm = targetCanonical.trim().lowercase()
        // The covered set includes the purchase's primary canonical agent as well as its covered
        // list; blank entries are dropped so an empty id can never match.
        val covered = (active.coveredCanonicalAgentIds + active.canonicalAgentId)
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }
            .toSet()

        // The target agent must be covered by the active purchase itself, not merely by any
        // purchase that matched.
        if (!covered.contains(targetNorm)) {
            return AgentStoreGateDecision.Denied(
                403,
                "STORE_AGENT_NOT_COVERED",
                "Agent $targetNorm is not covered by store product ${active.productId}",
            )
        }

        // The executive service may be null when the host runtime lookup throws. The readiness
        // result supplies the unlocked tools used below and the model id reported on success.
        val readiness = buildExecutiveReadiness(
            canonicalAgentId = targetNorm,
            coveredAgentIds = covered.toList(),
            includedTools = active.includedTools,
            executiveService = executiveServiceProvider(),
            modelRoutingService = modelRoutingService,
        )
        // The tool check runs only when the request names a tool; requests without one skip it.
        val tool = request.effectiveToolId
        if (tool != null && tool !in readiness.unlockedTools) {
            return AgentStoreGateDecision.Denied(
                403,
                "STORE_TOOL_NOT_UNLOCKED",
                "Tool $tool is not unlocked by store product ${active.productId}@${active.productVersion}",
            )
        }

        // A product is refused when it grants unlimited inference or has a non-positive turn or
        // token limit, so a zero limit counts as unlimited rather than as fully exhausted.
        val limits = active.usageLimits
        val unlimited = limits.unlimitedInferenceAllowed ||
            limits.monthlyTurns <= 0 ||
            limits.monthlyTokenAllowance <= 0L
        if (unlimited) {
            return AgentStoreGateDecision.Denied(
                429,
                "ALLOWANCE_EXCEEDED",
                "Store product ${active.productId} must define finite model usage allowances",
            )
        }

        // The local projection uses the usage counts carried on the purchase. For example, 95 used
        // turns plus 10 requested exceeds a limit of 100 and is denied. Spend is not checked
        // locally.
        val projectedTurns = active.usedMonthlyTurns + effectiveTurns
        val projectedTokens = active.usedMonthlyTokens + effectiveTokens
        if (projectedTurns > limits.monthlyTurns || projectedTokens > limits.monthlyTokenAllowance) {
            return AgentStoreGateDecision.Denied(
                429,
                "ALLOWANCE_EXCEEDED",
                "Monthly model allowance exceeded for store product ${active.productId} " +
                    "(turns $projectedTurns/${limits.monthlyTurns}, tokens $projectedTokens/${limits.monthlyTokenAllowance})",
            )
        }

        // 2) Consume usage at the Control Plane canonical ledger before any inference.
        val consumePath = "/tenants/${caller.workspace.tenantId}/agent-store/products/$store/usage-consume"
        // The consume body is serialised as canonical JSON and includes the tool id only when one
        // was requested.
        val consumeBody = agentStoreJson.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("turns", effectiveTurns)
                // Tokens are clamped into Int range, so 3_000_000_000 is sent as 2_147_483_647.
                put("tokens", effectiveTokens.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                put("spendMinor", request.spendMinor)
                if (tool != null) put("toolId", tool)
            },
        )

        // The idempotency key comes first from the explicit argument, then from the request's
        // invocation key, and otherwise is a fresh random UUID that differs on every call.
        val consumeJson = when (
            val consumeResult = coordinator.forwardAgentStoreControlPlaneRequest(
                method = AgentStoreProxyMethod.POST,
                controlPlanePath = consumePath,
                canonicalJsonBody = consumeBody,
                hostedCaller = caller.hostedCaller,
                correlationId = correlationId,
                idempotencyKey = idempotencyKey ?: request.invocationKey ?: UUID.randomUUID().toString(),
            )
        ) {
            is AccountAuthControlPlaneResult.Failure -> {
                // An allowance failure is recognised by either its code or its message text and is
                // always reported as 429.
                if (consumeResult.code == "ALLOWANCE_EXCEEDED" || consumeResult.message.contains("ALLOWANCE_EXCEEDED")) {
                    return AgentStoreGateDecision.Denied(429, "ALLOWANCE_EXCEEDED", consumeResult.message)
                }
                return AgentStoreGateDecision.Denied(consumeResult.status, consumeResult.code, consumeResult.message)
            }
            is AccountAuthControlPlaneResult.Success -> consumeResult.value
        }

        // A non-2xx consume reply maps allowance errors to 429 and tool errors to 403
        // STORE_TOOL_NOT_UNLOCKED; any other error passes through as the Control Plane reported
        // it.
        if (consumeJson.status !in 200..299) {
            val err = parseControlPlaneError(consumeJson)
            if (err.code == "ALLOWANCE_EXCEEDED" || err.message.contains("ALLOWANCE_EXCEEDED")) {
                return AgentStoreGateDecision.Denied(429, "ALLOWANCE_EXCEEDED", err.message)
            }
            if (err.code == "TOOL_NOT_UNLOCKED" || err.message.contains("TOOL_NOT_UNLOCKED")) {
                return AgentStoreGateDecision.Denied(403, "STORE_TOOL_NOT_UNLOCKED", err.message)
            }
            return AgentStoreGateDecision.Denied(err.status, err.code, err.message)
        }

        // A body that cannot be parsed, or that parses to something other than a JSON object, is
        // treated as unsafe and yields 502.
        val json = runCatching { agentStoreJson.parseToJsonElement(consumeJson.body).jsonObject }.getOrNull()
            ?: return AgentStoreGateDecision.Denied(
                502,
                "CONTROL_PLANE_UNSAFE_RESPONSE",
                "Control Plane returned an unreadable usage-consume response",
            )

        // The tenant is compared only when the reply includes one; a missing tenantId is accepted.
        val tenantId = json.optString("tenantId")
        if (tenantId != null && tenantId != caller.workspace.tenantId) {
            return AgentStoreGateDecision.Denied(
                502,
                "CONTROL_PLANE_UNSAFE_RESPONSE",
                "Control Plane usage-consume response tenant mismatch",
            )
        }

        // A reply without an allowed field counts as allowed.
        val allowed = json.optBoolean("allowed") ?: true
        if (!allowed) {
            val code = json.optString("code") ?: "ALLOWANCE_EXCEEDED"
            val msg = json.optString("message") ?: "Control Plane rejected store product usage consumption"
            // A rejection becomes 429 ALLOWANCE_EXCEEDED when the code or message names the
            // allowance, and otherwise 403 with the reply's own code.
            val status = if (code == "ALLOWANCE_EXCEEDED" || msg.contains("ALLOWANCE_EXCEEDED")) 429 else 403
            return AgentStoreGateDecision.Denied(status, if (status == 429) "ALLOWANCE_EXCEEDED" else code, msg)
        }

        // The remaining-allowance block is used only when it is a JSON object; any other shape
        // falls back to top-level fields and local values.
        val remainingObj = json["remainingAllowance"]
        val remainingFromCp = (remainingObj as? JsonObject)?.let { parseUsageAllowanceDto(it) }

        // Limits from the Control Plane reply take precedence over the limits stored on the local
        // purchase.
        val cpMonthlyTurnsLimit = remainingFromCp?.monthlyTurnsLimit ?: limits.monthlyTurns
        val cpMonthlyTokenLimit = remainingFromCp?.monthlyTokenAllowanceLimit?.toLong() ?: limits.monthlyTokenAllowance
        // Used counts come first from the remaining-allowance block, then from the top-level
        // usedMonthly fields, and last from the local projection computed earlier.
        val cpUsedTurns = remainingFromCp?.monthlyTurnsConsumed
            ?: (json.optInt("usedMonthlyTurns") ?: (active.usedMonthlyTurns + effectiveTurns))
        val cpUsedTokens = remainingFromCp?.monthlyTokensConsumed?.toLong()
            ?: (json.optLong("usedMonthlyTokens") ?: (active.usedMonthlyTokens + effectiveTokens))
        // This check runs after the consume POST has already succeeded, so a denial here is
        // reported even though the ledger may already have recorded the usage.
        if (cpUsedTurns > cpMonthlyTurnsLimit || cpUsedTokens > cpMonthlyTokenLimit) {
            return AgentStoreGateDecision.Denied(
                429,
                "ALLOWANCE_EXCEEDED",
                "Control Plane reported exhausted model allowance for ${active.productId}",
            )
        }

        // When the reply gives no remaining value it is derived as limit minus used, floored at
        // zero; for example, limit 100 and used 40 gives 60.
        val remainingTurns = remainingFromCp?.monthlyTurnsRemaining
            ?: (cpMonthlyTurnsLimit - cpUsedTurns).coerceAtLeast(0)
        val remainingTokens = remainingFromCp?.monthlyTokensRemaining?.toLong()
            ?: (cpMonthlyTokenLimit - cpUsedTokens).coerceAtLeast(0L)
        // The period key is read from the top level first, then from the allowance block, and
        // otherwise defaults to CURRENT_MONTH.
        val periodKey = json.optString("periodKey") ?: remainingFromCp?.periodKey ?: "CURRENT_MONTH"

        // Workspace id is reported as the tenant id, and the product id is the trimmed request id
        // rather than the active product id. In the fallback allowance, the spend figures reflect
        // only this request's spend against the product's maximum, with zero used when that
        // maximum is absent.
        return AgentStoreGateDecision.Allowed(
            AgentStoreUsageConsumeResponseDto(
                allowed = true,
                usageEntryId = json.optString("usageEntryId"),
                accountId = json.optString("accountId") ?: caller.accountId,
                tenantId = caller.workspace.tenantId,
                workspaceId = caller.workspace.tenantId,
                workspaceType = caller.workspaceType,
                productId = store,
                canonicalAgentId = targetNorm,
                productVersion = active.productVersion,
                periodKey = periodKey,
                entitlementState = active.status.uppercase(),
                licenceMode = licenceMode,
                unlockedTools = readiness.unlockedTools,
                modelRoutingModelId = readiness.defaultModelId,
                turnsConsumedThisCall = json.optInt("turnsConsumedThisCall") ?: effectiveTurns,
                tokensConsumedThisCall = json.optInt("tokensConsumedThisCall") ?: effectiveTokens.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                spendMinorConsumedThisCall = json.optLong("spendMinorConsumedThisCall") ?: request.spendMinor,
                usedMonthlyTurns = cpUsedTurns,
                remainingMonthlyTurns = remainingTurns,
                usedMonthlyTokens = cpUsedTokens,
                remainingMonthlyTokens = remainingTokens,
                remainingAllowance = remainingFromCp ?: AgentStoreUsageAllowanceDto(
                    periodKey = periodKey,
                    monthlyTurnsLimit = cpMonthlyTurnsLimit,
                    monthlyTurnsConsumed = cpUsedTurns,
                    monthlyTurnsRemaining = remainingTurns,
                    monthlyTokenAllowanceLimit = cpMonthlyTokenLimit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    monthlyTokensConsumed = cpUsedTokens.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    monthlyTokensRemaining = remainingTokens.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    maxMonthlySpendMinorLimit = limits.maxMonthlySpendMinor ?: 0,
                    monthlySpendMinorConsumed = request.spendMinor,
                    monthlySpendMinorRemaining = ((limits.maxMonthlySpendMinor ?: 0) - request.spendMinor).coerceAtLeast(0),
                ),
            ),
        )
    }

    // Any failure in seat verification returns false, so a transport or parse problem shows up as
    // a missing seat, not as a separate error.
    private suspend fun verifyOrganisationAssignedSeat(
        caller: VerifiedStoreCallerContext,
        productId: String,
        correlationId: String?,
    ): Boolean {
        val seatsPath = "/tenants/${caller.workspace.tenantId}/agent-store/products/$productId/seats"
        val seatsResult = coordinator.forwardAgentStoreControlPlaneRequest(
            method = AgentStoreProxyMethod.GET,
            controlPlanePath = seatsPath,
            hostedCaller = caller.hostedCaller,
            correlationId = correlationId,
        )
        // A coordinator failure of any kind means no seat is confirmed.
        val response = (seatsResult as? AccountAuthControlPlaneResult.Success)?.value ?: return false
        if (response.status !in 200..299) return false
        // Assignments are parsed in the scope of the caller's tenant and this product; a null
        // result counts as no seat.
        val assignments = parseSeatAssignmentDtos(response.body, caller.workspace.tenantId, productId) ?: return false
        // A seat counts only if it belongs to the caller's account and has an ACTIVE, ASSIGNED or
        // ASSIGNED_SEAT status, compared after uppercasing.
        return assignments.any { seat ->
            seat.memberAccountId == caller.accountId && seat.status.uppercase() in setOf("ACTIVE", "ASSIGNED", "ASSIGNED_SEAT")
        }
    }
}
