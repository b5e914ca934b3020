/*
 * Decides whether a move between two provisioning states is allowed. isLegal first tries a single
 * forward step on the ladder, then the cancel exit, then the offboarding exits.
 */
package app.shared.domain

import app.shared.domain.CommercialProvisioningState.ACTIVATED
import app.shared.domain.CommercialProvisioningState.AUTONOMY_DEFINED
import app.shared.domain.CommercialProvisioningState.CANCELLED
import app.shared.domain.CommercialProvisioningState.COMMERCIAL_TERMS_ACCEPTED
import app.shared.domain.CommercialProvisioningState.COMPANY_REALITY_CREATED
import app.shared.domain.CommercialProvisioningState.CUSTOMER_CREATED
import app.shared.domain.CommercialProvisioningState.ENTITLEMENT_ISSUED
import app.shared.domain.CommercialProvisioningState.EXECUTIVE_INSTANCE_PROVISIONED
import app.shared.domain.CommercialProvisioningState.EXECUTIVE_SELECTED
import app.shared.domain.CommercialProvisioningState.MANDATE_DEFINED
import app.shared.domain.CommercialProvisioningState.OFFBOARDED
import app.shared.domain.CommercialProvisioningState.OFFBOARDING
import app.shared.domain.CommercialProvisioningState.OPERATING
import app.shared.domain.CommercialProvisioningState.PAYMENT_PENDING
import app.shared.domain.CommercialProvisioningState.PAYMENT_VERIFIED
import app.shared.domain.CommercialProvisioningState.REQUIRED_INTEGRATIONS_READY
import app.shared.domain.CommercialProvisioningState.TENANT_CREATED

/**
 * Legal provisioning moves: one step at a time up the ladder (no skipping, no repeats), cancel
 * from any state before OPERATING, and exit through OFFBOARDING to the terminal OFFBOARDED.
 */
object CommercialProvisioningTransitions {

    /**
     * The order comes only from this list, never from enum order. Exit states are not on it, so
     * indexOf returns -1 for them.
     */
    private val ladder = listOf(
        CUSTOMER_CREATED, TENANT_CREATED, COMPANY_REALITY_CREATED, EXECUTIVE_SELECTED,
        COMMERCIAL_TERMS_ACCEPTED, PAYMENT_PENDING, PAYMENT_VERIFIED, ENTITLEMENT_ISSUED,
        EXECUTIVE_INSTANCE_PROVISIONED, MANDATE_DEFINED, AUTONOMY_DEFINED,
        REQUIRED_INTEGRATIONS_READY, ACTIVATED, OPERATING,
    )

    fun isLegal(from: CommercialProvisioningState, to: CommercialProvisioningState): Boolean {
        val i = ladder.indexOf(from)
        return when {
            // Only the exact next rung is allowed. PAYMENT_PENDING to PAYMENT_VERIFIED is legal,
            // PAYMENT_PENDING to ENTITLEMENT_ISSUED is not, and OPERATING has no next rung.
            i >= 0 && i + 1 < ladder.size && ladder[i + 1] == to -> true
            // Requiring i >= 0 means CANCELLED to CANCELLED, and any move from an exit state into
            // CANCELLED, is refused.
            to == CANCELLED -> i >= 0 && from != OPERATING
            to == OFFBOARDING -> from == CANCELLED || from == OPERATING
            // No rule leads out of OFFBOARDED, so it is terminal.
            to == OFFBOARDED -> from == OFFBOARDING
            else -> false
        }
    }
}
