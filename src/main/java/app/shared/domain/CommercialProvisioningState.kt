package app.shared.domain

import kotlinx.serialization.Serializable

/** The commercial provisioning ladder, in order, followed by the exit states. */
@Serializable
enum class CommercialProvisioningState {
    /**
     * CommercialProvisioningTransitions repeats this ladder order in its own list, so a new step
     * must be added to both.
     */
    CUSTOMER_CREATED,
    TENANT_CREATED,
    COMPANY_REALITY_CREATED,
    EXECUTIVE_SELECTED,
    COMMERCIAL_TERMS_ACCEPTED,
    PAYMENT_PENDING,
    PAYMENT_VERIFIED,
    ENTITLEMENT_ISSUED,
    EXECUTIVE_INSTANCE_PROVISIONED,
    MANDATE_DEFINED,
    AUTONOMY_DEFINED,
    REQUIRED_INTEGRATIONS_READY,
    ACTIVATED,
    OPERATING,
    CANCELLED,
    OFFBOARDING,
    OFFBOARDED,
}
