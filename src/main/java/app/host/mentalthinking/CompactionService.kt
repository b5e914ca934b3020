/*
 * Drives the compaction lifecycle for a target. A request is stored in REQUESTED state, or moved
 * straight to COLLECTING when it is not manual. It is later completed, failed or cancelled, and
 * each lifecycle method announces its outcome through the realtime broadcaster. Only completion
 * writes a record and moves the active context pointer, and it refuses records whose validation
 * status is PENDING or starts with FAILED_. Completion finds the request by target type and id, so
 * requestCompaction must already have run for that target. Outcomes come back as the nested Result
 * type rather than as exceptions.
 */
package app.host.mentalthinking

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ActiveContextPointerRepository
import app.host.persistence.CompactionRecordRepository
import app.host.persistence.CompactionRequestRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ActiveContextPointerDto
import app.shared.contracts.http.CompactionComparisonDto
import app.shared.contracts.http.CompactionRecordDto
import app.shared.contracts.http.CompactionRequestDto
import app.shared.contracts.http.CompactionStateDto
import app.shared.contracts.http.CompactionTargetTypeDto
import app.shared.contracts.http.CompactionValidationStatusDto
import app.shared.contracts.http.RequestCompactionRequest
import app.shared.contracts.http.RequestCompactionResponse
import app.shared.contracts.http.ValidateCompactionResponse

import java.util.UUID

import kotlinx.datetime.Clock

/**
 * Compaction lifecycle + validation.
 * Manages CompactionRequest and CompactionRecord state transitions.
 */
class CompactionService(
    private val requestRepository: CompactionRequestRepository,
    private val recordRepository: CompactionRecordRepository,
    private val pointerRepository: ActiveContextPointerRepository,
    private val broadcaster: RealtimeBroadcaster,
) {
    fun requestCompaction(req: RequestCompactionRequest): Result<RequestCompactionResponse> {
        val now = Clock.System.now()
        val id = "comp-req-${UUID.randomUUID()}"
        // The thresholds and the output budget are fixed here, not taken from the caller, and are
        // stored on the request row.
        val warningThreshold = 80_000
        val automaticThreshold = 120_000
        val reservedOutputBudget = 4096

        val dto = CompactionRequestDto(
            id = id,
            targetType = req.targetType,
            targetId = req.targetId,
            state = CompactionStateDto.REQUESTED,
            workflowVersion = "v1.0",
            warningThreshold = warningThreshold,
            automaticThreshold = automaticThreshold,
            reservedOutputBudget = reservedOutputBudget,
            preferredModelId = req.preferredModelId,
            createdAt = now,
        )
        requestRepository.insert(dto)

        if (!req.manual) {
            requestRepository.updateState(id, CompactionStateDto.COLLECTING, now)
        }

        broadcast(
            EventType.COMPACTION_REQUESTED,
            EventPayload.CompactionRequested(id, req.targetId, req.targetType.name),
        )
        // dto.state keeps the value set at construction, REQUESTED, even when the stored state was
        // moved to COLLECTING above.
        return Result.Ok(RequestCompactionResponse(id, dto.state))
    }

    fun getCompactionRequest(targetType: CompactionTargetTypeDto, targetId: String): CompactionRequestDto? =
        requestRepository.findForTarget(targetType, targetId)

    /**
     * Record a successful compaction: validate, persist, and update pointer.
     * Returns Failure if validation doesn't pass.
     */
    fun completeCompaction(record: CompactionRecordDto): Result<CompactionRecordDto> {
        val now = Clock.System.now()
        // The request is looked up by target, not by request id. With no request, the method
        // returns NOT_FOUND before anything is written or broadcast.
        val req = requestRepository.findForTarget(record.targetType, record.targetId)
            ?: return Result.Failure("NOT_FOUND", "compaction request not found")

        // Fail while validation is still pending or reported a FAILED_* status
        if (record.validationStatus == CompactionValidationStatusDto.PENDING ||
            record.validationStatus.name.startsWith("FAILED_")) {
            // On this path the record is never inserted and the pointer is left as it was. For
            // example, FAILED_OTHER gives the reason "validation failed: FAILED_OTHER". Any status
            // that is neither PENDING nor FAILED_-prefixed passes the check.
            requestRepository.updateState(req.id, CompactionStateDto.FAILED, now,
                failureReason = "validation failed: ${record.validationStatus}")
            // Two events go out in this order: the validation failure, then the general failure.
            // The validation event carries an empty detail list.
            broadcast(EventType.COMPACTION_VALIDATION_FAILED,
                EventPayload.CompactionValidationFailed(req.id, record.validationStatus.name, emptyList()))
            broadcast(EventType.COMPACTION_FAILED,
                EventPayload.CompactionFailed(req.id, "validation failed"))
            return Result.Failure("VALIDATION", "compaction validation did not pass: ${record.validationStatus}")
        }

        recordRepository.insert(record)
        requestRepository.updateState(req.id, CompactionStateDto.COMPLETED, now)
        // The pointer is keyed by the enum's name string and the target id, and is set to the new
        // record's id. The record is inserted first, so the pointer names a record already stored.
        pointerRepository.upsert(record.targetType.name, record.targetId, record.id, null, now)

        broadcast(EventType.COMPACTION_COMPLETED,
            EventPayload.CompactionCompleted(record.id, record.targetId, record.sourceIds.size, record.structuredSummary))
        return Result.Ok(record)
    }

    fun failCompaction(reqId: String, reason: String): Result<Unit> {
        val now = Clock.System.now()
        // The request id is used directly and the result is always Ok. No check of the current
        // state or of whether the request exists is made here.
        requestRepository.updateState(reqId, CompactionStateDto.FAILED, now, failureReason = reason)
        broadcast(EventType.COMPACTION_FAILED, EventPayload.CompactionFailed(reqId, reason))
        return Result.Ok(Unit)
    }

    fun cancelCompaction(reqId: String): Result<Unit> {
        val now = Clock.System.now()
        requestRepository.updateState(reqId, CompactionStateDto.CANCELLED, now)
        // Cancelling stores CANCELLED but broadcasts an INTERRUPTED event.
        broadcast(EventType.COMPACTION_INTERRUPTED, EventPayload.CompactionInterrupted(reqId))
        return Result.Ok(Unit)
    }

    fun listCompactionRecords(targetType: CompactionTargetTypeDto, targetId: String): List<CompactionRecordDto> =
        recordRepository.listForTarget(targetType, targetId)

    fun findLatestCompaction(targetType: CompactionTargetTypeDto, targetId: String): CompactionRecordDto? =
        recordRepository.findLatestForTarget(targetType, targetId)

    fun compareCompactions(newerId: String, olderId: String): CompactionComparisonDto? =
        recordRepository.compare(newerId, olderId)

    /**
     * The target type here is a plain string, matching the enum name that completeCompaction uses
     * in its upsert.
     */
    fun activePointer(targetType: String, targetId: String): ActiveContextPointerDto? =
        pointerRepository.find(targetType, targetId)

    fun validateCompaction(compactionId: String): ValidateCompactionResponse {
        // A missing record reports FAILED_OTHER rather than null.
        val record = recordRepository.findById(compactionId) ?: return ValidateCompactionResponse(
            compactionId, CompactionValidationStatusDto.FAILED_OTHER, listOf("compaction not found"))
        // This returns the status stored on the record without re-validating it, and always with
        // an empty message list.
        return ValidateCompactionResponse(compactionId, record.validationStatus, emptyList())
    }

    fun recoverInterrupted() {}

    sealed class Result<T> {
        data class Ok<T>(val value: T) : Result<T>()
        /**
         * Failure codes used here are NOT_FOUND and VALIDATION, each with a readable message.
         */
        data class Failure<T>(val code: String, val message: String) : Result<T>()
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        // Each event is stamped with its own clock reading, taken separately from the time used
        // for the state update.
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }
}
