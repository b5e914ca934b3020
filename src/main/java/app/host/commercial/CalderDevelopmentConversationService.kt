/*
 * Runs synthetic financial analyses for a user in a quick-chat conversation with the executive
 * "calder". Each analysis is stored as conversation messages, and the last message sequence number
 * serves as an optimistic revision. Every public method checks scope through requireScope and the
 * injected authorise callback, then works inside synchronized(this) and conversations.transaction,
 * where it checks scope again and usually the expected revision. The analysis entry points hand an
 * Intent to append, which publishes rich output, validates it, writes a user message and a system
 * message, caches the publication in memory per conversation, and broadcasts MESSAGE_POSTED events
 * after the transaction. query reads only that in-memory cache, while recordOutcome and getOutcome
 * store and re-verify user outcome notes tied to a stored turn's source snapshot hash.
 */
package app.host.commercial

import app.host.conversation.RealtimeBroadcaster
import app.host.executive.FinancialDecisionMethodPlanner
import app.host.executive.FinancialQuestionIntake
import app.host.persistence.ConversationRepository
import app.host.persistence.ExecutiveChatJoinRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.ExecutiveChatScope
import app.shared.contracts.http.ExecutiveDevelopmentConversationResponseDto
import app.shared.contracts.http.ExecutiveDevelopmentConversationTurnDto
import app.shared.contracts.http.ExecutiveDevelopmentOutcomeRecordDto
import app.shared.contracts.http.ExecutiveDevelopmentOutcomeRequestDto
import app.shared.contracts.http.ExecutiveDevelopmentOutcomeResponseDto
import app.shared.contracts.http.ExecutiveDevelopmentTurnOperation
import app.shared.contracts.http.ExecutiveFinancialAssumptionChangeDto
import app.shared.contracts.http.ExecutiveFinancialCashFlowProjectionDto
import app.shared.contracts.http.ExecutiveFinancialDecisionPlanDto
import app.shared.contracts.http.ExecutiveFinancialDecisionRequestDto
import app.shared.contracts.http.ExecutiveFinancialQuestionRequestDto
import app.shared.contracts.http.ExecutiveFinancialQuestionResponseDto
import app.shared.contracts.http.ExecutiveFinancialQuestionStatus
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.richdata.RichDataCodec
import app.shared.domain.MemberKind
import app.shared.domain.TenantContext
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Synthetic development conversation for CALDER.
 *
 * This deliberately uses the persistent join and conversation services through the
 * synthetic authorization seams.
 */
class CalderDevelopmentConversationService(
    private val conversations: ConversationRepository,
    private val joins: ExecutiveChatJoinRepository,
    private val customers: CommercialCustomerService,
    private val richOutput: CalderDevelopmentRichOutputService,
    private val broadcaster: RealtimeBroadcaster,
    private val authorise: suspend (Scope, ExecutiveChatJoinDto) -> Unit
) {
    /**
     * encodeDefaults = true writes fields left at their defaults into stored bodies. purpose, for
     * example, is never set here but is compared on read in financialRecord and getOutcome.
     */
    private val json = Json { encodeDefaults = true }
    /**
     * Holds the last publication per conversation id, keyed by conversation id and guarded by
     * synchronized(this). It lives only in this process, so it is empty after a restart, and query
     * then fails until resume or a new turn refills it.
     */
    private val publications = mutableMapOf<String, CalderDevelopmentRichOutputService.Publication>()

    /**
     * Identifies the caller. requireScope matches it against the tenant, the conversation members
     * and the executive join on every call.
     */
    data class Scope(
        val context: TenantContext,
        val userId: String,
        val accountId: String
    )

    /**
     * Pairs the brief request to analyse with an optional financial decision. When a decision is
     * present, append requires request(decision) to equal request.
     */
    private data class Intent(
        val request: CalderDevelopmentBriefService.Request,
        val decision: ExecutiveFinancialDecisionRequestDto? = null
    )

    /**
     * Holds the result of one append. revision is the sequence number of the system message just
     * written, and the client must send it back as expectedRevision on its next call.
     */
    @Serializable
    data class Turn(
        val schemaVersion: Int = 1,
        /** Optimistic concurrency marker for the next conversation turn. */
        val revision: Long,
        val userMessageId: String? = null,
        val record: ExecutiveDevelopmentConversationTurnDto,
        val output: CalderDevelopmentRichOutputService.Response,
        val decisionWorkflow: CalderDevelopmentDecisionWorkflow.Report,
        val financialDecisionPlan: ExecutiveFinancialDecisionPlanDto? = null,
        val cashFlowProjection: ExecutiveFinancialCashFlowProjectionDto? = null
    ) {
        // Takes schemaVersion from the stored record rather than from this Turn's own field, and
        // leaves decisionWorkflow out of the client response.
        fun clientResponse(): ExecutiveDevelopmentConversationResponseDto =
            ExecutiveDevelopmentConversationResponseDto(
                schemaVersion = record.schemaVersion,
                revision = revision,
                userMessageId = userMessageId,
                record = record,
                result = output.result,
                savedState = output.savedState,
                financialDecisionPlan = financialDecisionPlan,
                cashFlowProjection = cashFlowProjection
            )
    }

    /**
     * Starts a fresh ANALYZE turn from a plain brief request and ignores any earlier turn. A
     * changed source snapshot is accepted here.
     */
    suspend fun analyze(
        scope: Scope,
        conversationId: String,
        expectedRevision: Long,
        request: CalderDevelopmentBriefService.Request
    ): Turn {
        // Scope is checked outside the lock so that authorise can be given the join. append checks
        // it again inside the transaction, because the conversation may change in between.
        val join = requireScope(scope, conversationId)
        authorise(scope, join)
        return append(scope, conversationId, expectedRevision, ExecutiveDevelopmentTurnOperation.ANALYZE) {
            Intent(request)
        }
    }

    /**
     * The request is derived from the decision itself, so append's
     * FINANCIAL_DECISION_INTENT_MISMATCH check holds by construction.
     */
    suspend fun analyzeDecision(
        scope: Scope,
        conversationId: String,
        expectedRevision: Long,
        decision: ExecutiveFinancialDecisionRequestDto
    ): Turn {
        val join = requireScope(scope, conversationId)
        authorise(scope, join)
        return append(scope, conversationId, expectedRevision, ExecutiveDevelopmentTurnOperation.ANALYZE) {
            Intent(request(decision), decision)
        }
    }

    /**
     * Re-runs the latest stored turn with changed assumptions as a RECALCULATE turn. append
     * rejects it if the source snapshot hash differs from the previous turn's hash.
     */
    suspend fun recalculate(
        scope: Scope,
        conversationId: String,
        expectedRevision: Long,
        change: ExecutiveFinancialAssumptionChangeDto
    ): Turn {
        val join = requireScope(scope, conversationId)
        authorise(scope, join)
        // Every check in this lambda runs inside the transaction, after the revision check. A
        // change whose fields are all null and whose two clear flags are both false fails with
        // EMPTY_ASSUMPTION_CHANGE.
        return append(scope, conversationId, expectedRevision, ExecutiveDevelopmentTurnOperation.RECALCULATE) { previous ->
            require(
                change.costMultiplier != null ||
                    change.revenueMultiplier != null ||
                    change.recurringCommitment != null ||
                    change.clearRecurringCommitment ||
                    change.projectionMonths != null ||
                    change.clearProjection
            ) { "EMPTY_ASSUMPTION_CHANGE" }
            // Clearing the commitment and setting a new one in the same change is contradictory,
            // so the pair is rejected.
            require(
                !change.clearRecurringCommitment ||
                    change.recurringCommitment == null
            ) { "CONFLICTING_COMMITMENT_CHANGE" }
            // The same rule applies to clearProjection combined with a new projectionMonths value.
            require(
                !change.clearProjection ||
                    change.projectionMonths == null
            ) { "CONFLICTING_PROJECTION_CHANGE" }
            // A recalculation needs an earlier financial turn to start from.
            val stored = requireNotNull(previous) { "ANALYZE_BEFORE_RECALCULATING" }
            val decision = stored.financialDecision
            // Commitment and projection changes are allowed only when the stored turn carried a
            // financial decision. Multiplier-only changes also work on plain briefs.
            require(
                (
                    change.recurringCommitment == null &&
                        !change.clearRecurringCommitment
                ) || decision != null
            ) { "COMMITMENT_COMPARISON_REQUIRES_A_FINANCIAL_DECISION" }
            require(
                (change.projectionMonths == null && !change.clearProjection) ||
                    decision != null
            ) { "PROJECTION_CHANGE_REQUIRES_A_FINANCIAL_DECISION" }
            // The baseline request is decoded from the stored turn's JSON, not taken from the
            // change.
            val original = request(stored)
            // A null field keeps the stored value. For example, stored cost 1.1 and revenue 1.0
            // with a change of revenue 0.9 gives cost 1.1 and revenue 0.9.
            val costMultiplier = change.costMultiplier ?: original.costMultiplier
            val revenueMultiplier = change.revenueMultiplier ?: original.revenueMultiplier
            // Clearing takes priority, then a new value, and otherwise the stored commitment is
            // kept.
            val recurringCommitment = when {
                change.clearRecurringCommitment -> null
                change.recurringCommitment != null -> change.recurringCommitment
                else -> original.recurringCommitment
            }
            val updated = original.copy(
                costMultiplier = costMultiplier,
                revenueMultiplier = revenueMultiplier,
                recurringCommitment = recurringCommitment
            )
            // The decision copy gets the same multipliers and commitment as updated, because
            // append requires request(decision) to equal the request.
            Intent(
                updated,
                decision?.copy(
                    costMultiplier = costMultiplier,
                    revenueMultiplier = revenueMultiplier,
                    projectionMonths = when {
                        // Projection months follow the same order as the commitment: clear, then
                        // replace, then keep.
                        change.clearProjection -> null
                        change.projectionMonths != null -> change.projectionMonths
                        else -> decision.projectionMonths
                    },
                    questionIntake = decision.questionIntake?.takeIf { intake ->
                        val commitmentAnswerChanged =
                            (change.recurringCommitment != null || change.clearRecurringCommitment) &&
                                intake.templateId == "explicit-recurring-commitment"
                        // The commitment answer counts as changed only when the intake came from
                        // the explicit-recurring-commitment template.
                        val revenueAnswerChanged =
                            change.revenueMultiplier != null &&
                                intake.templateId == "explicit-revenue-decline-runway"
                        val costAnswerChanged =
                            change.costMultiplier != null &&
                                intake.templateId in setOf(
                                    "explicit-cost-increase-runway",
                                    "explicit-cost-reduction-runway"
                                )
                        // The question intake is kept only if the change left alone the answer its
                        // template captured. A revenue change on "explicit-revenue-decline-runway"
                        // drops the intake to null, while a cost change on that same template
                        // keeps it.
                        !(commitmentAnswerChanged || revenueAnswerChanged || costAnswerChanged)
                    },
                    recurringCommitment = recurringCommitment
                )
            )
        }
    }

    /**
     * Interprets a free-text question. If clarification is needed, nothing is written and the
     * unchanged expectedRevision is returned together with the interpretation. Otherwise an
     * ANALYZE turn is appended.
     */
    suspend fun analyzeQuestion(
        scope: Scope,
        conversationId: String,
        expectedRevision: Long,
        request: ExecutiveFinancialQuestionRequestDto
    ): ExecutiveFinancialQuestionResponseDto {
        val join = requireScope(scope, conversationId)
        authorise(scope, join)
        val interpretation = FinancialQuestionIntake.interpret(request.question)
        if (
            interpretation.status ==
            ExecutiveFinancialQuestionStatus.CLARIFICATION_REQUIRED
        ) {
            // Even when nothing is written, scope and revision are checked under the same lock and
            // transaction. A stale client therefore gets the conflict error instead of a
            // clarification.
            return synchronized(this) {
                conversations.transaction {
                    requireScope(scope, conversationId)
                    requireRevision(conversationId, expectedRevision)
                    ExecutiveFinancialQuestionResponseDto(
                        revision = expectedRevision,
                        interpretation = interpretation
                    )
                }
            }
        }
        // The decision is rebuilt from the question text and the turn is built from it. The
        // previous turn is not consulted.
        val decision = FinancialQuestionIntake.decision(request.question)
        val turn = append(
            scope,
            conversationId,
            expectedRevision,
            ExecutiveDevelopmentTurnOperation.ANALYZE
        ) {
            Intent(request(decision), decision)
        }
        // The returned revision is the appended turn's revision, which is expectedRevision + 2.
        return ExecutiveFinancialQuestionResponseDto(
            revision = turn.revision,
            interpretation = interpretation,
            response = turn.clientResponse()
        )
    }

    /**
     * Re-publishes the stored request and decision as a RESUME turn. Only a system message is
     * written, so the revision moves by one. This also refills the publications cache that query
     * requires after a restart.
     */
    suspend fun resume(
        scope: Scope,
        conversationId: String,
        expectedRevision: Long
    ): Turn {
        val join = requireScope(scope, conversationId)
        authorise(scope, join)
        return append(scope, conversationId, expectedRevision, ExecutiveDevelopmentTurnOperation.RESUME) { previous ->
            val stored = requireNotNull(previous) { "NO_FINANCIAL_TURN_TO_RESUME" }
            Intent(request(stored), stored.financialDecision)
        }
    }

    /**
     * Stores a user-reported outcome as a HUMAN message. It is linked by message id and snapshot
     * hash to any earlier financial turn in the conversation, not only the latest one.
     */
    suspend fun recordOutcome(
        scope: Scope,
        conversationId: String,
        expectedRevision: Long,
        request: ExecutiveDevelopmentOutcomeRequestDto
    ): ExecutiveDevelopmentOutcomeResponseDto {
        val join = requireScope(scope, conversationId)
        authorise(scope, join)
        val response = synchronized(this) {
            conversations.transaction {
                requireScope(scope, conversationId)
                requireRevision(conversationId, expectedRevision)
                // Validation runs after the revision check, so a stale client sees the conflict
                // error first.
                validateOutcome(request)
                // The source message must exist in this conversation and pass every
                // financialRecord check under the current scope.
                val source = financialRecord(
                    scope,
                    conversationId,
                    scopedMessage(conversationId, request.sourceTurnMessageId)
                )
                // The source snapshot hash is copied into the record so that getOutcome can later
                // detect that the referenced turn was altered.
                val record = ExecutiveDevelopmentOutcomeRecordDto(
                    messageId = "msg-${UUID.randomUUID()}",
                    conversationId = conversationId,
                    executiveId = EXECUTIVE_ID,
                    tenantId = scope.context.tenantId,
                    companyId = scope.context.customerId,
                    userId = scope.userId,
                    accountId = scope.accountId,
                    sourceTurnMessageId = source.message.messageId,
                    sourceSnapshotSha256 = source.sourceSnapshotSha256,
                    reportedStatus = request.reportedStatus,
                    observation = request.observation,
                    recordedAt = Clock.System.now()
                )
                // An outcome adds one message, so the revision rises by exactly one. addExact
                // throws ArithmeticException instead of wrapping at Long.MAX_VALUE.
                val revision = Math.addExact(expectedRevision, 1)
                // The record is stored as JSON in the message body. Its messageId and recordedAt
                // match the message id and createdAt, and getOutcome re-checks both.
                conversations.appendMessage(
                    MessageDto(
                        id = record.messageId,
                        conversationId = conversationId,
                        authorId = scope.userId,
                        authorKind = MemberKind.USER,
                        authorName = "You",
                        kind = MessageKind.HUMAN,
                        body = json.encodeToString(record),
                        createdAt = record.recordedAt
                    ),
                    revision
                )
                ExecutiveDevelopmentOutcomeResponseDto(revision = revision, record = record)
            }
        }
        // Broadcasting happens after the lock and transaction are released, so listeners are told
        // only about a message that has been written.
        broadcaster.broadcast(
            EventEnvelope(
                EventType.MESSAGE_POSTED,
                Clock.System.now(),
                EventPayload.MessagePosted(
                    response.record.messageId,
                    conversationId,
                    scope.userId
                )
            )
        )
        return response
    }

    /**
     * Reads an outcome back and re-verifies it against the current scope and its source turn
     * before returning it.
     */
    suspend fun getOutcome(
        scope: Scope,
        conversationId: String,
        messageId: String
    ): ExecutiveDevelopmentOutcomeRecordDto {
        val join = requireScope(scope, conversationId)
        authorise(scope, join)
        return synchronized(this) {
            conversations.transaction {
                requireScope(scope, conversationId)
                val stored = scopedMessage(conversationId, messageId)
                // The message must be a human message written by this same user, so outcomes of
                // other members cannot be read.
                require(
                    stored.kind == MessageKind.HUMAN &&
                        stored.authorKind == MemberKind.USER &&
                        stored.authorId == scope.userId
                ) { "OUTCOME_AUTHOR_SCOPE_CHANGED" }
                val record = json.decodeFromString<ExecutiveDevelopmentOutcomeRecordDto>(stored.body)
                // Each identity field must still match both the stored message and the current
                // scope. recordedAt must equal createdAt, as recordOutcome wrote them.
                require(
                    record.schemaVersion == 1 &&
                        record.purpose ==
                        "SYNTHETIC_DEVELOPMENT_OUTCOME_NOT_VERIFIED" &&
                        record.messageId == stored.id &&
                        record.conversationId == conversationId &&
                        record.executiveId == EXECUTIVE_ID &&
                        record.tenantId == scope.context.tenantId &&
                        record.companyId == scope.context.customerId &&
                        record.userId == scope.userId &&
                        record.accountId == scope.accountId &&
                        record.recordedAt == stored.createdAt
                ) { "STORED_OUTCOME_SCOPE_CHANGED" }
                // The stored observation and source id are checked again under the same rules that
                // applied when writing.
                validateOutcome(
                    ExecutiveDevelopmentOutcomeRequestDto(
                        sourceTurnMessageId = record.sourceTurnMessageId,
                        reportedStatus = record.reportedStatus,
                        observation = record.observation
                    )
                )
                // The source turn must still pass financialRecord, and its current snapshot hash
                // must equal the one captured when the outcome was recorded.
                val source = financialRecord(
                    scope,
                    conversationId,
                    scopedMessage(conversationId, record.sourceTurnMessageId)
                )
                require(
                    record.sourceSnapshotSha256 == source.sourceSnapshotSha256
                ) { "STORED_OUTCOME_SOURCE_CHANGED" }
                record
            }
        }
    }

    /**
     * Answers a rich-data query against the publication cached for the latest turn, using the
     * caller's clock value now.
     */
    suspend fun query(
        scope: Scope,
        conversationId: String,
        message: RichDataMessageDto,
        now: Instant = Clock.System.now()
    ): CalderDevelopmentRichOutputService.Response {
        val join = requireScope(scope, conversationId)
        authorise(scope, join)
        return synchronized(this) {
            conversations.transaction {
                requireScope(scope, conversationId)
                // The latest system turn must exist and must pass financialRecord.
                val record = requireNotNull(latest(scope, conversationId)) { "ANALYZE_BEFORE_QUERYING" }
                // The cache must hold the publication for exactly the latest turn, matching both
                // its message id and its projection message. It fails after a restart or when
                // another process wrote the latest turn.
                val publication = publications[conversationId]
                require(
                    publication != null &&
                        publication.message.messageId == record.message.messageId &&
                        publication.projection?.message == record.projectionMessage
                ) {
                    "RESUME_REQUIRED: this process does not own the latest financial turn"
                }
                richOutput.query(scope.context, scope.userId, publication, message, now)
            }
        }
    }

    /**
     * Shared write path. It checks scope and revision, builds an Intent from the previous turn,
     * publishes, validates, builds the stored record, writes the messages, then caches the
     * publication and broadcasts once the transaction has returned.
     */
    private fun append(
        scope: Scope,
        conversationId: String,
        expectedRevision: Long,
        operation: ExecutiveDevelopmentTurnOperation,
        selectIntent: (ExecutiveDevelopmentConversationTurnDto?) -> Intent
    ): Turn = synchronized(this) {
        // The publication is returned alongside the Turn so that it can be cached outside the
        // transaction block.
        val (publication, turn) = conversations.transaction {
                requireScope(scope, conversationId)
                // The revision is checked before selectIntent runs, so the previous turn a lambda
                // sees is the one the client last loaded.
                requireRevision(conversationId, expectedRevision)
                val previous = latest(scope, conversationId)
                val intent = selectIntent(previous)
                val analysisRequest = intent.request
                // A decision and its request must describe the same analysis. Otherwise the stored
                // record could carry a decision that does not match its request.
                intent.decision?.let { decision ->
                    require(
                        request(decision) == analysisRequest
                    ) { "FINANCIAL_DECISION_INTENT_MISMATCH" }
                }
                // Without a decision, no projection months are passed and runway options are off.
                val next = richOutput.publish(
                    scope.context,
                    scope.userId,
                    conversationId,
                    analysisRequest,
                    projectionMonths = intent.decision?.projectionMonths,
                    includeRunwayOptions = intent.decision?.includeRunwayOptions ?: false,
                    decision = intent.decision
                )
                // RESUME and RECALCULATE must run on the same source snapshot as the previous
                // turn. A changed source has to go through an explicit ANALYZE first.
                if (operation != ExecutiveDevelopmentTurnOperation.ANALYZE)
                    require(
                        next.brief.sourceSnapshotSha256 ==
                            previous?.sourceSnapshotSha256
                    ) {
                        "SOURCE_SNAPSHOT_CHANGED: explicitly analyze the new source before resuming or changing assumptions"
                    }
                val output = richOutput.initial(scope.context, scope.userId, next)
                require(output.brief != null) { "FINANCIAL_PUBLICATION_UNAVAILABLE" }
                // The projection may be null, and its presence affects the schema version chosen
                // below.
                val projection = richOutput.projectionInitial(
                    scope.context,
                    scope.userId,
                    next
                )
                // The plan is derived from the decision, the snapshot hash and the brief's
                // observations. Its dataset and runway options are then replaced with this
                // publication's values.
                val plan = intent.decision?.let { decision ->
                    FinancialDecisionMethodPlanner.plan(
                        decision,
                        next.brief.sourceSnapshotSha256,
                        CalderDevelopmentBriefService.financialObservations(
                            next.brief.metrics,
                            next.brief.analysis
                        )
                    ).copy(
                        dataset = output.message.dataset,
                        runwayOptions = next.runwayOptions
                    )
                }
                // The planner's method ids must equal the methods the brief actually selected.
                require(
                    plan == null ||
                        plan.selectedMethodIds == next.brief.selectedMethods
                ) { "FINANCIAL_METHOD_CATALOGUE_MISMATCH" }
                val record = ExecutiveDevelopmentConversationTurnDto(
                    schemaVersion = when {
                        intent.decision?.recurringCommitment != null -> 4
                        projection != null -> 3
                        intent.decision != null -> 2
                        else -> 1
                    },
                    executiveId = EXECUTIVE_ID,
                    tenantId = scope.context.tenantId,
                    companyId = scope.context.customerId,
                    userId = scope.userId,
                    accountId = scope.accountId,
                    operation = operation,
                    request = json.encodeToJsonElement(
                        CalderDevelopmentBriefService.Request.serializer(),
                        analysisRequest
                    ).jsonObject,
                    sourceSnapshotSha256 = next.brief.sourceSnapshotSha256,
                    message = output.message,
                    financialDecision = intent.decision,
                    projectionMessage = projection?.message
                )
                // RESUME writes one message and other operations write two. For example, expected
                // 6 gives a user message at 7 and a system message at 8, and the returned revision
                // is 8.
                val resultingRevision = Math.addExact(
                    expectedRevision,
                    if (operation == ExecutiveDevelopmentTurnOperation.RESUME) 1L else 2L
                )
                // Both messages share one timestamp.
                val createdAt = Clock.System.now()
                val userMessageId = if (
                    operation == ExecutiveDevelopmentTurnOperation.RESUME
                ) null else "msg-${UUID.randomUUID()}"
                // The user message body is the request JSON. RESUME posts no user message, so
                // userMessageId stays null.
                userMessageId?.let { messageId ->
                    conversations.appendMessage(
                        MessageDto(
                            id = messageId,
                            conversationId = conversationId,
                            authorId = scope.userId,
                            authorKind = MemberKind.USER,
                            authorName = "You",
                            kind = MessageKind.HUMAN,
                            body = json.encodeToString(
                                CalderDevelopmentBriefService.Request.serializer(),
                                analysisRequest
                            ),
                            createdAt = createdAt
                        ),
                        resultingRevision - 1
                    )
                }
                // The system message id equals record.message.messageId, which financialRecord
                // requires when it reads the turn back.
                conversations.appendMessage(
                    MessageDto(
                        id = record.message.messageId,
                        conversationId = conversationId,
                        authorId = EXECUTIVE_ID,
                        authorKind = MemberKind.EXECUTIVE,
                        authorName = "CALDER synthetic financial tools",
                        kind = MessageKind.SYSTEM,
                        body = json.encodeToString(
                            ExecutiveDevelopmentConversationTurnDto.serializer(),
                            record
                        ),
                        createdAt = createdAt
                    ),
                    resultingRevision
                )
                next to Turn(
                    revision = resultingRevision,
                    userMessageId = userMessageId,
                    record = record,
                    output = output,
                    decisionWorkflow = next.decisionWorkflow,
                    financialDecisionPlan = plan,
                    cashFlowProjection = projection
                )
            }
        // The cache is updated only after the transaction block returns. A failure inside it
        // leaves the previous entry in place.
        publications[conversationId] = publication
        // One event per written message. The user message is attributed to the user and the system
        // message to EXECUTIVE_ID.
        listOfNotNull(turn.userMessageId, turn.record.message.messageId).forEach { messageId ->
            broadcaster.broadcast(
                EventEnvelope(
                    EventType.MESSAGE_POSTED,
                    Clock.System.now(),
                    EventPayload.MessagePosted(
                        messageId,
                        conversationId,
                        if (messageId == turn.userMessageId) scope.userId else EXECUTIVE_ID
                    )
                )
            )
        }
        turn
    }

    /**
     * Returns null when the executive has no system message. A latest turn that fails validation
     * throws rather than being skipped.
     */
    private fun latest(
        scope: Scope,
        conversationId: String
    ): ExecutiveDevelopmentConversationTurnDto? {
        val stored = conversations.latestMessage(
            conversationId,
            MessageKind.SYSTEM,
            EXECUTIVE_ID
        ) ?: return null
        return financialRecord(scope, conversationId, stored)
    }

    /**
     * Decodes a stored executive turn and proves that its shape, its scope and its embedded rich
     * messages still fit this caller and conversation.
     */
    private fun financialRecord(
        scope: Scope,
        conversationId: String,
        stored: MessageDto
    ): ExecutiveDevelopmentConversationTurnDto {
        // The message must be a system message authored by the calder executive in this
        // conversation, which rules out outcome notes and user messages.
        require(
            stored.conversationId == conversationId &&
                stored.kind == MessageKind.SYSTEM &&
                stored.authorId == EXECUTIVE_ID &&
                stored.authorKind == MemberKind.EXECUTIVE
        ) { "FINANCIAL_SOURCE_TURN_REQUIRED" }
        val record = json.decodeFromString<ExecutiveDevelopmentConversationTurnDto>(stored.body)
        val decision = record.financialDecision
        // These are the version rules. Version 1 has no decision and no projection, version 2 has
        // a decision without a commitment or projection, version 3 has a projection without a
        // commitment, and version 4 has a commitment with projectionMonths present exactly when a
        // projection message is present.
        require(
            (
                (
                    record.schemaVersion == 1 &&
                        decision == null &&
                        record.projectionMessage == null
                ) ||
                    (
                        record.schemaVersion == 2 &&
                            decision != null &&
                            decision.recurringCommitment == null &&
                            decision.projectionMonths == null &&
                            record.projectionMessage == null
                    ) ||
                    (
                        record.schemaVersion == 3 &&
                            decision?.projectionMonths != null &&
                            decision.recurringCommitment == null &&
                            record.projectionMessage != null
                    ) ||
                    (
                        record.schemaVersion == 4 &&
                            decision?.recurringCommitment != null &&
                            (
                                (decision.projectionMonths != null) ==
                                    (record.projectionMessage != null)
                            )
                    )
            ) && record.purpose == "SYNTHETIC_DEVELOPMENT_NOT_CERTIFIED" &&
                record.executiveId == EXECUTIVE_ID &&
                record.tenantId == scope.context.tenantId &&
                record.companyId == scope.context.customerId &&
                record.userId == scope.userId &&
                record.accountId == scope.accountId &&
                record.message.conversationId == conversationId &&
                record.message.messageId == stored.id &&
                stored.authorKind == MemberKind.EXECUTIVE
        ) { "STORED_FINANCIAL_TURN_SCOPE_CHANGED" }
        // A stored decision must still yield the same request as the stored request JSON.
        decision?.let {
            require(request(it) == request(record)) {
                "STORED_FINANCIAL_DECISION_INTENT_CHANGED"
            }
        }
        // Both rich messages must pass the codec's own validation.
        RichDataCodec.validate(record.message)
        // A projection must belong to this conversation and carry a dataset. Its dataset and
        // message id must both differ from the main message.
        record.projectionMessage?.let { projection ->
            require(
                projection.conversationId == conversationId &&
                    projection.dataset != null &&
                    projection.dataset != record.message.dataset &&
                    projection.messageId != record.message.messageId
            ) { "STORED_PROJECTION_SCOPE_CHANGED" }
            RichDataCodec.validate(projection)
        }
        return record
    }

    /**
     * Looks up one message id within the conversation. Zero matches or several matches both fail
     * as not found.
     */
    private fun scopedMessage(
        conversationId: String,
        messageId: String
    ): MessageDto {
        // The id is format-checked before the repository lookup.
        RichDataCodec.requireId(messageId)
        return requireNotNull(
            conversations.messagesByIds(conversationId, listOf(messageId)).singleOrNull()
        ) { "CONVERSATION_MESSAGE_NOT_FOUND" }
    }

    /**
     * The expected revision must equal the conversation's last message sequence number exactly,
     * and negative values are rejected outright.
     */
    private fun requireRevision(conversationId: String, expectedRevision: Long) {
        require(expectedRevision >= 0 &&
            conversations.lastMessageSeq(conversationId) == expectedRevision) {
            "CONVERSATION_REVISION_CONFLICT: reload before changing the scenario"
        }
    }

    /**
     * The observation must be 1 to 1024 characters, not blank, and on a single line.
     */
    private fun validateOutcome(request: ExecutiveDevelopmentOutcomeRequestDto) {
        RichDataCodec.requireId(request.sourceTurnMessageId)
        require(
            request.observation.isNotBlank() &&
                request.observation.length <= 1024 &&
                request.observation.none {
                    // ISO control characters include newline, carriage return and tab. The two
                    // Unicode line and paragraph separators are rejected as well.
                    Character.isISOControl(it) || it == '\u2028' || it == '\u2029'
                }
        ) { "OUTCOME_OBSERVATION_REQUIRES_1_TO_1024_SINGLE_LINE_CHARACTERS" }
    }

    /**
     * Decodes the request stored as a JSON object in a turn record.
     */
    private fun request(
        record: ExecutiveDevelopmentConversationTurnDto
    ): CalderDevelopmentBriefService.Request =
        json.decodeFromJsonElement(
            CalderDevelopmentBriefService.Request.serializer(),
            record.request
        )

    /**
     * Derives the brief request implied by a financial decision.
     */
    private fun request(
        decision: ExecutiveFinancialDecisionRequestDto
    ): CalderDevelopmentBriefService.Request =
        CalderDevelopmentBriefService.Request.fromDecision(decision)

    /**
     * Checks run in this order: runtime environment, tenant context, id formats, conversation
     * lookup, executive join, and finally membership and join fields.
     */
    private fun requireScope(
        scope: Scope,
        conversationId: String
    ): ExecutiveChatJoinDto {
        // Only contexts in the RUNTIME_PROOF environment may use these persistent tools.
        require(scope.context.environment == "RUNTIME_PROOF") {
            "PERSISTENT_CALDER_TOOLS_REQUIRE_SYNTHETIC_RUNTIME_PROOF"
        }
        // The caller's context must equal the current context held for the tenant, so a stale or
        // altered context fails.
        require(customers.tenantContext(scope.context.tenantId) == scope.context) {
            "CURRENT_TENANT_SCOPE_REQUIRED"
        }
        listOf(scope.userId, scope.accountId, conversationId)
            .forEach(RichDataCodec::requireId)
        // The conversation lookup is made for this user, and a null result fails the call.
        val conversation = requireNotNull(
            conversations.getConversation(conversationId, scope.userId)
        ) { "CONVERSATION_NOT_FOUND" }
        val join = requireNotNull(joins.get(conversationId)) {
            "EXPLICIT_EXECUTIVE_ADMISSION_REQUIRED"
        }
        // The conversation must be unarchived and in quick-chat mode. It must include this user
        // and the joined executive, with no agent members. The join must be for calder, this
        // account and this tenant, with the CONVERSATION_ADVISE scope.
        val allowed = !conversation.archived &&
            conversation.mode == ConversationMode.QUICK_CHAT &&
            conversation.members.any {
                it.kind == MemberKind.USER && it.refId == scope.userId
            } &&
            conversation.members.any {
                it.kind == MemberKind.EXECUTIVE && it.refId == join.executiveId
            } &&
            conversation.members.none { it.kind == MemberKind.AGENT } &&
            join.executiveId == EXECUTIVE_ID &&
            join.accountId == scope.accountId &&
            join.businessTenantId == scope.context.tenantId &&
            join.scope == ExecutiveChatScope.CONVERSATION_ADVISE
        require(allowed) { "EXECUTIVE_CONVERSATION_SCOPE_DENIED" }
        return join
    }

    companion object {
        /**
         * Used as the executive member id, as the author of system turns and as executiveId in
         * records. Each read path compares stored values against it.
         */
        private const val EXECUTIVE_ID = "calder"
    }
}
