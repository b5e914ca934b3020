/*
 * Answers freeze checks by mapping each security-layer freeze kind to the domain kill switch of
 * the same name. It then asks the runtime's kill-switch registry whether that switch is engaged
 * for the scope, which may be null and is passed through unchanged.
 */
package app.host

import app.host.security.FreezeChecker
import app.host.security.KillSwitchFreeze
import app.shared.domain.KillSwitch

internal class HostFreezeChecker : FreezeChecker {
    override fun isEngaged(freeze: KillSwitchFreeze, scopeId: String?): Boolean {
        // This when has no else, so a new freeze kind will not compile until it is mapped here.
        val domain = when (freeze) {
            KillSwitchFreeze.GLOBAL_EXTERNAL_ACTION_FREEZE -> KillSwitch.GLOBAL_EXTERNAL_ACTION_FREEZE
            KillSwitchFreeze.EXECUTIVE_FREEZE -> KillSwitch.EXECUTIVE_FREEZE
            KillSwitchFreeze.TENANT_FREEZE -> KillSwitch.TENANT_FREEZE
            KillSwitchFreeze.PAYMENT_FREEZE -> KillSwitch.PAYMENT_FREEZE
            KillSwitchFreeze.OUTREACH_FREEZE -> KillSwitch.OUTREACH_FREEZE
            KillSwitchFreeze.MODEL_PROVIDER_DISABLE -> KillSwitch.MODEL_PROVIDER_DISABLE
            KillSwitchFreeze.INTEGRATION_DISABLE -> KillSwitch.INTEGRATION_DISABLE
        }
        return HostRuntime.killSwitchRegistry.isEngaged(domain, scopeId)
    }
}
