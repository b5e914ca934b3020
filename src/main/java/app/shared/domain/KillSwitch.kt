package app.shared.domain

import kotlinx.serialization.Serializable

/** The operational freeze family. A sticky switch stays engaged across restarts until explicitly lifted. */
@Serializable
enum class KillSwitch(val sticky: Boolean) {
    /**
     * All seven switches are sticky, so each one survives a restart until it is lifted.
     */
    GLOBAL_EXTERNAL_ACTION_FREEZE(true),
    EXECUTIVE_FREEZE(true),
    TENANT_FREEZE(true),
    PAYMENT_FREEZE(true),
    OUTREACH_FREEZE(true),
    MODEL_PROVIDER_DISABLE(true),
    INTEGRATION_DISABLE(true),
}
