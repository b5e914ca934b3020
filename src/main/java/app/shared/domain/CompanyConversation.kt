package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A founder's company chat thread, scoped to tenant, data mode and user. */
@Serializable
data class CompanyConversation(
    val id: String,
    val tenantId: String,
    val userId: String,
    val mode: CompanyDataMode,
    val title: String,
    val objectiveId: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    /** Hash of the creating request, so a reused request key with other content is refused. */
    val creationRequestHash: String,
)
