/*
 * Builds a context manifest for an agent run from a workspace's mental thinking records, and
 * reports usage figures from the latest stored manifest. assembleContext checks tenant ownership,
 * estimates each record's token cost and splits the records into selected and excluded lists. It
 * then derives a content hash and a privacy decision, stores the manifest and broadcasts events.
 * contextUsage reads the newest manifest for a run and joins it with the conversation's
 * active-context pointer.
 */
package app.host.mentalthinking

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ActiveContextPointerRepository
import app.host.persistence.ContextManifestRepository
import app.host.persistence.MentalThinkingRecordRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AssembleContextRequest
import app.shared.contracts.http.AssembleContextResponse
import app.shared.contracts.http.ContextItemDto
import app.shared.contracts.http.ContextManifestDto
import app.shared.contracts.http.ContextSelectionReasonDto
import app.shared.contracts.http.ContextUsageResponse
import app.shared.contracts.http.FreshnessStateDto
import app.shared.contracts.http.PrivacyClassificationDto

import kotlinx.datetime.Clock

import java.util.UUID

/**
 * Context assembly service. Given an assemble request, selects context items
 * from workspace records, computes budgets, stores a `ContextManifest`, and
 * broadcasts its creation. Also reports context usage for a run.
 *
 * Selection is deterministic: workspace records are included while they fit
 * the remaining capacity, and the rest are excluded for capacity.
 */
class ContextAssemblyService(
    private val manifestRepository: ContextManifestRepository,
    private val recordRepository: MentalThinkingRecordRepository,
    private val pointerRepository: ActiveContextPointerRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val workspaceOwnershipVerifier: ((String, Collection<String>) -> Boolean)? = null,
) {
    /**
     * Failure carries a code and a message. assembleContext returns it only from the ownership
     * check, and every other path yields Ok.
     */
    sealed class Result<T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure<T>(val code: String, val message: String) : Result<T>()
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type = type, timestamp = Clock.System.now(), payload = payload))
    }

    fun assembleContext(
        req: AssembleContextRequest,
        workspaceId: String? = null,
        callerTenantKeys: Collection<String>? = null,
    ): Result<AssembleContextResponse> {
        // Cross-tenant isolation: reject a workspaceId the caller does not own.
        if (callerTenantKeys != null && workspaceId != null &&
            workspaceOwnershipVerifier?.invoke(workspaceId, callerTenantKeys) != true
        ) {
            // The check runs only when both workspaceId and callerTenantKeys are given. A missing
            // verifier then also rejects, because a null invoke result is not true. Null tenant
            // keys skip the check.
            return Result.Failure("WORKSPACE_NOT_TENANT_OWNED", "workspace $workspaceId is not owned by the caller's tenant")
        }
        val now = Clock.System.now()
        // Both budgets are fixed for every call. The output reserve is recorded in the manifest
        // but is not deducted from capacity during selection.
        val contextCapacity = 32000
        val reservedOutputBudget = 4096
        var estimated = 0

        // Pull workspace records (limited).
        val records = if (workspaceId != null) {
            // At most 64 records are considered. With no workspaceId, the manifest has no items.
            recordRepository.listByWorkspace(workspaceId, limit = 64)
        } else {
            emptyList()
        }

        val selected = mutableListOf<ContextItemDto>()
        val excluded = mutableListOf<ContextItemDto>()

        for (record in records) {
            // A record carrying a workspace id is marked LOCAL_ONLY, and if selected it sets the
            // whole manifest's privacy decision.
            val itemClassification = if (record.workspaceId != null) PrivacyClassificationDto.LOCAL_ONLY else PrivacyClassificationDto.LOCAL_AND_CLOUD
            // Estimates four characters per token, with a minimum of one: a 10-character body
            // costs 2 tokens and an empty one costs 1.
            val tokens = (record.body.length / 4).coerceAtLeast(1)
            val item = ContextItemDto(
                id = record.id,
                sourceType = "mental_thinking_record",
                sourceId = record.id,
                selectionReason = ContextSelectionReasonDto.RETRIEVED_RELEVANT_RECORD,
                priority = 10,
                estimatedTokens = tokens,
                included = estimated + tokens <= contextCapacity,
                contentHash = record.contentHash,
                privacyClassification = itemClassification,
                freshness = record.freshness,
            )
            // Selection does not stop at the first item that overflows. With 31990 tokens used, an
            // 80-character record (20 tokens) is excluded, but a following 40-character record (10
            // tokens) reaches exactly 32000 and is still included.
            if (item.included) {
                selected.add(item)
                estimated += tokens
            } else {
                // Excluded copies keep their token estimate, but it never adds to the running
                // total.
                excluded.add(item.copy(excludedReason = "capacity"))
            }
        }

        // Build a compound content hash from selected items.
        val sourceHashes = selected.map { it.id + ":" + (it.contentHash ?: "") }
        // This is a name-based UUID over the id:hash pairs in selection order, so the same records
        // in the same order give the same value. A null item hash contributes nothing after the
        // colon. Twelve characters of the canonical UUID text are eight hex digits, a hyphen and
        // three more.
        val contentHash = java.util.UUID.nameUUIDFromBytes(
            sourceHashes.joinToString(",").toByteArray(),
        ).toString().take(12)

        val manifestId = "ctx-${UUID.randomUUID()}"
        // Only selected items decide this, so a LOCAL_ONLY record excluded for capacity leaves the
        // decision at LOCAL_AND_CLOUD.
        val privacyDecision = when {
            selected.any { it.privacyClassification == PrivacyClassificationDto.LOCAL_ONLY } -> PrivacyClassificationDto.LOCAL_ONLY
            else -> PrivacyClassificationDto.LOCAL_AND_CLOUD
        }

        val manifest = ContextManifestDto(
            id = manifestId,
            instructionId = req.instructionId,
            agentRunId = req.agentRunId,
            modelId = req.modelId,
            providerId = req.providerId,
            contextCapacity = contextCapacity,
            reservedOutputBudget = reservedOutputBudget,
            estimatedInputTokens = estimated,
            selectedItems = selected,
            excludedItems = excluded,
            createdAt = now,
            contentHash = contentHash,
            privacyDecision = privacyDecision,
        )

        // The manifest is stored before any event is sent, so the broadcast id already names a
        // persisted manifest.
        manifestRepository.insert(manifest)
        // runId falls back from agentRunId to instructionId and finally to the manifest's own id,
        // so it is never null.
        broadcast(
            EventType.CONTEXT_MANIFEST_CREATED,
            EventPayload.ContextManifestCreated(
                contextManifestId = manifestId,
                runId = req.agentRunId ?: req.instructionId ?: manifestId,
                itemIds = selected.map { it.id },
            ),
        )

        val conversationId = req.conversationId
        // The active-context event is sent only when the request names a conversation, and no
        // pointer is written here.
        if (conversationId != null) {
            broadcast(
                EventType.ACTIVE_CONTEXT_CHANGED,
                EventPayload.ActiveContextChanged(
                    conversationId = conversationId,
                    contextManifestId = manifestId,
                ),
            )
        }

        return Result.Ok(AssembleContextResponse(manifest = manifest))
    }

    fun contextUsage(agentRunId: String, modelId: String? = null, conversationId: String? = null): ContextUsageResponse {
        val manifest = manifestRepository.findLatestForRun(agentRunId)
        // Without a manifest for the run, capacity and reserve fall back to the same 32000 and
        // 4096 used when assembling, and every count is zero.
        val contextCapacity = manifest?.contextCapacity ?: 32000
        val used = manifest?.estimatedInputTokens ?: 0
        val reserved = manifest?.reservedOutputBudget ?: 4096

        val includedItems = manifest?.selectedItems?.size ?: 0
        val excludedItems = manifest?.excludedItems?.size ?: 0
        val mandatoryIncluded = manifest?.selectedItems?.count { it.selectionReason == ContextSelectionReasonDto.MANDATORY } ?: 0
        // Counts excluded items by their LOCAL_ONLY classification, whatever excludedReason they
        // carry.
        val privacyExcluded = manifest?.excludedItems?.count { it.privacyClassification == PrivacyClassificationDto.LOCAL_ONLY } ?: 0
        // Only stale items that were selected are counted.
        val freshnessWarnings = manifest?.selectedItems?.count { it.freshness == FreshnessStateDto.STALE } ?: 0
        // The pointer is looked up only when a conversationId is given, and otherwise both
        // compaction ids are null.
        val pointer = conversationId?.let { pointerRepository.find("CONVERSATION", it) }
        val activeCompactionId = pointer?.activeCompactionId
        val lastCompactionId = pointer?.activeCompactionId

        return ContextUsageResponse(
            agentRunId = agentRunId,
            modelId = modelId ?: manifest?.modelId,
            contextCapacity = contextCapacity,
            usedInputTokens = used,
            reservedOutputTokens = reserved,
            mandatoryIncludedItems = mandatoryIncluded,
            includedItems = includedItems,
            excludedItems = excludedItems,
            privacyDecisionsAffectingContext = privacyExcluded,
            freshnessWarnings = freshnessWarnings,
            activeCompactionId = activeCompactionId,
            lastCompactionId = lastCompactionId,
            // Prompt budget is the total context capacity.
            totalPromptBudget = contextCapacity,
        )
    }
}
