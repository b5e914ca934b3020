package app.shared.domain

/**
 * Decides whether an executive's operating mode permits an action. Fails closed: no policy, a
 * policy for another executive, DISABLED, or a capability in the policy's deny override all deny.
 * ADVISE permits INTERNAL (advisory) work only; ACTION permits every class, leaving approvals,
 * mandate, budget and security gates to the caller.
 */
object ExecutiveModeAuthority {
    fun evaluate(
        policy: ExecutiveOperatingModePolicy?,
        executiveId: String,
        actionClass: ActionClass,
        action: String,
        correlationId: String,
    ): ExecutiveModeDecision {
        // Checks run in order; the first failing one becomes the reported reason.
        val denial = when {
            policy == null -> "NO_OPERATING_MODE_POLICY"
            policy.executiveId != executiveId -> "POLICY_EXECUTIVE_MISMATCH"
            policy.mode == ExecutiveOperatingMode.DISABLED -> "EXECUTIVE_DISABLED"
            // Matches the exact action string, not its class.
            action in policy.deniedCapabilitiesOverride -> "CAPABILITY_DENIED_BY_OVERRIDE"
            // The reason embeds the blocked class's name.
            policy.mode == ExecutiveOperatingMode.ADVISE && actionClass != ActionClass.INTERNAL -> "ADVISE_MODE_BLOCKS_${actionClass.name}"
            else -> null
        }
        // mode is null only when no policy was given.
        return ExecutiveModeDecision(
            allowed = denial == null,
            denialReason = denial,
            mode = policy?.mode,
            executiveId = executiveId,
            actionClass = actionClass,
            action = action,
            correlationId = correlationId,
        )
    }
}
