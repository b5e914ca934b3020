package app.host.account

import app.shared.contracts.http.AccountBillingSubscriptionStateDto
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private val billingJson = Json { ignoreUnknownKeys = true }

/**
 * Decodes the control plane's billing subscription view for [expectedTenantId]. The body must be
 * JSON (bare or under `subscription`) and name that very tenant; anything else throws, so a
 * foreign or malformed answer never stands in for the tenant's billing state.
 */
fun decodeCanonicalBillingSubscription(body: String, contentType: String?, expectedTenantId: String): AccountBillingSubscriptionStateDto {
    // Parameters such as "; charset=utf-8" are ignored. A missing content type fails.
    require(contentType?.substringBefore(';')?.trim().equals("application/json", ignoreCase = true)) {
        "billing subscription response is not JSON"
    }
    val root = billingJson.parseToJsonElement(body).jsonObject
    // A subscription field that is not an object falls back to the root object.
    val node = root["subscription"] as? JsonObject ?: root
    val decoded = billingJson.decodeFromJsonElement(AccountBillingSubscriptionStateDto.serializer(), node)
    require(decoded.tenantId == expectedTenantId) { "billing subscription names another tenant" }
    // An absent period end or price passes. Only values present and negative fail.
    require((decoded.currentPeriodEndMillis ?: 0L) >= 0L && (decoded.priceAmountMinor ?: 0L) >= 0L) {
        "billing subscription carries negative values"
    }
    return decoded
}
