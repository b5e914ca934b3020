/*
 * Turns a remote operation envelope (method, path, optional query and JSON body) into a call on a
 * host service, and wraps the outcome in a response envelope that echoes the request's
 * identifiers. dispatch first rejects expired requests and unsupported protocol versions. Protocol
 * 2 goes through the customer authority, which supplies a conversation scope, and then through
 * customerRoute and customerConversation; these check conversation ids against that scope and
 * derive idempotency keys from it. Protocol 1 goes through route and its per-resource handlers,
 * which refuse conversations that belong to a customer scope. All handlers end in respond, usually
 * via ok, nullable, fromService or failure, and customer history and inbox pages are trimmed one
 * item at a time until they fit a byte budget derived from the session's frame size.
 */
package app.host.remote.ops

import app.host.agent.AgentResponseRuntime
import app.host.agent.AgentService
import app.host.attachment.AttachmentService
import app.host.conversation.ConversationExecutionService
import app.host.conversation.ConversationService
import app.host.conversation.ExecutiveChatService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.ServiceResult
import app.host.conversation.createScopedConversation
import app.host.conversation.scopedCustomerOperationKey
import app.host.mentalthinking.MentalThinkingService
import app.host.mentalthinking.PermissionService
import app.host.orchestration.OrchestrationService
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelAssignmentSetResult
import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RemoteConversationScope
import app.host.provider.ModelRegistry
import app.host.remote.RemoteConversationAuthority
import app.host.remote.session.RemoteSessionContext
import app.host.security.SecurityPrincipal
import app.host.session.ApprovalService
import app.host.session.CommitCheckpointService
import app.host.session.SessionService
import app.host.session.WorktreeService
import app.host.skill.SkillService
import app.shared.contracts.http.ActivityItemDto
import app.shared.contracts.http.AddMemberRequest
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.AgentQuestionResponse
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.AnswerQuestionRequestV2
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.CreateConversationResponse
import app.shared.contracts.http.DecideApprovalRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.ExecutiveChatOptionsDto
import app.shared.contracts.http.MarkReadRequest
import app.shared.contracts.http.MentalThinkingPermissionDto
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingSearchRequest
import app.shared.contracts.http.MentalThinkingSearchResponse
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.Page
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.PostMessageResponse
import app.shared.contracts.http.PublishSkillRequest
import app.shared.contracts.http.PublishSkillResponse
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.RemoteConversationContextDto
import app.shared.contracts.http.RemoteOperationErrorCode
import app.shared.contracts.http.RemoteOperationRequestDto
import app.shared.contracts.http.RemoteOperationResponseDto
import app.shared.contracts.http.SessionSummaryDto
import app.shared.contracts.http.SetModelAssignmentRequest
import app.shared.contracts.http.SetModelAssignmentResponse
import app.shared.contracts.http.SkillDetailDto
import app.shared.contracts.http.SkillSummaryDto
import app.shared.contracts.http.StartAgentResponseRequest
import app.shared.contracts.http.StartAgentResponseResponse
import app.shared.contracts.http.StartQuickChatResponseRequest
import app.shared.contracts.http.StopAgentResponseRequest
import app.shared.contracts.http.StopQuickChatResponseRequest
import app.shared.contracts.http.SubmitForReviewRequest
import app.shared.contracts.http.UpdateAgentRequest
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.contracts.http.WorktreeDto

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException

import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Host-operation dispatcher. It maps REST-shaped remote operations
 * directly onto the host services.
 */
class RemoteOperationDispatcher(
    private val conversations: ConversationService,
    private val orchestration: OrchestrationService,
    private val sessions: SessionService,
    private val worktrees: WorktreeService,
    private val agents: AgentService,
    private val skills: SkillService,
    private val approvals: ApprovalService,
    private val checkpoints: CommitCheckpointService,
    private val mentalThinking: MentalThinkingService,
    private val permissions: PermissionService,
    private val attachments: AttachmentService,
    private val models: ModelRegistry,
    private val modelAssignments: ModelAssignmentRepository,
    private val clock: Clock = Clock.System,
    private val conversationExecution: ConversationExecutionService? = null,
    private val agentRuntime: AgentResponseRuntime? = null,
    private val quickChatRuntime: QuickChatResponseRuntime? = null,
    private val executiveChat: ExecutiveChatService? = null,
    private val remoteConversations: RemoteConversationRepository? = null,
    private val customerAuthority: RemoteConversationAuthority? = null,
    private val canUseAttachments: (String) -> Boolean = { false },
) {
    // Shared codec for request and response bodies: unknown request fields are ignored rather than
    // failing decode, default values are written so responses carry every field, and polymorphic
    // types are tagged with a "kind" property.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        classDiscriminator = "kind"
    }

    // Used only for unexpected failures in dispatch, where just the exception's class name is
    // logged.
    private val logger: Logger = LoggerFactory.getLogger(RemoteOperationDispatcher::class.java)

    /** Delivers through the customer authority when present; otherwise protocol 2 successes are not sent. */
    suspend fun <T> deliverResponse(
        request: RemoteOperationRequestDto,
        session: RemoteSessionContext,
        response: RemoteOperationResponseDto,
        send: suspend () -> T,
    ): T? {
        // When a customer authority is configured, delivery is handed to it with the request,
        // session and response, and whatever it returns is the result.
        val authority = customerAuthority
        if (authority != null) return authority.deliver(request, session, response, send)
        // Without an authority, a protocol 2 response below 400 returns null without invoking
        // send, while protocol 1 responses and protocol 2 errors are sent; for example a protocol
        // 2 status 204 yields null, but a protocol 2 status 404 calls send.
        return if (request.protocolVersion == 2 && response.status < 400) null else send()
    }

    // Entry point for one operation; it returns an envelope instead of throwing, except that
    // coroutine cancellation propagates. authenticatedPrincipal is only used on the protocol 1
    // path, for approval decisions and skill review and publishing; transportSession feeds the
    // customer authority and the history page budget on the protocol 2 path.
    suspend fun dispatch(
        req: RemoteOperationRequestDto,
        authenticatedPrincipal: SecurityPrincipal? = null,
        transportSession: RemoteSessionContext? = null,
    ): RemoteOperationResponseDto {
        // Expiry is checked before anything else, so an expired request never reaches a service; a
        // deadline equal to the current instant still passes because the comparison is strict.
        if (req.expiresAt < clock.now()) {
            return respond(req, 400, null, RemoteOperationErrorCode.OPERATION_EXPIRED)
        }
        // Only protocol versions 1 and 2 are understood; any other value gets 400 before the body
        // is looked at.
        if (req.protocolVersion !in setOf(1, 2)) {
            return respond(req, 400, null, RemoteOperationErrorCode.PROTOCOL_INCOMPATIBLE)
        }
        // Exceptions thrown while routing become envelopes below. Cancellation is rethrown first,
        // because the Throwable branch would otherwise turn a cancelled call into a 500 and stop
        // the cancellation from propagating.
        return try {
            if (req.protocolVersion == 2) {
                // Protocol 2 cannot be served without a customer authority, and the request fails
                // through failure as 503 HOST_UNAVAILABLE.
                val authority = customerAuthority ?: return failure(req, "UNAVAILABLE")
                // The authority resolves the scope for this request and runs the block under it; a
                // ServiceResult.Failure it returns is mapped by failure like any service error
                // code.
                when (val result = authority.withAuthority(req, transportSession) { scope ->
                    val budget = historyPageBudget(req, scope, transportSession)
                    // The budget is computed once, before routing, so every customer handler sees
                    // the same byte limit for bounded pages.
                    val response = customerRoute(req, scope, budget)
                    // Only successful responses carry the scope context. The two bounded flags
                    // report whether the budget reaches 4096 bytes, the same threshold the page
                    // handlers require; for example a budget of 0, as when no session is passed,
                    // reports messageHistoryBounded and attachmentsPermitted as false.
                    if (response.status >= 400) response else response.copy(context = RemoteConversationContextDto(
                        accountId = scope.accountId,
                        tenantId = scope.tenantId,
                        hostId = scope.hostId,
                        workspaceId = scope.workspaceId,
                        inboxBounded = true,
                        messageHistoryBounded = budget >= 4096,
                        attachmentsPermitted = budget >= 4096,
                    ))
                }) {
                    is ServiceResult.Ok -> result.value
                    is ServiceResult.Failure -> failure(req, result.code, result.message)
                }
            } else if (req.customer != null || customerAuthority?.isCustomerSession(req.sessionId) == true) {
                // A protocol 1 request that names a customer, or that comes from a session the
                // authority marks as a customer session, is told to resync with 409 and is not
                // routed through the unscoped protocol 1 handlers.
                respond(req, 409, null, RemoteOperationErrorCode.RESYNC_REQUIRED)
            } else route(req, authenticatedPrincipal)
        } catch (x: CancellationException) { throw x
        } catch (_: SerializationException) {
            // Malformed or incomplete JSON bodies from decode surface here and become 400
            // VALIDATION with a fixed message, so no parser detail reaches the client.
            failure(req, "VALIDATION", "Invalid operation body")
        } catch (error: Throwable) {
            // Only the exception class name is logged, not its message or stack trace, and the
            // client gets a bare 500 INTERNAL_ERROR with no body.
            logger.error("Remote operation failed with {}", error.javaClass.simpleName)
            respond(req, 500, null, RemoteOperationErrorCode.INTERNAL_ERROR)
        }
    }

    // Routes a protocol 2 request inside a resolved scope. Unlike route, it rejects malformed
    // paths instead of tolerating them, and it refuses any top-level resource not listed here with
    // 403 rather than reporting it as unknown.
    private suspend fun customerRoute(
        req: RemoteOperationRequestDto,
        scope: RemoteConversationScope,
        historyBudget: Int,
    ): RemoteOperationResponseDto {
        // The whole path, query included, must start with /api/, be at most 4096 characters, and
        // contain no control character, fragment marker or backslash.
        if (!req.path.startsWith("/api/") || req.path.length > 4096 ||
            req.path.any { it < ' ' || it == '#' || it == '\\' }
        ) return failure(req, "VALIDATION")
        // The query is cut off before splitting, so "/api/conversations/c1/messages?page=true"
        // gives the segments conversations, c1 and messages.
        val segments = req.path.substringBefore('?').removePrefix("/api/").split('/')
        // Empty and dot segments are refused rather than normalised, so "/api/",
        // "/api/conversations//messages" and "/api/conversations/../x" all fail with 400.
        if (segments.any { it.isBlank() || it == "." || it == ".." }) {
            return failure(req, "VALIDATION")
        }
        // Parameters are split on & and the first =; a part without = gets an empty value, a
        // repeated key keeps its last value, and values are not URL-decoded here.
        val query = req.path.substringAfter('?', "").split('&').filter(String::isNotBlank)
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        // The repository is required before any branch is chosen, even for branches that do not
        // use it, so without it every protocol 2 request fails with 503.
        val repo = remoteConversations ?: return failure(req, "UNAVAILABLE")
        val method = req.method.uppercase()
        // segments.first() always exists because split returns at least one element; an unlisted
        // resource such as sessions gets 403 PERMISSION_DENIED.
        return when (segments.first()) {
            "activity" -> if (method == "GET" && segments == listOf("activity", "actionable") && query.isEmpty()) {
                // The conversation list is fetched with no search term and filtered through
                // repo.permits, and only the surviving ids are handed to orchestration, so
                // activity is computed over permitted conversations alone.
                when (val visible = conversations.listConversations(false, false, null)) {
                    is ServiceResult.Failure -> failure(req, visible.code, visible.message)
                    is ServiceResult.Ok -> ok(
                        req,
                        orchestration.actionableActivityForConversations(
                            visible.value.filter { repo.permits(it.id, scope) }.map { it.id }.toSet(),
                        ),
                        ListSerializer(ActivityItemDto.serializer()),
                    )
                }
            } else unknown(req)
            "agents" -> if (method == "GET" && segments.size == 1) {
                // The agent directory is returned as the service gives it, without a scope filter.
                fromService(req, conversations.listAgents(), ListSerializer(AgentSummaryDto.serializer()))
            } else unknown(req)
            "attachments" -> {
                // Attachment access is keyed on the conversationId query parameter: without it the
                // request is a 400, and with it both the scope and the device's attachment
                // capability must allow it, otherwise 403.
                val id = query["conversationId"] ?: return failure(req, "VALIDATION")
                // canUseAttachments defaults to refusing every device, so attachments stay closed
                // unless the constructor supplies a predicate.
                if (repo.permits(id, scope) && canUseAttachments(req.deviceId)) attachment(req, method, segments, query)
                else respond(req, 403, null, RemoteOperationErrorCode.PERMISSION_DENIED)
            }
            "executives" -> if (method == "GET" && segments.size == 1 && query.isEmpty()) {
                // The executive directory is requested for the scope as a whole, and a missing
                // executive chat service yields 503.
                val service = executiveChat ?: return failure(req, "UNAVAILABLE")
                fromService(req, service.customerDirectory(scope), ExecutiveChatOptionsDto.serializer())
            } else unknown(req)
            "conversations" ->
                customerConversation(req, method, segments, query, scope, repo, historyBudget)
            else -> respond(req, 403, null, RemoteOperationErrorCode.PERMISSION_DENIED)
        }
    }

    // Handles every /api/conversations route for a scoped caller. Collection routes come first;
    // for any deeper path the id in the second segment must be permitted by the scope before the
    // remaining segments are examined. Writes that carry an idempotency key must repeat the
    // envelope's key in the body, and the key passed on is rewritten with scopedKey using the
    // caller's scope.
    private suspend fun customerConversation(
        req: RemoteOperationRequestDto,
        method: String,
        segments: List<String>,
        query: Map<String, String>,
        scope: RemoteConversationScope,
        repo: RemoteConversationRepository,
        historyBudget: Int,
    ): RemoteOperationResponseDto {
        if (segments.size == 1) return when (method) {
            "GET" -> if (query.containsKey("page")) {
                customerInboxPage(req, query, scope, historyBudget)
            } else when (val list = conversations.listConversations(false, false, query["q"])) {
                is ServiceResult.Failure -> failure(req, list.code, list.message)
                is ServiceResult.Ok -> ok(
                    req,
                    list.value.filter { repo.permits(it.id, scope) },
                    ListSerializer(ConversationDto.serializer()),
                )
            }
            "POST" -> {
                val create = decode(req, CreateConversationRequest.serializer())
                // The body's idempotency key must equal the envelope's, and the body may not carry
                // its own customerContext; the conversation is created from the authority's scope
                // instead.
                if (create.idempotencyKey != req.idempotencyKey || create.customerContext != null) {
                    failure(req, "VALIDATION")
                } else when (val created = createScopedConversation(conversations, create, scope, repo)) {
                    is ServiceResult.Failure -> failure(req, created.code, created.message)
                    is ServiceResult.Ok -> ok(
                        req,
                        CreateConversationResponse(created.value),
                        CreateConversationResponse.serializer(),
                    )
                }
            }
            else -> unknown(req)
        }
        // segments[1] exists here because the size-1 case has already returned.
        val id = segments[1]
        // A conversation outside the scope answers 404, the same as a missing one, and this check
        // guards every deeper route below.
        if (!repo.permits(id, scope)) return failure(req, "NOT_FOUND")
        // PATCH replies 204 on success because no serializer is passed to fromService.
        if (segments.size == 2) return when (method) {
            "GET" -> fromService(req, conversations.getConversation(id), ConversationDetailDto.serializer())
            "PATCH" -> fromService(req, conversations.updateConversation(id, decode(req, UpdateConversationRequest.serializer())), null)
            else -> unknown(req)
        }
        return when (segments[2]) {
            "agent-run" -> if (method == "GET" && segments.size in 3..4) {
                val runtime = agentRuntime ?: return failure(req, "UNAVAILABLE")
                val run = if (segments.size == 4) runtime.getRun(id, segments[3]) else runtime.activeRun(id)
                // With three segments the active run is returned, or 204 when none is running;
                // with a fourth segment that run id is looked up, and an unknown id is 404.
                if (run == null) {
                    if (segments.size == 4) failure(req, "NOT_FOUND") else respond(req, 204, null)
                } else ok(req, run, AgentRunDto.serializer())
            } else unknown(req)
            "messages" -> when {
                // Only /conversations/{id}/messages itself is handled; extra segments are unknown
                // operations.
                segments.size != 3 -> unknown(req)
                // Any query at all switches GET to the paged form, which then validates the
                // parameters strictly; a bare GET returns the whole message list without a budget
                // check.
                method == "GET" -> if (query.isEmpty()) {
                    fromService(req, conversations.listMessages(id), ListSerializer(MessageDto.serializer()))
                } else customerMessagePage(req, id, query, historyBudget)
                method == "POST" -> {
                    val request = decode(req, PostMessageRequest.serializer())
                    // The body must name the same conversation as the path and repeat the
                    // envelope's idempotency key.
                    if (request.idempotencyKey != req.idempotencyKey || request.conversationId != id) {
                        failure(req, "VALIDATION")
                    } else if (request.attachmentIds.isNotEmpty() && !canUseAttachments(req.deviceId)) {
                        respond(req, 403, null, RemoteOperationErrorCode.PERMISSION_DENIED)
                    } else {
                        // Customer messages go through the execution service rather than
                        // conversations.postMessage as on protocol 1, and a missing service yields
                        // 503.
                        val execution = conversationExecution
                            ?: return failure(req, "UNAVAILABLE")
                        fromService(req, execution.postMessage(id, request.copy(
                            idempotencyKey = scopedKey(scope, request.idempotencyKey),
                        )), PostMessageResponse.serializer())
                    }
                }
                else -> unknown(req)
            }
            "read" -> if (method == "POST" && segments.size == 3) {
                val request = decode(req, MarkReadRequest.serializer())
                // The body's conversationId must match the path, whereas protocol 1 overwrites it
                // with the path id.
                if (request.conversationId != id) failure(req, "VALIDATION")
                else fromService(req, conversations.markRead(request), null)
            } else unknown(req)
            "executive-chat" -> {
                val service = executiveChat ?: return failure(req, "UNAVAILABLE")
                when {
                    // A tenantId in the query is optional but must be the caller's own tenant,
                    // otherwise 403. The service is asked for the scope's tenant, and the returned
                    // businesses are filtered to that tenant again before encoding.
                    method == "GET" && segments.size == 4 && segments[3] == "options" -> {
                        val requested = query["tenantId"]
                        if (requested == null || requested == scope.tenantId) {
                            when (val result = service.options(id, scope.tenantId)) {
                                is ServiceResult.Failure -> failure(req, result.code, result.message)
                                is ServiceResult.Ok -> {
                                    val value = result.value
                                    ok(req, value.copy(businesses = value.businesses.filter { business ->
                                        business.tenantId == scope.tenantId
                                    }), ExecutiveChatOptionsDto.serializer())
                                }
                            }
                        }
                        else respond(req, 403, null, RemoteOperationErrorCode.PERMISSION_DENIED)
                    }
                    method == "POST" && segments.size == 4 && segments[3] == "join" -> {
                        val request = decode(req, BringExecutiveRequest.serializer())
                        // The target tenant is checked before the idempotency key, so a foreign
                        // tenant gets 403 even when the key also mismatches.
                        if (request.businessTenantId != scope.tenantId) {
                            respond(req, 403, null, RemoteOperationErrorCode.PERMISSION_DENIED)
                        } else if (request.idempotencyKey != req.idempotencyKey) {
                            failure(req, "VALIDATION")
                        } else fromService(req, service.join(id, request.copy(
                            idempotencyKey = scopedKey(scope, request.idempotencyKey),
                        )), ExecutiveChatJoinDto.serializer())
                    }
                    else -> unknown(req)
                }
            }
            "members" -> when {
                // Adding a member takes the agent id from the body and removal takes it from the
                // fourth path segment; both reply 204 on success.
                method == "POST" && segments.size == 3 ->
                    fromService(req, conversations.addMember(id, decode(req, AddMemberRequest.serializer()).agentId), null)
                method == "DELETE" && segments.size == 4 ->
                    fromService(req, conversations.removeMember(id, segments[3]), null)
                else -> unknown(req)
            }
            "agent-response" -> {
                val runtime = agentRuntime ?: return failure(req, "UNAVAILABLE")
                when {
                    method == "POST" && segments.size == 4 && segments[3] == "start" -> {
                        val request = decode(req, StartAgentResponseRequest.serializer())
                        // The path id, trigger message and assigned agent go to the runtime with
                        // the scoped key. A fresh start reports STREAMING and a repeated start
                        // reports the existing run's status. An access denial keeps the runtime's
                        // own status with an ErrorResponse body, tagged HOST_UNAVAILABLE when that
                        // status is 500 or above and PERMISSION_DENIED otherwise.
                        if (request.idempotencyKey != req.idempotencyKey) failure(req, "VALIDATION")
                        else when (val start = runtime.start(id, request.triggerMessageId, request.assignedAgentId, scopedKey(scope, request.idempotencyKey))) {
                            is AgentResponseRuntime.StartResult.Started -> ok(
                                req,
                                StartAgentResponseResponse(start.runId, AgentRunStatusDto.STREAMING),
                                StartAgentResponseResponse.serializer(),
                            )
                            is AgentResponseRuntime.StartResult.AlreadyStarted -> ok(
                                req,
                                StartAgentResponseResponse(start.runId, start.status),
                                StartAgentResponseResponse.serializer(),
                            )
                            is AgentResponseRuntime.StartResult.AccessDenied ->
                                respond(req, start.status, json.encodeToString(ErrorResponse.serializer(),
                                    ErrorResponse(start.code, start.reason)), if (start.status >= 500)
                                        RemoteOperationErrorCode.HOST_UNAVAILABLE else RemoteOperationErrorCode.PERMISSION_DENIED)
                            is AgentResponseRuntime.StartResult.NotFound -> failure(req, "NOT_FOUND", start.reason)
                            is AgentResponseRuntime.StartResult.Rejected -> failure(req, "VALIDATION", start.reason)
                        }
                    }
                    method == "POST" && segments.size == 4 && segments[3] == "stop" -> {
                        val request = decode(req, StopAgentResponseRequest.serializer())
                        // The body must match the path conversation and the envelope key. Outcomes
                        // map as: cancelled at once 204, cancellation in progress 202, already
                        // terminal 409 with the status in the message, unknown run 404, rejected
                        // 400.
                        if (request.idempotencyKey != req.idempotencyKey || request.conversationId != id) {
                            failure(req, "VALIDATION")
                        } else when (val stop = runtime.stop(id, request.agentRunId, scopedKey(scope, request.idempotencyKey))) {
                            is AgentResponseRuntime.StopResult.Cancelled -> respond(req, 204, null)
                            is AgentResponseRuntime.StopResult.Stopping -> respond(req, 202, null)
                            is AgentResponseRuntime.StopResult.AlreadyTerminal -> failure(req, "STATE_CONFLICT", "Response is already terminal: ${stop.status}")
                            is AgentResponseRuntime.StopResult.NotFound -> failure(req, "NOT_FOUND")
                            is AgentResponseRuntime.StopResult.Rejected -> failure(req, "VALIDATION", stop.reason)
                        }
                    }
                    else -> unknown(req)
                }
            }
            "model-response" -> {
                val runtime = quickChatRuntime ?: return failure(req, "UNAVAILABLE")
                when {
                    // The active quick-chat run is returned with 200, or 204 when none exists;
                    // with a fourth segment, GET treats that segment as a run id.
                    method == "GET" && segments.size == 3 -> runtime.activeRun(id)
                        ?.let { respond(req, 200, json.encodeToString(QuickChatRunDto.serializer(), it)) }
                        ?: respond(req, 204, null)
                    method == "GET" && segments.size == 4 ->
                        fromService(req, runtime.getRun(id, segments[3]), QuickChatRunDto.serializer())
                    method == "POST" && segments.size == 4 && segments[3] == "start" -> {
                        val request = decode(req, StartQuickChatResponseRequest.serializer())
                        // Starting requires the body key to equal the envelope key and returns the
                        // created run.
                        if (request.idempotencyKey != req.idempotencyKey) failure(req, "VALIDATION")
                        else fromService(req, runtime.start(id, request.triggerMessageId,
                            scopedKey(scope, request.idempotencyKey)), QuickChatRunDto.serializer())
                    }
                    method == "POST" && segments.size == 4 && segments[3] == "stop" -> {
                        val request = decode(req, StopQuickChatResponseRequest.serializer())
                        // Stopping has the same key rule and replies 204 on success because no
                        // serializer is given.
                        if (request.idempotencyKey != req.idempotencyKey) {
                            failure(req, "VALIDATION")
                        } else fromService(req, runtime.stop(id, request.runId,
                            scopedKey(scope, request.idempotencyKey)), null)
                    }
                    else -> unknown(req)
                }
            }
            else -> unknown(req)
        }
    }

    // The idempotency keys for message posts, executive joins, and agent and quick-chat starts and
    // stops are all derived here from the scope and the client key.
    private fun scopedKey(scope: RemoteConversationScope, key: String): String =
        scopedCustomerOperationKey(scope, key)

    // Routes protocol 1 requests, which carry no customer scope. Parsing is more lenient than in
    // customerRoute: there is no path character check, empty segments are dropped, and query parts
    // without = are ignored.
    private suspend fun route(
        req: RemoteOperationRequestDto,
        authenticatedPrincipal: SecurityPrincipal?,
    ): RemoteOperationResponseDto {
        val method = req.method.uppercase()
        val path = req.path.substringBefore('?')
        // Blank segments are filtered out, so "/api/sessions//s1" is treated like
        // "/api/sessions/s1".
        val segments = path.removePrefix("/api/").split("/").filter(String::isNotBlank)
        // Parameters are split at the first =, so "q=a=b" gives q mapped to "a=b"; a part without
        // = is dropped, and a repeated key keeps its last value.
        val query = req.path.substringAfter('?', "").takeIf { it.isNotBlank() }?.split('&')
            ?.mapNotNull { it.split('=', limit = 2).takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] } }
            ?.toMap().orEmpty()
        // Only conversation paths and attachment queries name a conversation directly, so only
        // those are checked against customer scopes here.
        val targetConversation = when (segments.firstOrNull()) {
            "conversations" -> segments.getOrNull(1)
            "attachments" -> query["conversationId"]
            else -> null
        }
        // Conversations owned by a customer scope are not reachable through this route.
        if (targetConversation != null && remoteConversations?.scope(targetConversation) != null) {
            // The refusal is 403 PERMISSION_DENIED. With no repository configured, no conversation
            // counts as scoped.
            return failure(req, "PERMISSION_DENIED")
        }
        // Unknown top-level resources get 400 UNKNOWN_OPERATION here, unlike the 403 from
        // customerRoute.
        return when (segments.firstOrNull()) {
            "conversations" -> conversation(req, method, segments, query)
            "sessions" -> session(req, method, segments, query)
            "worktrees" -> worktree(req, method, segments)
            "agents" -> agent(req, method, segments)
            "questions" -> question(req, method, segments, query)
            "activity" -> activity(req, method, segments)
            "approvals" -> approval(req, method, segments, authenticatedPrincipal)
            "skills" -> skill(req, method, segments, authenticatedPrincipal)
            "models" -> model(req, method, segments)
            "model-assignments" -> modelAssignment(req, method)
            "mental-thinking" -> mentalThinking(req, method, segments, query)
            "attachments" -> attachment(req, method, segments, query)
            else -> unknown(req)
        }
    }

    // Protocol 1 conversation routes. Listing hides every conversation that has a customer scope,
    // matching the refusal in route for direct ids. Create and post return the service's string
    // result encoded as a JSON string.
    private fun conversation(req: RemoteOperationRequestDto, m: String, s: List<String>, q: Map<String, String>): RemoteOperationResponseDto = when {
        m == "GET" && s.size == 1 ->
            when (val visible = conversations.listConversations(false, false, q["q"])) {
                is ServiceResult.Failure -> failure(req, visible.code, visible.message)
                is ServiceResult.Ok -> ok(
                    req,
                    visible.value.filter { remoteConversations?.scope(it.id) == null },
                    ListSerializer(ConversationDto.serializer()),
                )
            }
        m == "POST" && s.size == 1 -> fromService(req, conversations.createConversation(decode(req, CreateConversationRequest.serializer())), String.serializer())
        m == "GET" && s.size == 2 -> fromService(req, conversations.getConversation(s[1]), ConversationDetailDto.serializer())
        m == "PATCH" && s.size == 2 -> fromService(req, conversations.updateConversation(s[1], decode(req, UpdateConversationRequest.serializer())), null)
        m == "GET" && s.size == 3 && s[2] == "messages" -> fromService(req, conversations.listMessages(s[1]), ListSerializer(MessageDto.serializer()))
        m == "POST" && s.size == 3 && s[2] == "messages" -> fromService(req, conversations.postMessage(s[1], decode(req, PostMessageRequest.serializer())), String.serializer())
        // The path id replaces whatever conversationId the body carries, so a mismatch is not an
        // error here.
        m == "POST" && s.size == 3 && s[2] == "read" -> fromService(req, conversations.markRead(decode(req, MarkReadRequest.serializer()).copy(conversationId = s[1])), null)
        else -> unknown(req)
    }

    /** Largest page payload that fits after measuring the successful response envelope. */
    private fun historyPageBudget(
        req: RemoteOperationRequestDto,
        scope: RemoteConversationScope,
        session: RemoteSessionContext?,
    ): Int {
        // The measured envelope has the same shape as a successful customer response: the
        // identifiers from req plus the scope context that dispatch attaches.
        val context = RemoteConversationContextDto(accountId = scope.accountId,
            tenantId = scope.tenantId, hostId = scope.hostId, workspaceId = scope.workspaceId,
            inboxBounded = true, messageHistoryBounded = true, attachmentsPermitted = true)
        // Measures the UTF-8 size of a 200 envelope with an empty body.
        val emptyEnvelope = json.encodeToString(
            RemoteOperationResponseDto.serializer(), respond(req, 200, "").copy(context = context),
        ).encodeToByteArray().size
        // A quarter of the session frame size, minus 4096 bytes of headroom and the envelope,
        // capped at 64 KiB and floored at 0. For example, a 262144-byte frame with a 500-byte
        // envelope gives 65536 − 4096 − 500 = 60940; a 16384-byte frame gives 4096 − 4096 − 500,
        // which becomes 0; no session also gives 0.
        return minOf(
            64 * 1024L, ((session?.maxFrameSizeBytes ?: 0L) / 4) - 4096L - emptyEnvelope,
        ).coerceAtLeast(0).toInt()
    }

    /** Returns a page of the conversation's messages that fits within the budget. */
    private fun customerMessagePage(
        req: RemoteOperationRequestDto,
        conversationId: String,
        query: Map<String, String>,
        budget: Int,
    ): RemoteOperationResponseDto {
        // Keys are re-read from the raw query because the parsed map has already collapsed
        // duplicates and dropped empty parts.
        val raw = req.path.substringAfter('?', "").split('&')
        val keys = raw.map { it.substringBefore('=') }
        // A limit that is present but not an integer is a 400, and an absent limit defaults to 50.
        val limit = query["limit"]?.toIntOrNull() ?: if (query.containsKey("limit")) {
            return failure(req, "VALIDATION")
        } else 50
        // The query must hold page=true, no empty part, only the keys page, limit and cursor, and
        // no key twice; for example "page=true&limit=20&limit=30" and "page=true&" are both 400.
        val page = if (query["page"] != "true" || keys.any { it.isBlank() }
            || query.keys.any { it !in setOf("page", "limit", "cursor") }
            || keys.size != keys.toSet().size) {
            return failure(req, "VALIDATION")
        } else {
            val cursor = try {
                // Only the cursor is URL-decoded, as UTF-8; a malformed escape such as a lone %
                // raises IllegalArgumentException and becomes a 400.
                query["cursor"]?.let { URLDecoder.decode(it, StandardCharsets.UTF_8) }
            } catch (_: IllegalArgumentException) {
                return failure(req, "VALIDATION", "Invalid history cursor encoding")
            }
            // The budget check comes after validation, so a bad query is reported as 400 even on a
            // session too small to carry history.
            if (budget < 4096) {
                return failure(req, "UNAVAILABLE", "This session cannot carry bounded conversation history")
            }
            when (val listed = conversations.listMessagePage(conversationId, limit, cursor)) {
                is ServiceResult.Failure -> return failure(req, listed.code, listed.message)
                is ServiceResult.Ok -> listed.value
            }
        }
        val serializer = Page.serializer(MessageDto.serializer())
        // Each pass re-encodes the whole page and removes one item if it is too large, so the loop
        // ends after at most one pass per item; a single remaining item that still exceeds the
        // budget becomes 413 VALIDATION.
        var measured = page
        while (true) {
            val body = json.encodeToString(serializer, measured)
            // The comparison uses the body's UTF-8 byte length, not its character count.
            if (body.encodeToByteArray().size <= budget) return respond(req, 200, body)
            if (measured.items.size <= 1) return respond(
                req, 413, null, RemoteOperationErrorCode.VALIDATION,
            )
            // For example, five messages m1 to m5 that do not fit become m2 to m5 with nextCursor
            // m2, replacing the cursor the service returned.
            val reduced = measured.items.drop(1)
            // Items are dropped from the front; the next cursor is the first retained message.
            measured = Page(items = reduced, nextCursor = reduced.first().id)
        }
    }

    // Applies the same query rules and 4096-byte threshold as customerMessagePage, but the page
    // comes from a scoped inbox snapshot and is trimmed from the end instead of the front.
    private fun customerInboxPage(
        req: RemoteOperationRequestDto,
        query: Map<String, String>,
        scope: RemoteConversationScope,
        budget: Int,
    ): RemoteOperationResponseDto {
        val raw = req.path.substringAfter('?', "").split('&')
        val keys = raw.map { it.substringBefore('=') }
        val limit = query["limit"]?.toIntOrNull() ?: if (query.containsKey("limit")) {
            return failure(req, "VALIDATION")
        } else 50
        val snapshot = if (query["page"] != "true" || keys.any { it.isBlank() }
            || query.keys.any { it !in setOf("page", "limit", "cursor") }
            || keys.size != keys.toSet().size) {
            return failure(req, "VALIDATION")
        } else {
            val cursor = try {
                query["cursor"]?.let { URLDecoder.decode(it, StandardCharsets.UTF_8) }
            } catch (_: IllegalArgumentException) {
                return failure(req, "VALIDATION", "Invalid inbox cursor encoding")
            }
            if (budget < 4096) {
                return failure(req, "UNAVAILABLE", "This session cannot carry bounded conversation lists")
            }
            when (val listed = conversations.listCustomerInboxPage(scope, limit, cursor)) {
                is ServiceResult.Failure -> return failure(req, listed.code, listed.message)
                is ServiceResult.Ok -> listed.value
            }
        }
        val serializer = Page.serializer(ConversationDto.serializer())
        var page = snapshot.page
        while (true) {
            val body = json.encodeToString(serializer, page)
            if (body.encodeToByteArray().size <= budget) return respond(req, 200, body)
            if (page.items.size <= 1) return respond(
                req, 413, null, RemoteOperationErrorCode.VALIDATION,
            )
            // Conversations are dropped from the end, and the snapshot supplies the cursor after
            // the new last item; for example, c1 to c4 that do not fit become c1 to c3 with
            // snapshot.cursorAfter(c3).
            val reduced = page.items.dropLast(1)
            page = Page(reduced, snapshot.cursorAfter(reduced.last().id))
        }
    }

    // Agent profiles for protocol 1; a missing profile, or an update that returns null, gives 404.
    private fun agent(req: RemoteOperationRequestDto, m: String, s: List<String>): RemoteOperationResponseDto = when {
        m == "GET" && s.size == 1 -> ok(req, agents.list(), ListSerializer(AgentProfileDto.serializer()))
        m == "GET" && s.size == 2 -> nullable(req, agents.profile(s[1]), AgentProfileDto.serializer())
        m == "PATCH" && s.size == 2 -> try {
            nullable(req, agents.update(s[1], decode(req, UpdateAgentRequest.serializer())), AgentProfileDto.serializer())
        } catch (rejected: AgentService.ModelAssignmentRejectedException) {
            // A rejected model assignment during update is answered through failure with the
            // exception's code, so an unrecognised code becomes 500.
            failure(req, rejected.code)
        }
        else -> unknown(req)
    }

    // Open questions need a conversationId query parameter; without it the list is simply empty,
    // with status 200.
    private fun question(req: RemoteOperationRequestDto, m: String, s: List<String>, query: Map<String, String>): RemoteOperationResponseDto = when {
        m == "GET" && s.size == 2 && s[1] == "open" ->
            respond(
                req,
                200,
                json.encodeToString(
                    ListSerializer(AgentQuestionResponse.serializer()),
                    query["conversationId"]?.let(orchestration::openQuestionsForConversation).orEmpty(),
                ),
            )
        // The question id always comes from the path, replacing any questionId in the body.
        m == "POST" && s.size == 3 && s[2] == "answer" ->
            when (val r = orchestration.answerQuestion(decode(req, AnswerQuestionRequestV2.serializer()).copy(questionId = s[1]))) {
                is OrchestrationService.InstructionResult.Ok -> ok(req, r.value, AgentQuestionResponse.serializer())
                is OrchestrationService.InstructionResult.Failure -> failure(req, r.code)
            }
        else -> unknown(req)
    }

    // Listing and lookup need no principal, but deciding needs one, and its human user id is
    // recorded as the decider.
    private fun approval(
        req: RemoteOperationRequestDto,
        m: String,
        s: List<String>,
        authenticatedPrincipal: SecurityPrincipal?,
    ): RemoteOperationResponseDto = when {
        m == "GET" && s.size == 2 && s[1] == "open" ->
            respond(
                req,
                200,
                json.encodeToString(
                    ListSerializer(ApprovalRequestDto.serializer()),
                    approvals.listOpen(),
                ),
            )
        // The literal open is matched by the previous branch first, so it is never looked up as an
        // approval id; any other unknown id is 404.
        m == "GET" && s.size == 2 -> approvals.find(s[1])?.let { respond(req, 200, json.encodeToString(ApprovalRequestDto.serializer(), it)) } ?: respond(req, 404, null, RemoteOperationErrorCode.NOT_FOUND)
        m == "POST" && s.size == 3 && s[2] == "decide" -> {
            // A missing principal stops the decision with 403 before the body is decoded.
            val decider = authenticatedPrincipal ?: return respond(
                req,
                403,
                null,
                RemoteOperationErrorCode.PERMISSION_DENIED,
            )
            // The decider is always the authenticated human, never a value from the request body.
            when (val r = approvals.decide(s[1], decode(req, DecideApprovalRequest.serializer()), decider.human.userId)) {
                is ApprovalService.Result.Ok -> respond(req, 200, json.encodeToString(ApprovalRequestDto.serializer(), r.value))
                is ApprovalService.Result.Failure -> failure(req, r.code)
            }
        }
        else -> unknown(req)
    }

    // Unlike the customer activity route, no conversation set is passed, so the result is whatever
    // orchestration reports overall.
    private fun activity(req: RemoteOperationRequestDto, m: String, s: List<String>): RemoteOperationResponseDto = when {
        m == "GET" && s.size == 2 && s[1] == "actionable" -> ok(req,
            orchestration.actionableActivity(), ListSerializer(ActivityItemDto.serializer()))
        else -> unknown(req)
    }

    // Session listing takes an optional conversationId filter; control operations are limited to
    // pause, resume and cancel.
    private fun session(req: RemoteOperationRequestDto, m: String, s: List<String>, query: Map<String, String>): RemoteOperationResponseDto = when {
        m == "GET" && s.size == 1 -> ok(req, sessions.list(null, query["conversationId"]), ListSerializer(SessionSummaryDto.serializer()))
        m == "GET" && s.size == 2 -> nullable(req, sessions.find(s[1]), SessionSummaryDto.serializer())
        m == "GET" && s.size == 3 && s[2] == "worktrees" -> ok(req, worktrees.listForSession(s[1]), ListSerializer(WorktreeDto.serializer()))
        m == "POST" && s.size == 3 && s[2] in setOf("pause", "resume", "cancel") -> sessionControl(req, s[1], s[2])
        else -> unknown(req)
    }

    // All three control actions are attributed to the fixed actor "local-user" rather than to a
    // principal, cancel passes a fixed reason, and the updated session is returned with 200.
    private fun sessionControl(req: RemoteOperationRequestDto, id: String, op: String): RemoteOperationResponseDto {
        val r = when (op) {
            "pause" -> sessions.pause(id, "local-user")
            "resume" -> sessions.resume(id, "local-user")
            else -> sessions.cancel(id, "local-user", "cancelled from remote")
        }
        return when (r) {
            is SessionService.Result.Ok -> respond(req, 200, json.encodeToString(SessionSummaryDto.serializer(), r.value))
            is SessionService.Result.Failure -> failure(req, r.code)
        }
    }

    private fun worktree(req: RemoteOperationRequestDto, m: String, s: List<String>): RemoteOperationResponseDto = when {
        // Only lookup by id is offered, and an unknown id is 404.
        m == "GET" && s.size == 2 -> worktrees.find(s[1])?.let { respond(req, 200, json.encodeToString(WorktreeDto.serializer(), it)) } ?: respond(req, 404, null, RemoteOperationErrorCode.NOT_FOUND)
        else -> unknown(req)
    }

    // Reads are open, while review submission and publishing require a principal.
    private fun skill(
        req: RemoteOperationRequestDto,
        m: String,
        s: List<String>,
        authenticatedPrincipal: SecurityPrincipal?,
    ): RemoteOperationResponseDto { return when {
        m == "GET" && s.size == 1 -> ok(req, skills.list(null), ListSerializer(SkillSummaryDto.serializer()))
        m == "GET" && s.size == 2 -> nullable(req, skills.detail(s[1]), SkillDetailDto.serializer())
        m == "POST" && s.size == 3 && s[2] == "submit-review" -> {
            val actor = authenticatedPrincipal ?: return respond(
                req,
                403,
                null,
                RemoteOperationErrorCode.PERMISSION_DENIED,
            )
            // Submitter identity also comes only from the authenticated principal.
            if (skills.submitForReview(s[1], decode(req, SubmitForReviewRequest.serializer()), actor.human.userId)) {
                // submitForReview reports its outcome as a boolean, so false becomes 409
                // OPERATION_CONFLICT with no reason.
                respond(req, 204, null)
            }
            else respond(req, 409, null, RemoteOperationErrorCode.OPERATION_CONFLICT)
        }
        m == "POST" && s.size == 3 && s[2] == "publish" -> {
            // Publishing only checks that a principal exists; its identity is not passed to
            // approveAndPublish.
            authenticatedPrincipal ?: return respond(
                req,
                403,
                null,
                RemoteOperationErrorCode.PERMISSION_DENIED,
            )
            ok(req, skills.approveAndPublish(s[1], decode(req, PublishSkillRequest.serializer())), PublishSkillResponse.serializer())
        }
        else -> unknown(req)
    } }

    private fun model(req: RemoteOperationRequestDto, m: String, s: List<String>): RemoteOperationResponseDto = when {
        m == "GET" && s.size == 1 -> ok(req, models.listModels(), ListSerializer(ModelDefinitionDto.serializer()))
        else -> unknown(req)
    }

    // Any POST under model-assignments sets an assignment, whatever the remaining segments are;
    // other methods are unknown.
    private fun modelAssignment(req: RemoteOperationRequestDto, m: String): RemoteOperationResponseDto = when {
        m == "POST" -> {
            val request = decode(req, SetModelAssignmentRequest.serializer())
            // The repository resolves the model through models::find; an unknown model gives 400,
            // an unavailable one gives 503, and an idempotency conflict gives 409 STATE_CONFLICT.
            when (val stored = modelAssignments.set(request.idempotencyKey, request.level, request.modelId,
                request.agentDefinitionId, request.conversationId,
                lookup = models::find)) {
                is ModelAssignmentSetResult.Ok -> ok(req,
                    SetModelAssignmentResponse(stored.assignment.id), SetModelAssignmentResponse.serializer())
                is ModelAssignmentSetResult.UnknownModel ->
                    failure(req, "VALIDATION")
                is ModelAssignmentSetResult.UnavailableModel ->
                    failure(req, "UNAVAILABLE")
                ModelAssignmentSetResult.IdempotencyConflict ->
                    failure(req, "STATE_CONFLICT")
            }
        }
        else -> unknown(req)
    }

    // Records can be filtered by workspaceId. Search reads the query parameter, falling back to q
    // and then to an empty string, and a permissions request without agentId gives an empty list.
    private fun mentalThinking(req: RemoteOperationRequestDto, m: String, s: List<String>, q: Map<String, String>): RemoteOperationResponseDto = when {
        m == "GET" && s.size == 2 && s[1] == "records" -> ok(req, mentalThinking.listRecords(q["workspaceId"]), ListSerializer(MentalThinkingRecordDto.serializer()))
        m == "GET" && s.size == 3 && s[1] == "records" -> when (val r = mentalThinking.getRecord(s[2])) {
            is MentalThinkingService.Result.Ok -> ok(req, r.value, MentalThinkingRecordDto.serializer())
            is MentalThinkingService.Result.Failure -> failure(req, r.code)
        }
        m == "GET" && s.size == 2 && s[1] == "search" -> ok(req, mentalThinking.search(MentalThinkingSearchRequest(q["query"] ?: q["q"].orEmpty())), MentalThinkingSearchResponse.serializer())
        m == "GET" && s.size == 2 && s[1] == "permissions" -> ok(req, q["agentId"]?.let(permissions::listForAgent).orEmpty(), ListSerializer(MentalThinkingPermissionDto.serializer()))
        else -> unknown(req)
    }

    // Shared by both protocols; listing and single lookups both require conversationId in the
    // query, and a single attachment is resolved within that conversation, with 404 when absent.
    private fun attachment(req: RemoteOperationRequestDto, m: String, s: List<String>, q: Map<String, String>): RemoteOperationResponseDto = when {
        m == "GET" && s.size == 1 -> q["conversationId"]?.let { ok(req, attachments.listForConversation(it), ListSerializer(AttachmentDto.serializer())) } ?: failure(req, "VALIDATION")
        m == "GET" && s.size == 2 -> q["conversationId"]?.let { nullable(req, attachments.get(s[1], it), AttachmentDto.serializer()) } ?: failure(req, "VALIDATION")
        else -> unknown(req)
    }

    // A null serializer marks operations whose success has no body, giving 204; failures keep the
    // service's message as the error body.
    private fun <T> fromService(
        req: RemoteOperationRequestDto,
        result: ServiceResult<T>,
        serializer: KSerializer<T>?,
    ): RemoteOperationResponseDto = when (result) {
        is ServiceResult.Ok -> if (serializer == null) respond(req, 204, null) else ok(req, result.value, serializer)
        is ServiceResult.Failure -> failure(req, result.code, result.message)
    }

    private fun <T> ok(req: RemoteOperationRequestDto, value: T, serializer: KSerializer<T>): RemoteOperationResponseDto =
        respond(req, 200, json.encodeToString(serializer, value))

    private fun <T> nullable(req: RemoteOperationRequestDto, value: T?, serializer: KSerializer<T>): RemoteOperationResponseDto =
        if (value == null) respond(req, 404, null, RemoteOperationErrorCode.NOT_FOUND) else ok(req, value, serializer)

    // Translates a service or local error code string into a status and a protocol error code,
    // with several strings sharing one protocol code; any unlisted string becomes 500
    // INTERNAL_ERROR. For example, STATE_CONFLICT gives 409 OPERATION_CONFLICT, and
    // PAYMENT_REQUIRED gives 402 PERMISSION_DENIED.
    private fun failure(req: RemoteOperationRequestDto, code: String, message: String? = null): RemoteOperationResponseDto {
        val (status, errorCode) = when (code) {
            "BUDGET_EXCEEDED", "ENTITLEMENT_REQUIRED", "PERMISSION_DENIED", "UNAUTHORIZED", "ACCOUNT_REQUIRED",
            "FORBIDDEN", "ENTITLEMENT_DENIED", "CAPABILITY_DENIED" -> 403 to RemoteOperationErrorCode.PERMISSION_DENIED
            "MODEL_UNAVAILABLE", "CONTROL_PLANE_UNAVAILABLE", "ENTITLEMENT_UNAVAILABLE",
            "CONTROL_PLANE_RESPONSE_INVALID", "UNAVAILABLE" -> 503 to RemoteOperationErrorCode.HOST_UNAVAILABLE
            "CONFLICT", "STATE_CONFLICT" -> 409 to RemoteOperationErrorCode.OPERATION_CONFLICT
            "RESYNC_REQUIRED" -> 409 to RemoteOperationErrorCode.RESYNC_REQUIRED
            "DEVICE_SUSPENDED" -> 403 to RemoteOperationErrorCode.DEVICE_SUSPENDED
            "DEVICE_REVOKED" -> 403 to RemoteOperationErrorCode.DEVICE_REVOKED
            "VALIDATION" -> 400 to RemoteOperationErrorCode.VALIDATION
            "PREMIUM_REQUIRED", "SUBSCRIPTION_REQUIRED", "PAYMENT_REQUIRED" -> 402 to RemoteOperationErrorCode.PERMISSION_DENIED
            "NOT_FOUND" -> 404 to RemoteOperationErrorCode.NOT_FOUND
            "OPERATION_EXPIRED" -> 400 to RemoteOperationErrorCode.OPERATION_EXPIRED
            else -> 500 to RemoteOperationErrorCode.INTERNAL_ERROR
        }
        // A body is written only when a message is given, and it keeps the original code string,
        // so BUDGET_EXCEEDED and FORBIDDEN stay distinguishable although both map to
        // PERMISSION_DENIED.
        return respond(
            req,
            status,
            message?.let { json.encodeToString(ErrorResponse.serializer(), ErrorResponse(code, it)) },
            errorCode,
        )
    }

    // A missing body is decoded as {}, so a request type whose fields all have defaults needs no
    // body; otherwise the SerializationException reaches dispatch and becomes 400.
    private inline fun <reified T> decode(req: RemoteOperationRequestDto, serializer: KSerializer<T>): T =
        json.decodeFromString(serializer, req.bodyJson ?: "{}")

    // Method and path combinations that no branch accepts end here as 400 UNKNOWN_OPERATION.
    private fun unknown(req: RemoteOperationRequestDto) =
        respond(req, 400, null, RemoteOperationErrorCode.UNKNOWN_OPERATION)

    // Builds every response envelope, echoing the request's protocol version, operation id,
    // idempotency key and correlation id, and stamping completedAt from the injected clock when it
    // is built.
    private fun respond(
        req: RemoteOperationRequestDto,
        status: Int,
        body: String?,
        errorCode: RemoteOperationErrorCode? = null,
    ) = RemoteOperationResponseDto(
        protocolVersion = req.protocolVersion,
        operationId = req.operationId,
        idempotencyKey = req.idempotencyKey,
        status = status,
        bodyJson = body,
        errorCode = errorCode,
        correlationId = req.correlationId,
        completedAt = clock.now(),
    )
}
