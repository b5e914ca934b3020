/*
 * Checks a requested mode change against ordered rules, returning the first rejection as code and
 * message or an authorised policy; nothing is stored here.
 */
package app.shared.domain

import kotlinx.datetime.Instant

/**
 * Decides a change of an executive's operating mode. Only a human administrator may change a
 * mode, with a stated reason; an executive can never change (or escalate) its own mode.
 */
object ExecutiveModeTransitionAuthority {
    fun evaluate(
        current: ExecutiveOperatingModePolicy?,
        requested: ExecutiveOperatingMode,
        actorKind: ActorKind,
        actorId: String,
        reason: String,
        now: Instant,
        tenantId: String,
        executiveId: String,
    ): ModeTransitionResult {
        // First match wins: an executive agent gets EXECUTIVE_SELF_ESCALATION even with a blank
        // actor or reason.
        val rejection: Pair<String, String>? = when {
            actorKind == ActorKind.EXECUTIVE_AGENT ->
                "EXECUTIVE_SELF_ESCALATION" to "An executive may not change its own operating mode ($executiveId -> $requested)."
            actorKind != ActorKind.HUMAN_ADMIN ->
                "ACTOR_NOT_AUTHORISED" to "Only an owner or operator may change an executive's operating mode."
            actorId.isBlank() -> "ACTOR_UNIDENTIFIED" to "The actor changing the mode must be identified."
            reason.isBlank() -> "REASON_REQUIRED" to "A mode change requires a stated reason."
            // Skipped when no policy is stored.
            current != null && (current.tenantId != tenantId || current.executiveId != executiveId) ->
                "POLICY_SCOPE_MISMATCH" to "The stored policy belongs to another tenant or executive."
            // With no current policy, current?.mode is null and never equals requested, so first
            // creation always passes.
            current?.mode == requested -> "MODE_UNCHANGED" to "$executiveId is already in $requested mode."
            else -> null
        }
        if (rejection != null) return ModeTransitionResult.Rejected(rejection.first, rejection.second)
        // copy keeps tenant, executive, overrides and spend limit and bumps version, e.g. 3 to 4;
        // with no policy, a fresh one starts at version 1 with no overrides or limit.
        val policy = current?.copy(
            mode = requested,
            lastChangedBy = actorId,
            lastChangedAt = now,
            lastChangeReason = reason,
            version = current.version + 1,
        ) ?: ExecutiveOperatingModePolicy(
            tenantId = tenantId,
            executiveId = executiveId,
            mode = requested,
            lastChangedBy = actorId,
            lastChangedAt = now,
            lastChangeReason = reason,
            version = 1,
        )
        return ModeTransitionResult.Authorised(policy)
    }
}
