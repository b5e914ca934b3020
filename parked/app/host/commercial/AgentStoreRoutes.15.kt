package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountWorkspace
import app.host.account.CanonicalEnterpriseRole
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

val agentStoreJson = Json { ignoreUnknownKeys = true }

fun parseUsageAllowanceDto(obj: JsonObject): AgentStoreUsageAllowanceDto = AgentStoreUsageAllowanceDto(
    periodKey = obj.optString("periodKey") ?: "CURRENT_MONTH",
    monthlyTurnsLimit = obj.optInt("monthlyTurnsLimit") ?: 0,
    monthlyTurnsConsumed = obj.optInt("monthlyTurnsConsumed") ?: 0,
    monthlyTurnsRemaining = obj.optInt("monthlyTurnsRemaining") ?: 0,
    monthlyTokenAllowanceLimit = obj.optInt("monthlyTokenAllowanceLimit") ?: 0,
    monthlyTokensConsumed = obj.optInt("monthlyTokensConsumed") ?: 0,
    monthlyTokensRemaining = obj.optInt("monthlyTokensRemaining") ?: 0,
    maxMonthlySpendMinorLimit = obj.optInt("maxMonthlySpendMinorLimit") ?: 0,
    monthlySpendMinorConsumed = obj.optLong("monthlySpendMinorConsumed") ?: 0L,
    monthlySpendMinorRemaining = obj.optLong("monthlySpendMinorRemaining") ?: 0L,
)

/**
 * Parse a workspace response. Accepts two shapes:
 * 1. `{"workspace": {...}}` — the workspace wrapped in a `workspace` node.
 * 2. `{"tenantId": ..., ...}` — the workspace fields at the top level.
 *
 * The role is taken from `role`, then `canonicalEnterpriseRole`, defaulting to `OWNER`.
 * Returns null when the body cannot be parsed or a required field is missing.
 */
private fun parseWorkspaceJson(rawBody: String): AccountWorkspace? = runCatching {
    val obj = agentStoreJson.parseToJsonElement(rawBody).jsonObject
    val workspaceObj = obj["workspace"]?.let { it as? JsonObject } ?: obj
    val rawRole = workspaceObj.optString("role")
        ?: workspaceObj.optString("canonicalEnterpriseRole")
        ?: "OWNER"
    val rawTenantType = workspaceObj.optString("tenantType") ?: return null
    val workspaceId = workspaceObj.optString("tenantId") ?: return null
    val name = workspaceObj.optString("name") ?: return null
    val status = workspaceObj.optString("status") ?: return null
    val canonical = CanonicalEnterpriseRole.normalizeOrEcho(rawRole)
    val display = CanonicalEnterpriseRole.displayNameFor(rawRole)
    AccountWorkspace(
        tenantId = workspaceId,
        tenantType = rawTenantType,
        name = name,
        status = status,
        role = rawRole,
        canonicalEnterpriseRole = canonical,
        enterpriseRoleDisplayName = display,
        membershipId = workspaceObj.optString("membershipId"),
        licenceStatus = workspaceObj.optString("licenceStatus"),
        licenceProductKey = workspaceObj.optString("licenceProductKey")
            ?: workspaceObj.optString("tier"),
        seatRequestedAtMillis = workspaceObj.optLong("seatRequestedAtMillis"),
        accountClassification = workspaceObj.optString("accountClassification")
            ?: rawTenantType,
    )
}.getOrNull()

private fun resolveOrganisationWorkspaceFromTenantPayload(
    rawBody: String,
    expectedTenantId: String,
    callerAccountId: String,
): AccountAuthControlPlaneResult<AccountWorkspace> {
    val obj = runCatching { agentStoreJson.parseToJsonElement(rawBody).jsonObject }.getOrNull()
        ?: return AccountAuthControlPlaneResult.Failure(
            502,
            "CONTROL_PLANE_UNSAFE_RESPONSE",
            "Control Plane returned an invalid organisation tenant payload",
        )
    val tenant: JsonObject = obj["tenant"] as? JsonObject
        ?: obj["workspace"] as? JsonObject
        ?: obj
    val callerMembership: JsonObject? =
        obj["callerMembership"] as? JsonObject
            ?: tenant["callerMembership"] as? JsonObject
    val memberships: JsonArray? = obj["memberships"] as? JsonArray ?: tenant["memberships"] as? JsonArray
    val membershipEntry: JsonObject? = callerMembership
        ?: memberships
            ?.mapNotNull { it as? JsonObject }
            ?.firstOrNull { entry ->
                val entryAccountId = entry.optString("accountId")
                    ?: entry.optString("memberAccountId")
                entryAccountId == callerAccountId
            }
    if (memberships != null && membershipEntry == null) {
        val hasAnyRole = tenant.optString("role") != null
            || obj.optString("role") != null
            || obj.optString("callerRole") != null
        if (!hasAnyRole) {
            return AccountAuthControlPlaneResult.Failure(
                403,
                "MEMBERSHIP_REQUIRED",
                "Caller $callerAccountId is not a member of organisation workspace $expectedTenantId",
            )
        }
    }
    val membershipStatus =
        (membershipEntry?.optString("status")
            ?: membershipEntry?.optString("membershipStatus")
            ?: obj.optString("membershipStatus")
            ?: tenant.optString("membershipStatus")
            ?: "ACTIVE").uppercase()
    if (membershipStatus != "ACTIVE") {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "TENANT_MEMBERSHIP_INACTIVE",
            "Caller membership in organisation workspace $expectedTenantId is $membershipStatus (ACTIVE membership required)",
        )
    }
    val rawRole =
        (membershipEntry?.optString("role")
            ?: membershipEntry?.optString("canonicalEnterpriseRole")
            ?: obj.optString("callerRole")
            ?: obj.optString("role")
            ?: tenant.optString("callerRole")
            ?: tenant.optString("role")
            ?: tenant.optString("canonicalEnterpriseRole"))?.trim()
    if (rawRole.isNullOrBlank()) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "MEMBERSHIP_REQUIRED",
            "Caller does not hold an active enterprise role in organisation workspace $expectedTenantId",
        )
    }
    if (!CanonicalEnterpriseRole.isValidRole(rawRole)) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "MEMBERSHIP_REQUIRED",
            "Caller role '$rawRole' is not an enterprise workspace member role in $expectedTenantId",
        )
    }
    val tenantId = tenant.optString("tenantId") ?: tenant.optString("id") ?: expectedTenantId
    if (tenantId != expectedTenantId) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "WORKSPACE_MISMATCH",
            "Control Plane tenant payload $tenantId did not match requested workspace $expectedTenantId",
        )
    }
    val rawTenantType =
        (tenant.optString("tenantType")
            ?: tenant.optString("workspaceType")
            ?: obj.optString("tenantType")
            ?: obj.optString("workspaceType"))?.trim()
    if (rawTenantType.isNullOrBlank()) {
        return AccountAuthControlPlaneResult.Failure(
            502,
            "CONTROL_PLANE_UNSAFE_RESPONSE",
            "Control Plane tenant payload for $expectedTenantId omitted tenantType",
        )
    }
    val isOrganisation =
        rawTenantType.equals("ORGANISATION", ignoreCase = true) ||
            rawTenantType.equals("ORGANIZATION", ignoreCase = true) ||
            rawTenantType.equals("ENTERPRISE", ignoreCase = true)
    if (!isOrganisation) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE",
            "Requested workspace $expectedTenantId is not an organisation workspace ($rawTenantType)",
        )
    }
    val name =
        tenant.optString("name")
            ?: tenant.optString("displayName")
            ?: obj.optString("name")
            ?: expectedTenantId
    val status =
        (tenant.optString("status")
            ?: obj.optString("status"))?.trim()
    if (status.isNullOrBlank()) {
        return AccountAuthControlPlaneResult.Failure(
            502,
            "CONTROL_PLANE_UNSAFE_RESPONSE",
            "Control Plane tenant payload for $expectedTenantId omitted status",
        )
    }
    if (!status.equals("ACTIVE", ignoreCase = true)) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "WORKSPACE_NOT_ACTIVE",
            "Organisation workspace $expectedTenantId is in status $status (ACTIVE required)",
        )
    }
    val membershipId =
        membershipEntry?.optString("membershipId")
            ?: tenant.optString("membershipId")
            ?: obj.optString("membershipId")
    val licenceStatus =
        membershipEntry?.optString("licenceStatus")
            ?: tenant.optString("licenceStatus")
            ?: obj.optString("licenceStatus")
    val licenceProductKey =
        membershipEntry?.optString("licenceProductKey")
            ?: membershipEntry?.optString("tier")
            ?: tenant.optString("licenceProductKey")
            ?: obj.optString("licenceProductKey")
    val seatRequestedAtMillis =
        membershipEntry?.optLong("seatRequestedAtMillis")
            ?: tenant.optLong("seatRequestedAtMillis")
            ?: obj.optLong("seatRequestedAtMillis")
    val canonical = CanonicalEnterpriseRole.normalizeOrEcho(rawRole)
    val display = CanonicalEnterpriseRole.displayNameFor(rawRole)
    val accountCls = tenant.optString("accountClassification") ?: rawTenantType
    return AccountAuthControlPlaneResult.Success(
        AccountWorkspace(
            tenantId = tenantId,
            tenantType = rawTenantType,
            name = name,
            status = status,
            role = rawRole,
            canonicalEnterpriseRole = canonical,
            enterpriseRoleDisplayName = display,
            membershipId = membershipId,
            licenceStatus = licenceStatus,
            licenceProductKey = licenceProductKey,
            seatRequestedAtMillis = seatRequestedAtMillis,
            accountClassification = accountCls,
        ),
    )
}

/**
 * Normalise a raw workspace customer type string to the enum.
 * Returns null when the wire type is unknown.
 */
fun parseWorkspaceCustomerType(raw: String?): StoreWorkspaceCustomerType? {
    val normalized = raw?.trim()?.uppercase()
    return when (normalized) {
        "ORGANISATION", "ORGANIZATION", "BUSINESS", "ENTERPRISE" -> StoreWorkspaceCustomerType.ORGANISATION
        "INDIVIDUAL", "PERSONAL" -> StoreWorkspaceCustomerType.INDIVIDUAL
        else -> null
    }
}

/**
 * Accepts the first-party publisher code `COLTER` and affiliate codes that start with
 * `COLTER_` or `EXECUTIVE_`. Any other value, including an empty one, is rejected.
 */
private fun isAcceptedColterPublisher(rawPublisher: String): Boolean {
    val trimmed = rawPublisher.trim().uppercase()
    if (trimmed == "COLTER") return true
    if (trimmed.startsWith("EXECUTIVE_")) return true
    if (trimmed.startsWith("COLTER_")) return true
    return false
}

/**
 * Category-boundary check for non-store products (assessment, hosting, private and custom agents).
 * Returns `true` if the product should be excluded.
 */
fun isNonStoreCategoryProductId(productId: String): Boolean {
    val lower = productId.trim().lowercase()
    return lower.startsWith("assessment-") ||
        lower.startsWith("hosting-") ||
        lower.startsWith("private-agent-") ||
        lower.startsWith("custom-agent-")
}
