/*
 * Checks whether a stored module definition still has the exact shape of a prebuilt module: same
 * identity fields, version 1.0.0, free unlimited terms with no price reference, and the same
 * capabilities. Both capability lists become fingerprints sorted by key before comparison.
 */
package app.host.seed

import app.shared.contracts.http.BillingMetricDto
import app.shared.contracts.http.ConnectorTypeDto
import app.shared.contracts.http.EntitlementModeDto
import app.shared.contracts.http.ModuleCategoryDto
import app.shared.contracts.http.ModuleDefinitionDetailDto

/**
 * Each Triple is read as (key, name, write); the result is true only when every field matches
 * exactly.
 */
fun matchesPrebuiltModuleDefinition(
    detail: ModuleDefinitionDetailDto,
    key: String,
    name: String,
    description: String,
    category: ModuleCategoryDto,
    provider: String,
    connectorType: ConnectorTypeDto,
    riskMetadata: String,
    capabilities: List<Triple<String, String, Boolean>>,
): Boolean {
    // Sorting both sides by key makes capability declaration order irrelevant, though stable
    // sorting keeps duplicate keys in their original order.
    val actualCapabilities =
        detail.declaredCapabilities
            .map {
                PrebuiltCapabilityFingerprint(
                    it.key,
                    it.name,
                    it.write,
                    it.description,
                )
            }.sortedBy { it.key }
    // Prebuilt capabilities are seeded with their name as description.
    val expectedCapabilities =
        capabilities
            .map { (capabilityKey, capabilityName, write) ->
                PrebuiltCapabilityFingerprint(
                    capabilityKey,
                    capabilityName,
                    write,
                    capabilityName,
                )
            }.sortedBy { it.key }

    // A version such as 1.0.1, or any non-null price reference, returns false even when all else
    // matches.
    return detail.key == key &&
        detail.name == name &&
        detail.description == description &&
        detail.category == category &&
        detail.provider == provider &&
        detail.connectorType == connectorType &&
        detail.version.major == 1 &&
        detail.version.minor == 0 &&
        detail.version.patch == 0 &&
        detail.commercial.entitlementMode == EntitlementModeDto.FREE &&
        detail.commercial.billingMetric == BillingMetricDto.UNLIMITED &&
        detail.commercial.priceReference == null &&
        detail.riskMetadata == riskMetadata &&
        actualCapabilities == expectedCapabilities
}
