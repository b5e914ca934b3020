package app.host.remote

import app.host.conversation.ServiceResult
import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RemoteConversationScope
import app.host.remote.session.RemoteSessionContext
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.http.RemoteCustomerAuthorityDto
import app.shared.contracts.http.RemoteCustomerCredentials
import app.shared.contracts.http.RemoteOperationRequestDto
import app.shared.contracts.http.RemoteOperationResponseDto
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Customer authority for remote sessions (protocol 2). Credentials a request carries are verified
 * through [verifier] (the control plane) and the resulting scope is held per transport session
 * until it expires, is invalidated, or the session closes. A session that once carried customer
 * credentials stays a customer session: it only sees its own scope, never the desktop's.
 *
 * Kept in this file because RemoteConversationAuthority.kt already holds [wellFormed] in the build.
 */
class RemoteConversationAuthority(
    private val verifier: suspend (String, RemoteCustomerCredentials) -> ServiceResult<RemoteCustomerAuthorityDto>,
    private val sessionLookup: (String) -> RemoteSessionContext?,
    private val conversations: RemoteConversationRepository,
    private val hostId: () -> String,
    private val workspaceId: () -> String,
    private val clock: Clock = Clock.System,
) {
    private class Authorisation(
        val credentialsDigest: String,
        val scope: RemoteConversationScope,
        val expiresAtMillis: Long,
    )

    private val authorisations = ConcurrentHashMap<String, Authorisation>()
    /**
     * A session stays marked until pruneClosedSessions finds it closed. invalidateAll does not
     * clear the mark.
     */
    private val customerSessions = ConcurrentHashMap.newKeySet<String>()
    private val json = Json { encodeDefaults = true; classDiscriminator = "kind" }

    fun isCustomerSession(sessionId: String): Boolean = sessionId in customerSessions

    /**
     * Runs [block] inside the verified customer scope. A cached authorisation is reused only for the
     * same credentials and before its expiry; otherwise the verifier is asked again.
     */
    suspend fun withAuthority(
        request: RemoteOperationRequestDto,
        session: RemoteSessionContext?,
        block: suspend (RemoteConversationScope) -> RemoteOperationResponseDto,
    ): ServiceResult<RemoteOperationResponseDto> {
        val credentials = request.customer ?: return denied()
        if (session == null) return denied()
        // The session is marked before any check, so even a denied request turns it into a
        // customer session.
        customerSessions += session.sessionId
        val host = hostId()
        val workspace = workspaceId()
        // Credentials naming another host or workspace are refused rather than rebound here.
        if ((credentials.hostId ?: host) != host || (credentials.workspaceId ?: workspace) != workspace) return denied()
        // Only a digest of the credentials is cached, and any change to them forces a new
        // verification.
        val digest = credentialsDigest(credentials)
        val now = clock.now().toEpochMilliseconds()
        val cached = authorisations[session.sessionId]
            ?.takeIf { it.credentialsDigest == digest && it.expiresAtMillis > now }
        val scope = cached?.scope ?: when (val verified = verifier(session.deviceId, credentials)) {
            is ServiceResult.Failure -> {
                // A failed verification also drops any earlier authorisation of the session.
                authorisations.remove(session.sessionId)
                return verified
            }
            is ServiceResult.Ok -> RemoteConversationScope(
                accountId = verified.value.accountId,
                tenantId = verified.value.tenantId,
                hostId = host,
                workspaceId = workspace,
            ).also { authorisations[session.sessionId] = Authorisation(digest, it, verified.value.expiresAtEpochMillis) }
        }
        return ServiceResult.Ok(block(scope))
    }

    /**
     * Errors and protocol 1 replies are always sent. A protocol 2 success is sent only while the
     * session's authorisation has not been invalidated and still names the account and tenant the
     * reply was built for.
     */
    suspend fun <T> deliver(
        request: RemoteOperationRequestDto,
        session: RemoteSessionContext,
        response: RemoteOperationResponseDto,
        send: suspend () -> T,
    ): T? {
        // Only protocol 2 successes are gated. Other protocol versions and any status of 400 or
        // above are sent unchanged.
        if (request.protocolVersion != 2 || response.status >= 400) return send()
        // A null return means the reply was withheld: the session was never verified, or was
        // invalidated.
        val current = authorisations[session.sessionId] ?: return null
        if (sessionLookup(session.sessionId) == null) return null
        val context = response.context
        // A reply without a context is sent. One whose account or tenant differs from the current
        // authorisation is withheld.
        if (context != null && (context.accountId != current.scope.accountId || context.tenantId != current.scope.tenantId)) {
            return null
        }
        return send()
    }

    /**
     * Desktop-owner sessions receive every event. A customer session receives only events of a
     * conversation bound to its scope, and only while its authorisation is unexpired.
     */
    suspend fun forward(session: RemoteSessionContext, envelope: EventEnvelope, send: suspend () -> Unit) {
        // Sessions that never carried customer credentials see every event.
        if (session.sessionId !in customerSessions) return send()
        val current = authorisations[session.sessionId]
            ?.takeIf { it.expiresAtMillis > clock.now().toEpochMilliseconds() } ?: return
        // Events without a top-level conversationId never reach a customer session.
        val conversationId = conversationIdOf(envelope) ?: return
        if (conversations.permits(conversationId, current.scope)) send()
    }

    /** Drops authorisations and customer marks of sessions the session manager no longer holds. */
    fun pruneClosedSessions() {
        (authorisations.keys + customerSessions).forEach { sessionId ->
            if (sessionLookup(sessionId) == null) {
                authorisations.remove(sessionId)
                customerSessions.remove(sessionId)
            }
        }
    }

    /** Forgets every authorisation; customer sessions must verify again before they see anything. */
    fun invalidateAll() {
        // Customer marks are kept, so these sessions do not fall back to the owner's view.
        authorisations.clear()
    }

    /**
     * The payload is encoded to JSON only to read a top-level "conversationId" field from it.
     */
    private fun conversationIdOf(envelope: EventEnvelope): String? =
        ((json.encodeToJsonElement(EventPayload.serializer(), envelope.payload) as? JsonObject)
            ?.get("conversationId") as? JsonPrimitive)?.contentOrNull

    /**
     * Defaults are encoded, so every field of the credentials feeds the digest. The result is 64
     * lowercase hex characters.
     */
    private fun credentialsDigest(credentials: RemoteCustomerCredentials): String =
        MessageDigest.getInstance("SHA-256")
            .digest(json.encodeToString(RemoteCustomerCredentials.serializer(), credentials).encodeToByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun denied() = ServiceResult.Failure("PERMISSION_DENIED", "Remote customer credentials are required for this session")
}
