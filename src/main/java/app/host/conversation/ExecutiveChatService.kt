/*
 * Decides which executives and businesses a customer may use in a conversation, records one
 * executive's admission, and re-checks that admission whenever it is used. The public methods
 * reach the control plane through activeBusinesses and authorisedAccount, which call the
 * ExecutiveChatAuthority afresh each time. A thrown IOException and most answered failures become
 * ServiceResult failures, while a 403 or a denied decision becomes a null account. join stores the
 * admission and, when missing, the executive's member row. authoriseCurrentConversation later
 * reads that admission back and throws ExecutiveChatAuthorityDeniedException unless the same
 * account is still allowed for the same business.
 */
package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountTenant
import app.host.account.NativeCustomerPrincipalResolver
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveChatJoinRepository
import app.host.persistence.RemoteConversationScope
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.ExecutiveChatOptionsDto
import app.shared.contracts.http.ExecutiveChatScope
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.MemberKind
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Bringing an executive into a customer's conversation to advise for one business. Every answer
 * is checked against the control plane at the time it is given: the business must be an active
 * business of the signed-in account and the executive-chat subject must be allowed for it.
 */
class ExecutiveChatService(
    private val db: Database,
    private val conversations: ConversationRepository,
    private val joins: ExecutiveChatJoinRepository,
    private val authority: ExecutiveChatAuthority,
    private val userId: () -> String = { "user-local" },
    private val roster: List<CanonicalExecutiveEntry> = CanonicalExecutiveCatalogue.roster,
    private val clock: Clock = Clock.System,
) {
    // encodeDefaults makes the stored join_json include fields left at their default values;
    // ignoreUnknownKeys only matters when decoding.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** The executives and the businesses (optionally only [tenantId]) the account may bring into [conversationId]. */
    suspend fun options(conversationId: String, tenantId: String?): ServiceResult<ExecutiveChatOptionsDto> {
        // The conversation must be visible to the current user, and no control-plane call is made
        // otherwise.
        if (conversations.getConversation(conversationId, userId()) == null) return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        // A null tenantId keeps every active business; an unknown tenantId leaves an empty list,
        // which gives executives with no businesses rather than a failure.
        val businesses = when (val listed = activeBusinesses()) {
            is ServiceResult.Ok -> listed.value.filter { tenantId == null || it.tenantId == tenantId }
            is ServiceResult.Failure -> return listed
        }
        val permitted = mutableListOf<ExecutiveChatOptionsDto.Business>()
        // One authorise call is made per business, in order; the first failure aborts the whole
        // listing instead of skipping that business, while a denial (a null account) just leaves
        // the business out.
        for (business in businesses) {
            when (val account = authorisedAccount(business.tenantId)) {
                is ServiceResult.Ok -> if (account.value != null) permitted += ExecutiveChatOptionsDto.Business(business.tenantId, business.name)
                is ServiceResult.Failure -> return account
            }
        }
        // Executives are listed even when no business is permitted.
        return ServiceResult.Ok(ExecutiveChatOptionsDto(executives(), permitted))
    }

    /** The executives, and the scope's business when its account may use executive chat there. */
    suspend fun customerDirectory(scope: RemoteConversationScope): ServiceResult<ExecutiveChatOptionsDto> {
        // A business missing from the active list is not an error: the answer lists executives and
        // no businesses.
        val business = when (val listed = activeBusinesses()) {
            is ServiceResult.Ok -> listed.value.firstOrNull { it.tenantId == scope.tenantId }
            is ServiceResult.Failure -> return listed
        } ?: return ServiceResult.Ok(ExecutiveChatOptionsDto(executives(), emptyList()))
        // The business is offered only when the allowed account equals the scope's account; for
        // example, a scope for account A answered with account B gives an empty business list.
        return when (val account = authorisedAccount(business.tenantId)) {
            is ServiceResult.Failure -> account
            is ServiceResult.Ok -> ServiceResult.Ok(
                ExecutiveChatOptionsDto(
                    executives(),
                    if (account.value == scope.accountId) listOf(ExecutiveChatOptionsDto.Business(business.tenantId, business.name)) else emptyList(),
                ),
            )
        }
    }

    /**
     * Admits the executive for the business. One executive advises a conversation: repeating the
     * same admission answers it again, a different one is a conflict.
     */
    suspend fun join(conversationId: String, request: BringExecutiveRequest): ServiceResult<ExecutiveChatJoinDto> {
        // Validation runs before any lookup, so a blank or 201-character key fails without
        // touching storage or the control plane.
        if (request.idempotencyKey.isBlank() || request.idempotencyKey.length > 200) {
            return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        }
        val executive = roster.firstOrNull { it.id == request.executiveId }
            ?: return ServiceResult.Failure("VALIDATION", "unknown executive: ${request.executiveId}")
        val conversation = conversations.getConversation(conversationId, userId())
            ?: return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        // An existing admission is checked before the archive and authority checks. Repeating the
        // same executive and business returns the stored admission without re-authorising, even
        // for an archived conversation; the idempotency key itself is not compared.
        joins.get(conversationId)?.let { existing ->
            return if (existing.executiveId == executive.id && existing.businessTenantId == request.businessTenantId) {
                ServiceResult.Ok(existing)
            } else {
                ServiceResult.Failure("STATE_CONFLICT", "another executive already advises in this conversation")
            }
        }
        // Only new admissions are refused for archived conversations.
        if (conversation.archived) return ServiceResult.Failure("STATE_CONFLICT", "Conversation is archived; reopen it first")
        // A null account means the control plane denied executive chat and becomes FORBIDDEN;
        // other failures pass through with their own codes.
        val accountId = when (val account = authorisedAccount(request.businessTenantId)) {
            is ServiceResult.Ok -> account.value ?: return ServiceResult.Failure("FORBIDDEN", "executive chat is not permitted for this business")
            is ServiceResult.Failure -> return account
        }
        // The admission records the account the control plane returned, which
        // authoriseCurrentConversation later compares with the caller's account.
        val admitted = ExecutiveChatJoinDto(conversationId, executive.id, accountId, request.businessTenantId, ExecutiveChatScope.CONVERSATION_ADVISE)
        db.transaction { c ->
            c.prepareStatement("INSERT INTO executive_chat_join(conversation_id, join_json) VALUES(?,?)").use { ps ->
                ps.setString(1, conversationId); ps.setString(2, json.encodeToString(ExecutiveChatJoinDto.serializer(), admitted))
                ps.executeUpdate()
            }
            // The member row is added only when the member list read before the transaction has no
            // executive with this id, so re-adding an executive already present creates no
            // duplicate membership.
            if (conversation.members.none { it.kind == MemberKind.EXECUTIVE && it.refId == executive.id }) {
                c.prepareStatement("INSERT INTO conversation_member(conversation_id, kind, ref_id, joined_at) VALUES(?,?,?,?)").use { ps ->
                    ps.setString(1, conversationId); ps.setString(2, MemberKind.EXECUTIVE.name); ps.setString(3, executive.id)
                    // joined_at is the clock's instant in ISO-8601 text.
                    ps.setString(4, clock.now().toString())
                    ps.executeUpdate()
                }
            }
        }
        return ServiceResult.Ok(admitted)
    }

    /**
     * The conversation's admission, re-authorised now for [ownerUserId], [accountId] and
     * [tenantId]; anything missing, changed or no longer allowed throws [ExecutiveChatAuthorityDeniedException].
     */
    suspend fun authoriseCurrentConversation(
        conversationId: String,
        ownerUserId: String,
        accountId: String,
        tenantId: String,
    ): ExecutiveChatJoinDto {
        // Checks run from local to remote: stored admission, visibility to the owner, then a match
        // with the caller's account and tenant. Each throws its own code before any control-plane
        // request is made.
        val join = joins.get(conversationId) ?: throw ExecutiveChatAuthorityDeniedException("EXPLICIT_EXECUTIVE_ADMISSION_REQUIRED")
        conversations.getConversation(conversationId, ownerUserId) ?: throw ExecutiveChatAuthorityDeniedException("CONVERSATION_NOT_VISIBLE")
        if (join.accountId != accountId || join.businessTenantId != tenantId) throw ExecutiveChatAuthorityDeniedException("EXECUTIVE_ADMISSION_CHANGED")
        // Any authority failure, including UNAUTHENTICATED or an invalid answer, collapses to
        // EXECUTIVE_AUTHORITY_UNAVAILABLE here.
        when (val account = authorisedAccount(tenantId)) {
            is ServiceResult.Failure -> throw ExecutiveChatAuthorityDeniedException("EXECUTIVE_AUTHORITY_UNAVAILABLE")
            is ServiceResult.Ok -> when (account.value) {
                null -> throw ExecutiveChatAuthorityDeniedException("EXECUTIVE_AUTHORITY_DENIED")
                // An allowed account that differs from the admitted one means the session now
                // belongs to another account.
                accountId -> return join
                else -> throw ExecutiveChatAuthorityDeniedException("ACCOUNT_SESSION_CHANGED")
            }
        }
    }

    // Each label joins name and title; an entry named X with title Y becomes "X, Y".
    private fun executives(): List<ExecutiveChatOptionsDto.Executive> =
        roster.map { ExecutiveChatOptionsDto.Executive(it.id, "${it.name}, ${it.title}") }

    // Active businesses where the account holds a role; the company's own HQ tenant is not a customer business.
    private suspend fun activeBusinesses(): ServiceResult<List<AccountTenant>> {
        val result = try {
            authority.businesses()
        } catch (e: CancellationException) {
            throw e
        } catch (_: IOException) {
            return unavailable()
        }
        return when (result) {
            is AccountAuthControlPlaneResult.Failure -> failureOf(result)
            is AccountAuthControlPlaneResult.Success -> ServiceResult.Ok(
                result.value.filter {
                    // Keeps only tenants of type BUSINESS with status ACTIVE and a non-blank role,
                    // and excludes the HQ tenant; distinctBy keeps the first entry for each
                    // tenantId.
                    it.tenantType == "BUSINESS" && it.status == "ACTIVE" && !it.role.isNullOrBlank() && it.tenantId != HQ_TENANT
                }.distinctBy { it.tenantId },
            )
        }
    }

    /**
     * The account allowed executive chat for [tenantId], or null when the control plane denies it.
     * An answer that does not echo this request exactly is refused as unavailable.
     */
    private suspend fun authorisedAccount(tenantId: String): ServiceResult<String?> {
        // A fresh correlation id for each call ties the answer to this request; the decision and
        // the gate must echo it with the subject appended.
        val correlationId = "executive-chat-${UUID.randomUUID()}"
        val result = try {
            authority.authorise(tenantId, listOf(SUBJECT), correlationId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: IOException) {
            return unavailable()
        }
        // A 403 answer is a denial (a null account), not an error; other statuses go through
        // failureOf.
        val snapshot = when (result) {
            is AccountAuthControlPlaneResult.Failure -> return if (result.status == 403) ServiceResult.Ok(null) else failureOf(result)
            is AccountAuthControlPlaneResult.Success -> result.value
        }
        // Exactly one decision and one gate are required because a single scope was asked for;
        // zero or several make singleOrNull return null, and the answer counts as invalid.
        val decision = snapshot.decisions.singleOrNull()
        val gate = snapshot.gates.singleOrNull()
        val expected = "$correlationId:$SUBJECT"
        // Checks that the answer concerns this tenant, this account and this request, and that
        // allowed agrees with reasonCode: allowed true with a non-ALLOW reason, or false with
        // ALLOW, counts as malformed.
        val wellFormed = decision != null && gate != null &&
            snapshot.business.tenantId == tenantId && snapshot.business.tenantType == "BUSINESS" &&
            decision.tenantId == tenantId && decision.principalAccountId == snapshot.accountId &&
            decision.correlationId == expected && decision.capability == "executive-chat-advice:$SUBJECT" &&
            decision.allowed == (decision.reasonCode == CommercialAuthorizationReasonCode.ALLOW) &&
            gate.tenantId == tenantId && gate.principalAccountId == snapshot.accountId &&
            gate.subjectKey == SUBJECT && gate.correlationId == expected
        // A mismatched answer is an error, not a denial, so options aborts rather than quietly
        // leaving out the business.
        if (!wellFormed) return ServiceResult.Failure("CONTROL_PLANE_RESPONSE_INVALID", "executive authority answer did not match the request")
        // Allowed requires the business to still be ACTIVE with a role, the decision allowed with
        // no approval pending, and the gate allowed with no security override; wellFormed already
        // guarantees that decision and gate are non-null.
        val allowed = snapshot.business.status == "ACTIVE" && !snapshot.business.role.isNullOrBlank() &&
            decision!!.allowed && !decision.approvalRequired && gate!!.allowed && !gate.securityOverrideActive
        return ServiceResult.Ok(if (allowed) snapshot.accountId else null)
    }

    // 401 and 403 get their own codes, and every other status is reported as unavailable.
    // authorisedAccount never passes a 403 here, so only activeBusinesses can produce the
    // FORBIDDEN code.
    private fun failureOf(result: AccountAuthControlPlaneResult.Failure): ServiceResult.Failure = when (result.status) {
        401 -> ServiceResult.Failure("UNAUTHENTICATED", "sign in again to use executive chat")
        403 -> ServiceResult.Failure("FORBIDDEN", "executive chat is not permitted for this account")
        else -> ServiceResult.Failure("CONTROL_PLANE_UNAVAILABLE", "executive authority could not be verified")
    }

    private fun unavailable() = ServiceResult.Failure("CONTROL_PLANE_UNAVAILABLE", "executive authority could not be verified")

    private companion object {
        // SUBJECT is the single scope requested, and it is also the suffix expected in the
        // correlation ids and in the capability.
        const val SUBJECT = NativeCustomerPrincipalResolver.EXECUTIVE_SUBJECT
        const val HQ_TENANT = "colter-hq"
    }
}
