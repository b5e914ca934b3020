/*
 * Six serializable trigger kinds, encoded by name, so renaming one breaks previously stored data.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
enum class ConductorExceptionTrigger {
    SPEND_BEYOND_CLOUD_BASELINE,
    CUSTOMER_CHARGE_OR_REFUND,
    LEGAL_TEXT_CHANGE,
    DESTRUCTIVE_DELETION,
    EXTERNAL_CONTRACTUAL_COMMITMENT,
    PUBLIC_SECURITY_DISCLOSURE
}
