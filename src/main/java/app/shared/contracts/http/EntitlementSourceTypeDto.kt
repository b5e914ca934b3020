/*
 * Entitlement source origins, serialized by constant name; renaming a constant changes the wire
 * value.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class EntitlementSourceTypeDto {
    FREE,
    TRIAL,
    SUBSCRIPTION,
    BUNDLE,
    PLAN,
    ENTERPRISE,
    MANUAL_GRANT,
    PROMOTION,
    EXTERNAL_BILLING,
    DEV_PROVISIONING,
    LICENSE,
}
