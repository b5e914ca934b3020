/*
 * Creates a customer-scoped conversation only after checking, through injected callbacks, that the
 * signed-in account and the requested company are active and match the request. create validates
 * the customer context, records a session generation and start time, then checks the profile, the
 * company and the profile again. Between steps it calls current, so a session change or a
 * 30-second overrun ends the flow. On success it builds a RemoteConversationScope from the
 * customer ids plus the current host and workspace ids and hands off to createScopedConversation.
 */
package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountProfile
import app.host.account.AccountTenant
import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RemoteConversationScope
import app.shared.contracts.http.CreateConversationRequest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.Clock

class DesktopConversationCreation(
    private val conversations: ConversationService,
    private val scopes: RemoteConversationRepository,
    private val profile: suspend () -> AccountAuthControlPlaneResult<AccountProfile>,
    private val company: suspend (String) -> AccountAuthControlPlaneResult<AccountTenant>,
    private val sessionGeneration: () -> Long,
    private val sessionCurrent: (Long) -> Boolean,
    private val hostId: () -> String,
    private val workspaceId: () -> String,
    private val clock: Clock = Clock.System,
) {
    suspend fun create(request: CreateConversationRequest): ServiceResult<String> {
        currentCoroutineContext().ensureActive()
        val customer = request.customerContext
            ?: return ServiceResult.Failure(
                "VALIDATION",
                "Customer conversation context is required",
            )
        // Both ids must be non-blank and at most 200 characters, so a 201-character accountId
        // fails here before any remote call.
        if (customer.accountId.isBlank() || customer.accountId.length > 200 ||
            customer.tenantId.isBlank() || customer.tenantId.length > 200
        ) {
            return ServiceResult.Failure(
                "VALIDATION",
                "Customer conversation context is invalid",
            )
        }

        // Generation and start time are captured once, and every later current check compares
        // against them, so the 30-second window covers the whole flow rather than each step.
        val generation = sessionGeneration()
        val startedAt = clock.now().toEpochMilliseconds()
        if (!current(generation, startedAt)) return changed()

        // ensureActive right after each remote call stops the flow if the coroutine was cancelled
        // while it waited.
        when (val verified = profile().also { currentCoroutineContext().ensureActive() }) {
            is AccountAuthControlPlaneResult.Failure -> return unavailable(verified.status)
            is AccountAuthControlPlaneResult.Success -> {
                // The profile must name the same account, be ACTIVE and have a verified email, and
                // any mismatch returns FORBIDDEN rather than UNAVAILABLE.
                if (verified.value.accountId != customer.accountId ||
                    verified.value.status != "ACTIVE" ||
                    !verified.value.emailVerified
                ) return denied()
            }
        }
        if (!current(generation, startedAt)) return changed()

        when (val verified = company(customer.tenantId).also { currentCoroutineContext().ensureActive() }) {
            is AccountAuthControlPlaneResult.Failure -> return unavailable(verified.status)
            is AccountAuthControlPlaneResult.Success -> {
                if (verified.value.tenantId != customer.tenantId ||
                    verified.value.tenantType != "BUSINESS" ||
                    verified.value.status != "ACTIVE"
                ) return denied()
            }
        }
        if (!current(generation, startedAt)) return changed()

        // The profile is checked a second time after the company lookup, so an account that
        // changed during that call is still caught.
        when (val verified = profile().also { currentCoroutineContext().ensureActive() }) {
            is AccountAuthControlPlaneResult.Failure -> return unavailable(verified.status)
            is AccountAuthControlPlaneResult.Success -> {
                if (verified.value.accountId != customer.accountId ||
                    verified.value.status != "ACTIVE" ||
                    !verified.value.emailVerified
                ) return denied()
            }
        }
        currentCoroutineContext().ensureActive()
        if (!current(generation, startedAt)) return changed()
        val currentHostId = hostId()
        val currentWorkspaceId = workspaceId()
        // Host and workspace ids are read only after verification, and a blank value for either
        // ends with UNAVAILABLE.
        if (currentHostId.isBlank() || currentWorkspaceId.isBlank()) {
            return ServiceResult.Failure(
                "UNAVAILABLE",
                "The Host workspace is unavailable",
            )
        }

        val scope = RemoteConversationScope(
            customer.accountId,
            customer.tenantId,
            currentHostId,
            currentWorkspaceId,
        )
        // A successful result is still replaced by changed() if the session moved or 30 seconds
        // passed during creation, and that message tells the caller to check for the conversation
        // before retrying.
        return createScopedConversation(conversations, request, scope, scopes)
            .also { currentCoroutineContext().ensureActive() }
            .takeIf { current(generation, startedAt) } ?: changed()
    }

    // Verification holds only for the same session generation and for less than 30 seconds.
    private fun current(generation: Long, started: Long): Boolean =
        sessionCurrent(generation) && clock.now().toEpochMilliseconds() - started in 0L until 30_000L

    private fun denied() = ServiceResult.Failure(
        "FORBIDDEN",
        "The signed-in Host account cannot create a conversation for this company",
    )

    private fun changed() = ServiceResult.Failure(
        "UNAVAILABLE",
        "The Host account changed or verification expired; check the original conversation before retrying",
    )

    /**
     * Statuses 401, 403 and 404 from either lookup become FORBIDDEN, while 500 or any other status
     * becomes UNAVAILABLE.
     */
    private fun unavailable(status: Int): ServiceResult.Failure =
        if (setOf(401, 403, 404).contains(status)) denied()
        else ServiceResult.Failure(
            "UNAVAILABLE",
            "The Host account or company could not be verified",
        )
}
