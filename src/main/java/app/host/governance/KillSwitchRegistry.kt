package app.host.governance

import app.host.persistence.KillSwitchRepository
import app.shared.domain.AuthorityIssuer
import app.shared.domain.KillSwitch
import app.shared.domain.KillSwitchRecord
import app.shared.domain.KillSwitchState
import app.shared.domain.KillSwitchStatus
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Kill-switch registry service: binds the persistence [KillSwitchRepository]
 * to the domain types and enforces the required safety invariants.
 *
 * Key safety invariants:
 *  1. **Lift-authority restriction** — [lift] accepts only [AuthorityIssuer.OPERATOR] or
 *     [AuthorityIssuer.LEGAL_SECURITY_GATE]. A model or executive cannot lift a freeze;
 *     the call is refused (throws [IllegalArgumentException]).
 *  2. **Idempotent engage** — a second [engage] for the same [freezeId] does not create a
 *     duplicate active record; the existing active record is returned.
 *  3. **Per-package scoping** — [KillSwitchRecord.scopeIds] non-empty means the freeze
 *     applies only to matching packages; empty means global.
 */
public class KillSwitchRegistry(private val repo: KillSwitchRepository) {

    /**
     * Engage the given [switch]. Idempotent: if an active freeze with the same [freezeId]
     * already exists, this call is a no-op and the existing record is returned.
     *
     * @param switch The switch to engage.
     * @param reason Human-readable reason.
     * @param issuedBy The issuer performing the engage (any [AuthorityIssuer]).
     * @param scopeIds Optional package scope; empty = global freeze.
     * @param freezeId Caller-supplied stable freeze identifier; defaults to [defaultFreezeId].
     * @param traceId Trace id for correlation.
     * @return The audit record (new or pre-existing).
     */
    public fun engage(
        switch: KillSwitch,
        reason: String,
        issuedBy: AuthorityIssuer = AuthorityIssuer.OPERATOR,
        scopeIds: List<String> = emptyList(),
        freezeId: String = defaultFreezeId(switch),
        traceId: String = newId(),
        now: Instant = Clock.System.now(),
    ): KillSwitchRecord {
        // Idempotency: check for an existing active record by freezeId.
        val existing = repo.loadAll().firstOrNull { it.freezeId == freezeId }
        // A matching freezeId whose record is LIFTED does not count as engaged; it falls through,
        // and the new ACTIVE record is upserted under the same freezeId.
        if (existing != null && existing.status == KillSwitchStatus.ACTIVE) {
            return existing  // idempotent — already engaged
        }

        val record = KillSwitchRecord(
            switch = switch,
            freezeId = freezeId,
            engagedBy = issuedBy,
            engagedAt = now,
            status = KillSwitchStatus.ACTIVE,
            reason = reason,
            scopeIds = scopeIds,
            traceId = traceId,
        )
        // The engage reason and the issuer are not checked, unlike in lift, so any issuer and any
        // reason text can engage.
        repo.upsert(record)
        return record
    }

    /** The set of issuers permitted to lift a freeze. Any other attempt is refused. */
    private val permittedLiftIssuers = setOf(AuthorityIssuer.OPERATOR, AuthorityIssuer.LEGAL_SECURITY_GATE)

    /**
     * Lift a freeze. Only [AuthorityIssuer.OPERATOR] or [AuthorityIssuer.LEGAL_SECURITY_GATE]
     * may call this. A model or executive attempting to lift is refused.
     *
     * @param freezeId The stable freeze id to lift.
     * @param by The issuer lifting; checked against the permitted set.
     * @param reason Human-readable reason (must be non-blank).
     * @param traceId Trace id for correlation.
     * @return The updated audit record.
     * @throws IllegalArgumentException if [by] is not OPERATOR or LEGAL_SECURITY_GATE.
     */
    public fun lift(
        freezeId: String,
        by: AuthorityIssuer,
        reason: String,
        traceId: String = newId(),
        now: Instant = Clock.System.now(),
    ): KillSwitchRecord {
        // SAFETY GUARD — refuse model/executive lifts.
        require(by in permittedLiftIssuers) {
            "REFUSED: a model or executive may not lift a kill-switch freeze " +
                "(got issuer=$by). Only OPERATOR or LEGAL_SECURITY_GATE may lift a freeze."
        }
        // Runs after the issuer check, so a refused issuer gets the authority message even when
        // the reason is also blank.
        require(reason.isNotBlank()) { "lift reason required" }

        // Looks the freeze up by freezeId across all records, lifted ones included, so a lifted id
        // gets the "not ACTIVE" refusal below rather than "unknown freeze id".
        val existing = repo.loadAll().firstOrNull { it.freezeId == freezeId }
            ?: error("unknown freeze id: $freezeId")
        // Only an ACTIVE freeze can be lifted, so lifting the same id twice fails here instead of
        // overwriting the first liftedBy, liftedAt and liftReason.
        require(existing.status == KillSwitchStatus.ACTIVE) {
            "freeze $freezeId is not ACTIVE"
        }

        // copy keeps switch, freezeId, engagedBy, engagedAt and scopeIds from the engage, so the
        // record holds both sides of the freeze. traceId is replaced with the lift's trace.
        val updated = existing.copy(
            status = KillSwitchStatus.LIFTED,
            liftedBy = by,
            liftedAt = now,
            liftReason = reason,
            traceId = traceId,
        )
        repo.upsert(updated)
        return updated
    }

    /**
     * True iff [switch] is currently engaged and applies to [scopeId] (or is a global freeze).
     *
     * @param scopeId Optional package id to scope-check. Null = global check only.
     */
    public fun isEngaged(switch: KillSwitch, scopeId: String? = null): Boolean {
        val activeRecords = repo.activeFor(switch)
        // A null scopeId matches any active record, scoped or not. A record with empty scopeIds
        // matches every scopeId. Otherwise the scopeId must be listed exactly.
        return activeRecords.any { record ->
            scopeId == null || record.scopeIds.isEmpty() || record.scopeIds.contains(scopeId)
        }
    }

    /**
     * Returns the current [KillSwitchState] as a single show-point for the CLI/UI.
     * Includes the full audit log (active + lifted) and the currently-engaged set.
     */
    public fun state(
        traceId: String = newId(),
        now: Instant = Clock.System.now(),
    ): KillSwitchState {
        val records = repo.loadAll()
        // A switch counts as engaged if any of its ACTIVE records exists, whatever that record's
        // scope, so a freeze on one package still lists the switch here.
        val engaged = records
            .filter { it.status == KillSwitchStatus.ACTIVE }
            .map { it.switch }
            .toSet()
        return KillSwitchState(
            engaged = engaged,
            records = records,
            computedAt = now,
            traceId = traceId,
        )
    }

    /**
     * Every engage of a switch that omits freezeId gets this same id, so repeated default engages
     * of one switch collapse into a single active record.
     */
    public fun defaultFreezeId(switch: KillSwitch): String =
        "OP-KS-${switch.name}-v1"

    private fun newId(): String = UUID.randomUUID().toString()
}
