/*
 * Turns a signed-in native session into a SecurityPrincipal whose tenant memberships are the
 * businesses the operating authority currently authorizes for the executive subject. resolve runs
 * under a mutex and reuses a short-lived cached principal while account, session generation, token
 * expiry, lease expiry and TTL still match. Otherwise it lists businesses, filters them to
 * candidates and asks the authority to authorise each one. Outside hosted mode, when a lease store
 * exists, a transport failure falls back to a verified offline lease, and a fully online result
 * seals a new lease. Every failure goes through reject, and the generation is re-checked after
 * each suspending step.
 */
package app.host.account

import app.host.conversation.ExecutiveChatAuthority
import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.host.security.SecurityPrincipal
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Instant

/**
 * Derives a native customer principal only from current operating authority, then asks the
 * authority to authorize the executive action for each candidate business.
 */
class NativeCustomerPrincipalResolver(
    private val authority: ExecutiveChatAuthority,
    /** Session generation; a change means the session was replaced during resolution. */
    private val sessionGeneration: () -> Long,
    private val audit: SecurityAuditService? = null,
    private val policyVersion: String? = null,
    private val nowNanos: () -> Long = System::nanoTime,
    private val ttlNanos: Long = DEFAULT_TTL_NANOS,
    private val offlineLeaseStore: OfflineCustomerAuthorityLeaseStore? = null,
    /**
     * Offline authority leases are not used in hosted contexts, which therefore fail closed
     * when the control plane is unavailable.
     */
    private val hostedMode: () -> Boolean = { false },
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val verifiedLicenseExpiresAtMillis: () -> Long? = { null },
) {
    // Cache entry: accountId, generation, expiresAtMillis and leaseExpiresAtMillis must all match
    // the current call, and observedAtNanos is compared against nowNanos using ttlNanos.
    private data class Cached(
        val accountId: String,
        val generation: Long,
        val expiresAtMillis: Long,
        val leaseExpiresAtMillis: Long?,
        val observedAtNanos: Long,
        val principal: SecurityPrincipal,
    )

    // leaseExpiresAtMillis is set only for lease-based results; online results leave it null, so
    // cache hits for them skip the wall-clock lease check.
    private data class EntitledResolution(
        val entitledBusinessIds: List<String>,
        val fromOfflineLease: Boolean,
        val leaseExpiresAtMillis: Long? = null,
    )

    // Control-flow signal thrown from inside the per-tenant filter lambda to abort the whole
    // candidate loop; resolveEntitledBusinesses catches it and switches to the offline lease.
    private class OfflineTransportFallbackTrigger : RuntimeException()

    // Serializes resolve so only one resolution runs and writes the cache at a time; cached is
    // volatile because invalidateAll clears it without taking the mutex.
    private val mutex = Mutex()
    @Volatile private var cached: Cached? = null

    // Does not take the mutex; the next resolve after this recomputes from the authority.
    fun invalidateAll() { cached = null }

    suspend fun resolve(session: AccountAuthStatus.SignedIn): SecurityPrincipal = mutex.withLock {
        // Captured once; every requireCurrentSession call compares against it, so a session
        // replaced mid-resolution ends in ACCOUNT_SESSION_CHANGED with status 409.
        val startedGeneration = sessionGeneration()
        val now = nowNanos()
        val currentMillis = nowMillis()
        cached?.let { current ->
            val leaseStillVerified = current.leaseExpiresAtMillis?.let { currentMillis < it } ?: true
            // The elapsed nanos must fall in 0 until ttlNanos: with the default 5_000_000_000, a
            // principal observed at 10s is reused until just before 15s, and a negative difference
            // also misses.
            if (
                current.accountId == session.accountId &&
                current.generation == startedGeneration &&
                current.expiresAtMillis == session.tokenExpiresAtMillis &&
                leaseStillVerified &&
                now - current.observedAtNanos in 0..<ttlNanos
            ) {
                // Even a cache hit re-checks the generation so a replaced session cannot receive
                // the cached principal.
                requireCurrentSession(session, startedGeneration)
                return current.principal
            }
        }
        // The stale entry is dropped before the suspending network calls begin.
        cached = null

        val entitlement = resolveEntitledBusinesses(session, startedGeneration, currentMillis)
        requireCurrentSession(session, startedGeneration)
        val entitledTenants = entitlement.entitledBusinessIds

        // Only a non-empty entitlement grants EXECUTIVE_USER; an empty list yields a principal
        // with no memberships and no roles rather than a rejection.
        val human = AuthenticatedHuman(
            userId = session.accountId,
            displayName = session.displayName,
            issuer = ISSUER,
            tenantMemberships = entitledTenants,
            roles = if (entitledTenants.isEmpty()) emptyList() else listOf(HumanRole.EXECUTIVE_USER),
            sessionExpiresAt = Instant.fromEpochMilliseconds(session.tokenExpiresAtMillis),
            approvedAgent = false,
        )
        val principal = SecurityPrincipal(human)
        // The audit uses the first entitled business as tenant, or "_default" when none is
        // entitled.
        audit?.record(
            type = SecurityAuditType.TENANT_ACCESS,
            tenantId = entitledTenants.firstOrNull() ?: "_default",
            actor = session.accountId,
            reason =
                if (entitlement.fromOfflineLease) "offline_authority_lease_used"
                else "native customer principal derived; entitled businesses=${entitledTenants.size}",
            policyVersion = policyVersion,
            result = AuditResult.SUCCESS,
        )
        // Final check before publishing, so a principal derived for a replaced session is never
        // stored.
        requireCurrentSession(session, startedGeneration)
        // observedAtNanos is the time captured at the start of resolve, so the TTL counts from
        // when resolution began, not when it finished.
        cached = Cached(
            session.accountId,
            startedGeneration,
            session.tokenExpiresAtMillis,
            entitlement.leaseExpiresAtMillis,
            now,
            principal,
        )
        principal
    }

    private suspend fun resolveEntitledBusinesses(
        session: AccountAuthStatus.SignedIn,
        startedGeneration: Long,
        currentMillis: Long,
    ): EntitledResolution {
        // Offline fallback needs a lease store and a non-hosted context; without both, every
        // transport failure rejects with NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE.
        val offlineMayUseCustomerLease = offlineLeaseStore != null && !hostedMode()
        val result = try {
            authority.businesses()
        } catch (e: CancellationException) {
            throw e
        } catch (_: IOException) {
            if (offlineMayUseCustomerLease) {
                return resolveFromOfflineLeaseOrReject(
                    session,
                    startedGeneration,
                    currentMillis,
                )
            }
            reject(session, "NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE")
        }
        requireCurrentSession(session, startedGeneration)
        val businesses = when (result) {
            is AccountAuthControlPlaneResult.Failure -> {
                // A 401 or 403 revokes any stored lease so it cannot be used offline later; in
                // offline mode this rejects with the server code or a default, while otherwise it
                // reaches the generic rejection below.
                if (result.status == 401 || result.status == 403) {
                    offlineLeaseStore?.revoke()
                    if (offlineMayUseCustomerLease) {
                        reject(
                            session,
                            result.code.ifBlank { "NATIVE_EXECUTIVE_AUTHORITY_DENIED" },
                            result.status,
                            "Your Colter account session or subscription is no longer authorized. Sign in online to continue.",
                        )
                    }
                }
                // Only transport-unreachable failures may use the lease: for example, a 500, or a
                // 503 carrying CONTROL_PLANE_RESPONSE_INVALID, rejects.
                if (!offlineMayUseCustomerLease || !result.isTransportUnreachable()) {
                    reject(session, "NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE")
                }
                return resolveFromOfflineLeaseOrReject(
                    session,
                    startedGeneration,
                    currentMillis,
                )
            }
            is AccountAuthControlPlaneResult.Success -> result.value
        }
        // Candidates are active business tenants with a role and a non-blank id, excluding one
        // reserved id, deduplicated so each is authorised only once.
        val candidates = businesses
            .filter { it.tenantType == "BUSINESS" && it.status == "ACTIVE" && it.role != null }
            .map { it.tenantId }
            .filter { it.isNotBlank() && it != "colter-hq" }
            .distinct()
        // Tenants are authorised one after another; the first offline transport failure discards
        // any partial results and uses the lease instead.
        val entitled = try {
            candidates.filter { tenantId ->
                hasExecutiveAuthority(
                    tenantId,
                    session,
                    startedGeneration,
                    offlineMayUseCustomerLease,
                    currentMillis,
                )
            }
        } catch (_: OfflineTransportFallbackTrigger) {
            return resolveFromOfflineLeaseOrReject(
                session,
                startedGeneration,
                currentMillis,
            )
        }
        // A lease is sealed only after a fully online resolution, even an empty one, using the
        // license expiry read at this moment.
        if (offlineMayUseCustomerLease) {
            offlineLeaseStore?.seal(
                session,
                entitled,
                verifiedLicenseExpiresAtMillis(),
            )
        }
        return EntitledResolution(entitled, fromOfflineLease = false)
    }

    private fun resolveFromOfflineLeaseOrReject(
        session: AccountAuthStatus.SignedIn,
        startedGeneration: Long,
        currentMillis: Long,
    ): EntitledResolution {
        requireCurrentSession(session, startedGeneration)
        // A null from verify means no usable lease for this session at currentMillis; a non-null
        // lease supplies the businesses and the expiry that the cache later honours.
        offlineLeaseStore?.verify(session, currentMillis)?.let { lease ->
            return EntitledResolution(
                entitledBusinessIds = lease.entitledBusinessIds,
                fromOfflineLease = true,
                leaseExpiresAtMillis = lease.leaseExpiresAtMillis,
            )
        }
        // With no valid lease, the customer is told to reconnect, with status 503.
        reject(
            session = session,
            code = "OFFLINE_AUTHORITY_RECONNECT_REQUIRED",
            status = 503,
            customerMessage =
                "Colter is offline and needs an internet connection to verify your account and subscription before starting this session. Once verified online, local Qwen conversations remain available offline for up to 72 hours while your session is active.",
        )
    }

    // Status 0 and the gateway statuses 502, 503 and 504 count as unreachable, unless the code
    // reports unavailable secure storage or an invalid response.
    private fun AccountAuthControlPlaneResult.Failure.isTransportUnreachable(): Boolean =
        (status == 0 || status == 502 || status == 503 || status == 504) &&
            code !in setOf("SECURE_STORAGE_UNAVAILABLE", "CONTROL_PLANE_RESPONSE_INVALID")

    private suspend fun hasExecutiveAuthority(
        tenantId: String,
        session: AccountAuthStatus.SignedIn,
        startedGeneration: Long,
        offlineMayUseCustomerLease: Boolean,
        currentMillis: Long,
    ): Boolean {
        // Each tenant gets a fresh correlation id; the response must echo it with ":" and the
        // subject appended.
        val correlationId = "native-principal-${UUID.randomUUID()}"
        val result = try {
            authority.authorise(
                tenantId = tenantId,
                scopes = listOf(EXECUTIVE_SUBJECT),
                correlationId = correlationId,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: IOException) {
            if (offlineMayUseCustomerLease) {
                throw OfflineTransportFallbackTrigger()
            }
            reject(session, "NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE")
        }
        requireCurrentSession(session, startedGeneration)
        val snapshot = when (result) {
            is AccountAuthControlPlaneResult.Failure -> {
                when (result.status) {
                    // A 403 denies only this tenant: it is excluded and the remaining candidates
                    // are still checked.
                    403 -> return false
                    // A 401 revokes the lease; outside offline mode it is not
                    // transport-unreachable, so it falls through to the generic rejection.
                    401 -> {
                        offlineLeaseStore?.revoke()
                        if (offlineMayUseCustomerLease) {
                            reject(
                                session = session,
                                code = result.code.ifBlank { "UNAUTHENTICATED" },
                                status = 401,
                                customerMessage =
                                    "Your Colter account session expired or was revoked. Sign in online to continue.",
                            )
                        }
                    }
                }
                // Any other transport-unreachable status in offline mode aborts the whole loop and
                // falls back to the lease.
                if (offlineMayUseCustomerLease && result.isTransportUnreachable()) {
                    throw OfflineTransportFallbackTrigger()
                }
                reject(session, "NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE")
            }
            is AccountAuthControlPlaneResult.Success -> result.value
        }
        // A snapshot for a different account means the session changed underneath this call.
        if (snapshot.accountId != session.accountId) {
            reject(session, "ACCOUNT_SESSION_CHANGED", status = 409)
        }
        // Exactly one decision and one gate are expected; zero or several give null, which fails
        // the check below.
        val decision = snapshot.decisions.singleOrNull()
        val gate = snapshot.gates.singleOrNull()
        val expectedCorrelation = "$correlationId:$EXECUTIVE_SUBJECT"
        // This is a consistency check, not the grant: every field must match this tenant, account,
        // subject and correlation on schema 1 under active enforcement, and allowed must agree
        // with reasonCode ALLOW and with whether a denialReason is present. Any mismatch rejects
        // the whole resolution instead of skipping the tenant.
        val authorized =
            snapshot.business.tenantId == tenantId &&
                snapshot.business.tenantType == "BUSINESS" &&
                snapshot.business.status == "ACTIVE" &&
                !snapshot.business.role.isNullOrBlank() &&
                decision != null &&
                gate != null &&
                decision.tenantId == tenantId &&
                decision.principalAccountId == session.accountId &&
                decision.capability == "executive-chat-advice:$EXECUTIVE_SUBJECT" &&
                decision.correlationId == expectedCorrelation &&
                decision.schemaVersion == 1 &&
                decision.enforcementMode == CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT &&
                decision.allowed == (decision.reasonCode == CommercialAuthorizationReasonCode.ALLOW) &&
                gate.tenantId == tenantId &&
                gate.principalAccountId == session.accountId &&
                gate.subjectKey == EXECUTIVE_SUBJECT &&
                gate.correlationId == expectedCorrelation &&
                gate.schemaVersion == 1 &&
                gate.enforcementMode == CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT &&
                gate.subscriptionTier.isNotBlank() &&
                (if (gate.allowed) gate.denialReason == null else !gate.denialReason.isNullOrBlank())
        if (!authorized) reject(session, "NATIVE_EXECUTIVE_AUTHORITY_SCOPE_MISMATCH")
        // A grant needs both records allowed, no approval required and no security override; a
        // well-formed denial simply returns false.
        return decision.allowed && !decision.approvalRequired && gate.allowed && !gate.securityOverrideActive
    }

    private fun requireCurrentSession(
        session: AccountAuthStatus.SignedIn,
        startedGeneration: Long,
    ) {
        if (sessionGeneration() != startedGeneration) {
            reject(session, "ACCOUNT_SESSION_CHANGED", status = 409)
        }
    }

    // Returns Nothing so callers can end a branch with it; it clears the cache, audits a failure
    // under "_default" and throws, with status defaulting to 503.
    private fun reject(
        session: AccountAuthStatus.SignedIn,
        code: String,
        status: Int = 503,
        customerMessage: String? = null,
    ): Nothing {
        cached = null
        audit?.record(
            type = SecurityAuditType.TENANT_ACCESS,
            tenantId = "_default",
            actor = session.accountId,
            reason = code,
            policyVersion = policyVersion,
            result = AuditResult.FAILURE,
        )
        throw NativeCustomerPrincipalResolutionException(code, status, customerMessage)
    }

    companion object {
        const val ISSUER = "colter-native-customer-session"
        /**
         * Used as the requested scope and inside the expected capability and correlation strings.
         */
        const val EXECUTIVE_SUBJECT = "colter-operating-executive"
        /**
         * Five seconds, in nanoseconds.
         */
        const val DEFAULT_TTL_NANOS: Long = 5_000_000_000
    }
}
