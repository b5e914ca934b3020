/*
 * Serializable record of one compaction of a target over a source time window: source ids and
 * hashes, a structured summary, the retained decisions, constraints, assumptions, open questions,
 * answers, blockers, dependencies, evidence, file and commit references, plus model, policy
 * version, token counts, validation status, content hash and state.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Every retained list defaults to empty and every nullable field to null, so JSON that omits them
 * still decodes; supersedesCompactionId optionally names another compaction record's id.
 */
@Serializable
data class CompactionRecordDto(
    val id: String,
    val targetType: CompactionTargetTypeDto,
    val targetId: String,
    val sourceScopeStart: Instant,
    val sourceScopeEnd: Instant,
    val sourceIds: List<String> = emptyList(),
    val sourceHashes: List<String> = emptyList(),
    val structuredSummary: String,
    val retainedDecisions: List<String> = emptyList(),
    val retainedConstraints: List<String> = emptyList(),
    val retainedAssumptions: List<String> = emptyList(),
    val retainedOpenQuestions: List<String> = emptyList(),
    val retainedAnswers: List<String> = emptyList(),
    val retainedBlockers: List<String> = emptyList(),
    val retainedDependencies: List<String> = emptyList(),
    val retainedEvidence: List<String> = emptyList(),
    val retainedFileReferences: List<String> = emptyList(),
    val retainedCommitReferences: List<String> = emptyList(),
    val lastKnownState: String? = null,
    val model: String,
    val provider: String? = null,
    val policyVersion: String,
    val createdAt: Instant,
    val inputTokenEstimate: Int,
    val outputTokenCount: Int,
    val validationStatus: CompactionValidationStatusDto,
    val supersedesCompactionId: String? = null,
    val contentHash: String,
    val state: CompactionStateDto,
)
