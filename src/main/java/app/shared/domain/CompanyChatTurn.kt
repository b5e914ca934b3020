package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One founder message and the company's answer; at most one turn per conversation is RUNNING. */
@Serializable
data class CompanyChatTurn(
    val id: String,
    val conversationId: String,
    val tenantId: String,
    val mode: CompanyDataMode,
    val requestKeyHash: String,
    val sequence: Long,
    val question: String,
    val owners: List<String> = emptyList(),
    val status: CompanyChatStatus,
    val createdAt: Instant,
    val completedAt: Instant? = null,
    val answer: CompanyConsultation? = null,
    val errorMessage: String? = null,
)
