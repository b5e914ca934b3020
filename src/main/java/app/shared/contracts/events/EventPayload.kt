/*
 * Defines the closed set of realtime event bodies, each a serializable data class or object nested
 * under one sealed base, so that kotlinx.serialization can encode and decode them polymorphically
 * from a single declared type. On the wire each subclass is identified by the string in its
 * @SerialName. Its constructor properties become JSON keys under their Kotlin names, since no
 * property is renamed. Every payload holds only identifiers and plain values (Strings, Booleans,
 * Ints, Longs, a Double, lists and two DTOs from the http contracts package), so a receiver looks
 * up fuller state by those ids. No property declares a default, so a sender must pass every field,
 * including each nullable one.
 */
package app.shared.contracts.events

import app.shared.contracts.http.CoordinationParticipantDto
import app.shared.contracts.http.CoordinationTurnStateDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Realtime event bodies, tagged by the server Json's "kind" discriminator. */
@Serializable
sealed class EventPayload {
    /**
     * Each explicit SerialName keeps the tag equal to the short class name. Without one,
     * kotlinx.serialization tags a sealed subclass with its fully qualified name, so moving the
     * class would change the wire format, while editing a tag string breaks any decoder still
     * expecting the old one. Heartbeat is a data object with no fields, so it encodes as the tag
     * alone and decodes back to the single object instance.
     */
    @Serializable @SerialName("Heartbeat")
    data object Heartbeat : EventPayload()

    /**
     * Carries one recipient device and a list of profile ids; nothing here forbids an empty list
     * or removes duplicates, and data-class equality compares the list by content.
     */
    @Serializable @SerialName("MobileSyncApplied")
    data class MobileSyncApplied(val recipientMobileDeviceId: String, val eligibleProfileIds: List<String>) : EventPayload()

    // Conversation and agent responses.
    @Serializable @SerialName("MessagePosted")
    data class MessagePosted(val messageId: String, val conversationId: String, val authorId: String) : EventPayload()

    /**
     * Carries only the message and conversation ids, without the authorId that MessagePosted has.
     */
    @Serializable @SerialName("MessageUpdated")
    data class MessageUpdated(val messageId: String, val conversationId: String) : EventPayload()

    /**
     * A chunk holds one text fragment plus a Long sequence, keyed by the same runId,
     * conversationId and responseId used by the completed and failed response events; this class
     * does not check that sequence values rise or are unique per responseId.
     */
    @Serializable @SerialName("AgentResponseChunk")
    data class AgentResponseChunk(
        val runId: String,
        val conversationId: String,
        val responseId: String,
        val sequence: Long,
        val chunk: String,
    ) : EventPayload()

    /**
     * All four fields are non-null, so a completion always names its response, unlike
     * AgentResponseFailed.
     */
    @Serializable @SerialName("AgentResponseCompleted")
    data class AgentResponseCompleted(val runId: String, val conversationId: String, val responseId: String, val body: String) : EventPayload()

    /**
     * responseId is nullable here but required in the chunk and completed events, so a failure can
     * be emitted without one; partialBody and reason are both required.
     */
    @Serializable @SerialName("AgentResponseFailed")
    data class AgentResponseFailed(
        val runId: String,
        val conversationId: String,
        val responseId: String?,
        val partialBody: String,
        val reason: String,
    ) : EventPayload()

    /**
     * Has partialBody but no responseId or reason, so it relates to a response only through runId
     * and conversationId.
     */
    @Serializable @SerialName("AgentRunInterrupted")
    data class AgentRunInterrupted(val runId: String, val conversationId: String, val partialBody: String) : EventPayload()

    /**
     * status is free text and progress a Double with no range enforced in this class, so any value
     * a sender picks still serializes.
     */
    @Serializable @SerialName("AgentRunStateChanged")
    data class AgentRunStateChanged(val runId: String, val conversationId: String, val status: String, val progress: Double) : EventPayload()

    /**
     * lastHeartbeatAt is a String rather than the Instant type EventEnvelope uses for its
     * timestamp, so its format is not checked while decoding; staleAfterSeconds is a Long.
     */
    @Serializable @SerialName("AgentRunBecameStale")
    data class AgentRunBecameStale(val runId: String, val lastHeartbeatAt: String, val staleAfterSeconds: Long) : EventPayload()

    /**
     * Names both the parent and child runs plus the child agent, with responsibility as free text.
     */
    @Serializable @SerialName("AgentRunDelegated")
    data class AgentRunDelegated(
        val parentRunId: String,
        val childRunId: String,
        val childAgentId: String,
        val responsibility: String,
    ) : EventPayload()

    /**
     * Both agent ids are required and only reason may be null, so a run reassignment always names
     * its source and target agents.
     */
    @Serializable @SerialName("AgentRunReassigned")
    data class AgentRunReassigned(val runId: String, val fromAgentId: String, val toAgentId: String, val reason: String?) : EventPayload()

    @Serializable @SerialName("CoordinationTurnUpdated")
    data class CoordinationTurnUpdated(
        val conversationId: String,
        val triggerMessageId: String,
        val participants: List<CoordinationParticipantDto>,
        val state: CoordinationTurnStateDto,
        val activeIndex: Int,
    ) : EventPayload()

    // Agents, providers and models.
    @Serializable @SerialName("AgentCreated")
    data class AgentCreated(val agentId: String, val name: String) : EventPayload()

    /**
     * enabled is a nullable Boolean, so decoding yields three distinct states: true, false and
     * null.
     */
    @Serializable @SerialName("AgentUpdated")
    data class AgentUpdated(val agentId: String, val name: String, val enabled: Boolean?) : EventPayload()

    /**
     * Enabling and disabling are separate types that carry only the agent id, apart from the
     * optional enabled flag on AgentUpdated.
     */
    @Serializable @SerialName("AgentEnabled")
    data class AgentEnabled(val agentId: String) : EventPayload()

    @Serializable @SerialName("AgentDisabled")
    data class AgentDisabled(val agentId: String) : EventPayload()

    /**
     * available, status and reason are independent fields; the class does not require the Boolean
     * and the free-text status to agree.
     */
    @Serializable @SerialName("AgentAvailabilityChanged")
    data class AgentAvailabilityChanged(val agentId: String, val available: Boolean, val status: String, val reason: String?) : EventPayload()

    /**
     * Keyed by agentDefinitionId rather than agentId, unlike the neighbouring agent events; level
     * is free text and modelId may be null.
     */
    @Serializable @SerialName("AgentModelAssignmentChanged")
    data class AgentModelAssignmentChanged(val agentDefinitionId: String, val level: String, val modelId: String?) : EventPayload()

    /**
     * modelId and modelName are nullable independently, so either may be present without the
     * other.
     */
    @Serializable @SerialName("AgentTestStarted")
    data class AgentTestStarted(val agentId: String, val modelId: String?, val modelName: String?) : EventPayload()

    /**
     * A completion carries a success flag, so a finished test can report success = false even
     * though AgentTestFailed also exists with only a reason.
     */
    @Serializable @SerialName("AgentTestCompleted")
    data class AgentTestCompleted(
        val agentId: String,
        val modelId: String?,
        val success: Boolean,
        val latencyMs: Long,
        val responsePreview: String,
    ) : EventPayload()

    @Serializable @SerialName("AgentTestFailed")
    data class AgentTestFailed(val agentId: String, val reason: String) : EventPayload()

    @Serializable @SerialName("ProviderConfigured")
    data class ProviderConfigured(val providerId: String, val type: String, val label: String) : EventPayload()

    /**
     * Only the start event carries requestId; the completed and failed model-test events hold
     * modelId alone, so they relate to a start only through that id.
     */
    @Serializable @SerialName("ModelTestStarted")
    data class ModelTestStarted(val modelId: String, val requestId: String) : EventPayload()

    @Serializable @SerialName("ModelTestCompleted")
    data class ModelTestCompleted(val modelId: String, val success: Boolean, val latencyMs: Long, val responsePreview: String) : EventPayload()

    @Serializable @SerialName("ModelTestFailed")
    data class ModelTestFailed(val modelId: String, val reason: String) : EventPayload()

    // Attachments.
    @Serializable @SerialName("AttachmentUploadCreated")
    data class AttachmentUploadCreated(val attachmentId: String, val conversationId: String, val fileName: String) : EventPayload()

    /**
     * sha256 is a plain String whose length and hex form are not checked here. messageId is
     * nullable, so an attachment can be ready without belonging to a message.
     */
    @Serializable @SerialName("AttachmentReady")
    data class AttachmentReady(
        val attachmentId: String,
        val conversationId: String,
        val messageId: String?,
        val sha256: String,
        val thumbnailAvailable: Boolean,
    ) : EventPayload()

    @Serializable @SerialName("AttachmentRemoved")
    data class AttachmentRemoved(val attachmentId: String, val conversationId: String) : EventPayload()

    @Serializable @SerialName("AttachmentFailed")
    data class AttachmentFailed(val attachmentId: String, val conversationId: String, val reason: String) : EventPayload()

    /**
     * isLocal and modelId are required from the start; AttachmentAnalysisCompleted repeats both
     * and adds modelName and a messageId.
     */
    @Serializable @SerialName("AttachmentAnalysisStarted")
    data class AttachmentAnalysisStarted(val attachmentId: String, val conversationId: String, val isLocal: Boolean, val modelId: String) : EventPayload()

    /**
     * messageId is required here, whereas it is nullable in AttachmentReady.
     */
    @Serializable @SerialName("AttachmentAnalysisCompleted")
    data class AttachmentAnalysisCompleted(
        val attachmentId: String,
        val conversationId: String,
        val isLocal: Boolean,
        val modelId: String,
        val modelName: String,
        val messageId: String,
    ) : EventPayload()

    @Serializable @SerialName("AttachmentAnalysisFailed")
    data class AttachmentAnalysisFailed(val attachmentId: String, val conversationId: String, val reason: String) : EventPayload()

    // Instructions and orchestration.
    @Serializable @SerialName("InstructionCreated")
    data class InstructionCreated(
        val instructionId: String,
        val conversationId: String?,
        val summary: String,
        val assignedAgentIds: List<String>,
    ) : EventPayload()

    /**
     * Stages are plain Strings, so this class places no limit on which fromStage and toStage pairs
     * can be described.
     */
    @Serializable @SerialName("InstructionStageChanged")
    data class InstructionStageChanged(val instructionId: String, val fromStage: String, val toStage: String) : EventPayload()

    /**
     * by is nullable on both pause and resume, so either can be emitted without naming who acted.
     */
    @Serializable @SerialName("InstructionPaused")
    data class InstructionPaused(val instructionId: String, val by: String?) : EventPayload()

    @Serializable @SerialName("InstructionResumed")
    data class InstructionResumed(val instructionId: String, val by: String?) : EventPayload()

    @Serializable @SerialName("InstructionCancelled")
    data class InstructionCancelled(val instructionId: String, val reason: String?) : EventPayload()

    /**
     * fromAgentId is nullable while toAgentId is required; compare AgentRunReassigned, where both
     * agent ids are required.
     */
    @Serializable @SerialName("InstructionReassigned")
    data class InstructionReassigned(val instructionId: String, val fromAgentId: String?, val toAgentId: String, val reason: String?) : EventPayload()

    /**
     * Names a parentRunId but no child run id, unlike AgentRunDelegated, which names both runs.
     */
    @Serializable @SerialName("InstructionDelegated")
    data class InstructionDelegated(
        val instructionId: String,
        val parentRunId: String,
        val childAgentId: String,
        val responsibility: String,
    ) : EventPayload()

    /**
     * relationship is free text, and the edge direction is given only by which run id sits in
     * fromRunId and which in toRunId.
     */
    @Serializable @SerialName("DependencyEdgeCreated")
    data class DependencyEdgeCreated(
        val edgeId: String,
        val instructionId: String,
        val fromRunId: String,
        val toRunId: String,
        val relationship: String,
    ) : EventPayload()

    /**
     * questionId and instructionId are the only fields a question shares with QuestionAnswered.
     */
    @Serializable @SerialName("QuestionAsked")
    data class QuestionAsked(val questionId: String, val instructionId: String, val question: String) : EventPayload()

    @Serializable @SerialName("QuestionAnswered")
    data class QuestionAnswered(val questionId: String, val instructionId: String, val answer: String) : EventPayload()

    // Sessions, approvals, tools and repositories.
    @Serializable @SerialName("SessionCreated")
    data class SessionCreated(val sessionId: String, val instructionId: String?, val ownerAgentId: String, val branch: String?) : EventPayload()

    /**
     * state is free text and by is optional.
     */
    @Serializable @SerialName("SessionStateChanged")
    data class SessionStateChanged(val sessionId: String, val state: String, val by: String?) : EventPayload()

    @Serializable @SerialName("SessionHeartbeat")
    data class SessionHeartbeat(val sessionId: String, val entityId: String) : EventPayload()

    @Serializable @SerialName("SessionStaleDetected")
    data class SessionStaleDetected(val sessionId: String) : EventPayload()

    /**
     * Granted and rejected approvals name decidedBy; ApprovalExpired carries only the approval and
     * target ids.
     */
    @Serializable @SerialName("ApprovalGranted")
    data class ApprovalGranted(val approvalId: String, val targetId: String, val decidedBy: String) : EventPayload()

    @Serializable @SerialName("ApprovalRejected")
    data class ApprovalRejected(val approvalId: String, val targetId: String, val decidedBy: String, val reason: String?) : EventPayload()

    @Serializable @SerialName("ApprovalExpired")
    data class ApprovalExpired(val approvalId: String, val targetId: String) : EventPayload()

    /**
     * agentRunId is nullable, so a request need not belong to a run; the later tool-execution
     * events carry executionId and toolId but no run id.
     */
    @Serializable @SerialName("ToolExecutionRequested")
    data class ToolExecutionRequested(val executionId: String, val toolId: String, val agentRunId: String?) : EventPayload()

    @Serializable @SerialName("ToolExecutionStarted")
    data class ToolExecutionStarted(val executionId: String, val toolId: String) : EventPayload()

    @Serializable @SerialName("ToolExecutionCompleted")
    data class ToolExecutionCompleted(val executionId: String, val toolId: String, val outputSummary: String?) : EventPayload()

    @Serializable @SerialName("ToolExecutionDenied")
    data class ToolExecutionDenied(val executionId: String, val toolId: String, val reason: String) : EventPayload()

    /**
     * Both code and message are required Strings on a tool failure.
     */
    @Serializable @SerialName("ToolExecutionFailed")
    data class ToolExecutionFailed(val executionId: String, val toolId: String, val code: String, val message: String) : EventPayload()

    /**
     * agentId is nullable, so a checkpoint can be created without naming an agent.
     */
    @Serializable @SerialName("CommitCheckpointCreated")
    data class CommitCheckpointCreated(val checkpointId: String, val sessionId: String, val agentId: String?) : EventPayload()

    @Serializable @SerialName("CommitApprovalRequired")
    data class CommitApprovalRequired(val approvalId: String, val sessionId: String, val reason: String?) : EventPayload()

    /**
     * Carries commitSha but no sessionId, unlike the created and failed checkpoint events.
     */
    @Serializable @SerialName("CommitCheckpointCommitted")
    data class CommitCheckpointCommitted(val checkpointId: String, val commitSha: String) : EventPayload()

    @Serializable @SerialName("CommitCheckpointFailed")
    data class CommitCheckpointFailed(val checkpointId: String, val sessionId: String, val reason: String) : EventPayload()

    /**
     * Request and grant have the same four fields, so a grant can be compared field by field with
     * the request sharing its claimId; claimMode is free text.
     */
    @Serializable @SerialName("ScopeClaimRequested")
    data class ScopeClaimRequested(val claimId: String, val agentRunId: String, val canonicalPath: String, val claimMode: String) : EventPayload()

    @Serializable @SerialName("ScopeClaimGranted")
    data class ScopeClaimGranted(val claimId: String, val agentRunId: String, val canonicalPath: String, val claimMode: String) : EventPayload()

    /**
     * A release carries only the claim id and releasing run, without the path the other claim
     * events include.
     */
    @Serializable @SerialName("ScopeClaimReleased")
    data class ScopeClaimReleased(val claimId: String, val byAgentRunId: String) : EventPayload()

    @Serializable @SerialName("ScopeClaimTransferred")
    data class ScopeClaimTransferred(val claimId: String, val fromAgentRunId: String, val toAgentRunId: String, val canonicalPath: String) : EventPayload()

    /**
     * This event links a claim to the one it conflicts with, while ConflictDetected below has its
     * own conflictId and names both claims plus a path.
     */
    @Serializable @SerialName("ScopeClaimConflictDetected")
    data class ScopeClaimConflictDetected(val claimId: String, val conflictingClaimId: String, val canonicalPath: String) : EventPayload()

    @Serializable @SerialName("ConflictDetected")
    data class ConflictDetected(val conflictId: String, val claimIdA: String, val claimIdB: String, val path: String) : EventPayload()

    /**
     * sessionId is nullable, so a resolution need not name a session; resolution and detail are
     * required text.
     */
    @Serializable @SerialName("ConflictResolved")
    data class ConflictResolved(val conflictId: String, val sessionId: String?, val resolution: String, val detail: String) : EventPayload()

    @Serializable @SerialName("RepositoryRegistered")
    data class RepositoryRegistered(val repositoryId: String, val path: String) : EventPayload()

    @Serializable @SerialName("RepositoryUpdated")
    data class RepositoryUpdated(val repositoryId: String) : EventPayload()

    @Serializable @SerialName("RepositoryDisabled")
    data class RepositoryDisabled(val repositoryId: String) : EventPayload()

    @Serializable @SerialName("WorktreeRequested")
    data class WorktreeRequested(val worktreeId: String, val repositoryId: String, val branch: String) : EventPayload()

    @Serializable @SerialName("WorktreeCreated")
    data class WorktreeCreated(val worktreeId: String, val repositoryId: String, val branch: String, val path: String) : EventPayload()

    @Serializable @SerialName("WorktreeStateChanged")
    data class WorktreeStateChanged(val worktreeId: String, val state: String) : EventPayload()

    /**
     * isDirty and the two counts are separate fields that this class does not derive from one
     * another, so isDirty = false with modified = 3 still encodes as given.
     */
    @Serializable @SerialName("WorktreeDirtyStateChanged")
    data class WorktreeDirtyStateChanged(val worktreeId: String, val isDirty: Boolean, val untracked: Int, val modified: Int) : EventPayload()

    @Serializable @SerialName("WorktreeArchived")
    data class WorktreeArchived(val worktreeId: String) : EventPayload()

    // Mental thinking, context and compaction.
    @Serializable @SerialName("MentalThinkingConfigured")
    data class MentalThinkingConfigured(
        val rootDirHint: String?,
        val readOnly: Boolean,
        val allowedSubdirs: List<String>,
        val source: String,
    ) : EventPayload()

    /**
     * indexRunId is the only field linking an index start to MentalThinkingIndexCompleted.
     */
    @Serializable @SerialName("MentalThinkingIndexStarted")
    data class MentalThinkingIndexStarted(val indexRunId: String) : EventPayload()

    /**
     * recordsIndexed and updatedRecords are separate Ints with no relation enforced between them.
     */
    @Serializable @SerialName("MentalThinkingIndexCompleted")
    data class MentalThinkingIndexCompleted(val indexRunId: String, val recordsIndexed: Int, val updatedRecords: Int) : EventPayload()

    /**
     * titleHint is the only optional field on record creation; recordType, owner and source are
     * required text.
     */
    @Serializable @SerialName("MentalThinkingRecordCreated")
    data class MentalThinkingRecordCreated(
        val recordId: String,
        val recordType: String,
        val owner: String,
        val source: String,
        val titleHint: String?,
    ) : EventPayload()

    /**
     * version is an Int set by the sender; this class does not check that it grows.
     */
    @Serializable @SerialName("MentalThinkingRecordUpdated")
    data class MentalThinkingRecordUpdated(val recordId: String, val recordType: String, val version: Int) : EventPayload()

    @Serializable @SerialName("MentalThinkingRecordArchived")
    data class MentalThinkingRecordArchived(val recordId: String) : EventPayload()

    @Serializable @SerialName("MentalThinkingRecordResolved")
    data class MentalThinkingRecordResolved(val recordId: String) : EventPayload()

    /**
     * supersededById names the record that replaces recordId.
     */
    @Serializable @SerialName("MentalThinkingRecordSuperseded")
    data class MentalThinkingRecordSuperseded(val recordId: String, val supersededById: String) : EventPayload()

    @Serializable @SerialName("MentalThinkingRecordStale")
    data class MentalThinkingRecordStale(val recordId: String, val reason: String) : EventPayload()

    /**
     * A conflict is identified by conflictId, which MentalThinkingRecordConflictResolved repeats
     * along with recordId.
     */
    @Serializable @SerialName("MentalThinkingRecordConflictDetected")
    data class MentalThinkingRecordConflictDetected(val recordId: String, val conflictId: String, val conflictType: String) : EventPayload()

    @Serializable @SerialName("MentalThinkingRecordConflictResolved")
    data class MentalThinkingRecordConflictResolved(val recordId: String, val conflictId: String, val reason: String?) : EventPayload()

    @Serializable @SerialName("MentalThinkingReferenceUnlinked")
    data class MentalThinkingReferenceUnlinked(val linkId: String, val referencingEntityId: String) : EventPayload()

    @Serializable @SerialName("MentalThinkingPublicationApproved")
    data class MentalThinkingPublicationApproved(val recordId: String, val publicationId: String, val decidedBy: String) : EventPayload()

    /**
     * The rejection mirrors the approval, adding only an optional reason.
     */
    @Serializable @SerialName("MentalThinkingPublicationRejected")
    data class MentalThinkingPublicationRejected(val recordId: String, val publicationId: String, val decidedBy: String, val reason: String?) : EventPayload()

    /**
     * itemIds is an ordered list, so a JSON round trip keeps the order the sender used.
     */
    @Serializable @SerialName("ContextManifestCreated")
    data class ContextManifestCreated(val contextManifestId: String, val runId: String, val itemIds: List<String>) : EventPayload()

    @Serializable @SerialName("ActiveContextChanged")
    data class ActiveContextChanged(val conversationId: String, val contextManifestId: String) : EventPayload()

    @Serializable @SerialName("CompactionRequested")
    data class CompactionRequested(val compactionRequestId: String, val targetId: String, val targetType: String) : EventPayload()

    /**
     * Keyed by compactionId, while the request, validation, failure and interruption events use
     * compactionRequestId, so this payload has no id linking it to its request.
     */
    @Serializable @SerialName("CompactionCompleted")
    data class CompactionCompleted(val compactionId: String, val targetId: String, val sourceCount: Int, val structuredSummary: String) : EventPayload()

    /**
     * details is a list of Strings that may be empty; validationStatus is free text.
     */
    @Serializable @SerialName("CompactionValidationFailed")
    data class CompactionValidationFailed(val compactionRequestId: String, val validationStatus: String, val details: List<String>) : EventPayload()

    @Serializable @SerialName("CompactionFailed")
    data class CompactionFailed(val compactionRequestId: String, val reason: String) : EventPayload()

    @Serializable @SerialName("CompactionInterrupted")
    data class CompactionInterrupted(val compactionRequestId: String) : EventPayload()

    // Modules and commercial catalogue.
    @Serializable @SerialName("ModuleEntitlementChanged")
    data class ModuleEntitlementChanged(val tenantId: String, val moduleId: String, val entitlementId: String, val status: String) : EventPayload()

    @Serializable @SerialName("ModuleConnectionChanged")
    data class ModuleConnectionChanged(val tenantId: String, val moduleId: String, val connectionId: String, val status: String) : EventPayload()

    @Serializable @SerialName("ModuleAssignmentChanged")
    data class ModuleAssignmentChanged(
        val tenantId: String,
        val agentId: String,
        val moduleId: String,
        val assignmentId: String,
        val status: String,
    ) : EventPayload()

    /**
     * Activation and suspension have identical fields, so only the tag distinguishes them when
     * decoded.
     */
    @Serializable @SerialName("ModuleEntitlementActivated")
    data class ModuleEntitlementActivated(
        val tenantId: String,
        val moduleId: String,
        val sourceType: String,
        val sourceId: String,
        val message: String,
    ) : EventPayload()

    @Serializable @SerialName("ModuleEntitlementSuspended")
    data class ModuleEntitlementSuspended(
        val tenantId: String,
        val moduleId: String,
        val sourceType: String,
        val sourceId: String,
        val message: String,
    ) : EventPayload()

    /**
     * sourceType is free text here as in the entitlement events.
     */
    @Serializable @SerialName("ModuleSubscriptionChanged")
    data class ModuleSubscriptionChanged(
        val tenantId: String,
        val subscriptionId: String,
        val moduleId: String,
        val status: String,
        val sourceType: String,
    ) : EventPayload()

    /**
     * The four module-operation events share operationId, tenantId, moduleId and the optional
     * connectionId, agentId and correlationId, but their other fields differ: only this start
     * event has callerType, and capabilityKey and permissionKey appear here too.
     */
    @Serializable @SerialName("ModuleOperationStarted")
    data class ModuleOperationStarted(
        val operationId: String,
        val tenantId: String,
        val moduleId: String,
        val connectionId: String?,
        val capabilityKey: String,
        val permissionKey: String,
        val agentId: String?,
        val callerType: String,
        val correlationId: String?,
    ) : EventPayload()

    /**
     * Lacks capabilityKey and callerType, and adds a required approvalId.
     */
    @Serializable @SerialName("ModuleOperationWaitingApproval")
    data class ModuleOperationWaitingApproval(
        val operationId: String,
        val tenantId: String,
        val moduleId: String,
        val connectionId: String?,
        val permissionKey: String,
        val agentId: String?,
        val approvalId: String,
        val correlationId: String?,
    ) : EventPayload()

    /**
     * evidenceId is nullable, so a completion can be reported without evidence.
     */
    @Serializable @SerialName("ModuleOperationCompleted")
    data class ModuleOperationCompleted(
        val operationId: String,
        val tenantId: String,
        val moduleId: String,
        val connectionId: String?,
        val capabilityKey: String,
        val permissionKey: String,
        val agentId: String?,
        val evidenceId: String?,
        val correlationId: String?,
    ) : EventPayload()

    /**
     * Drops permissionKey and adds a required error String.
     */
    @Serializable @SerialName("ModuleOperationFailed")
    data class ModuleOperationFailed(
        val operationId: String,
        val tenantId: String,
        val moduleId: String,
        val connectionId: String?,
        val capabilityKey: String,
        val agentId: String?,
        val error: String,
        val correlationId: String?,
    ) : EventPayload()
}
