package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An outcome the user reported against one stored financial turn. */
@Serializable
data class ExecutiveDevelopmentOutcomeRecordDto(
    val schemaVersion: Int = 1,
    val purpose: String = "SYNTHETIC_DEVELOPMENT_OUTCOME_NOT_VERIFIED",
    val messageId: String,
    val conversationId: String,
    val executiveId: String,
    val tenantId: String,
    val companyId: String,
    val userId: String,
    val accountId: String,
    val sourceTurnMessageId: String,
    val sourceSnapshotSha256: String,
    val reportedStatus: String,
    val observation: String,
    val recordedAt: Instant,
)
