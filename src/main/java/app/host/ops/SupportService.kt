package app.host.ops

import app.shared.contracts.http.HqSupportDto
import app.shared.contracts.http.HqSupportItemDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.UUID

/**
 * Support intake + lifecycle. Every record is tenant-scoped and
 * carries an evidence reference so support is auditable.
 */
class SupportService(
    private val repository: OpsSupportRepository,
    private val clock: () -> Instant = { Clock.System.now() },
) {

    /**
     * Bounded priority: anything that risks data loss or is a security
     * matter is P1; an unavailable service, or a customer impact on more
     * than one party with no workaround, is P2; everything else P3.
     */
    fun prioritise(req: CreateSupportRequest): SupportPriority {
        // Order matters: a request flagged security and service-unavailable is P1, because the
        // first matching branch wins.
        return when {
            req.security || req.dataLossRisk -> SupportPriority.P1
            // Customer impact alone is not enough for P2; it needs more than one affected party
            // and no workaround, so a single affected party stays P3.
            req.serviceUnavailable ||
                (req.customerImpact && req.affectedCount > 1 && !req.workaroundAvailable) ->
                SupportPriority.P2
            else -> SupportPriority.P3
        }
    }

    fun create(req: CreateSupportRequest): String {
        require(req.tenantId.isNotBlank()) { "tenantId required" }
        require(req.title.isNotBlank()) { "title required" }
        // One timestamp feeds both createdAt and updatedAt, so a new row has them equal.
        val now = clock()
        // The "sup_" prefix plus a random UUID keeps ids distinct without a repository round trip.
        val id = "sup_" + UUID.randomUUID()
        repository.insert(
            OpsSupportRow(
                supportId = id,
                tenantId = req.tenantId,
                source = req.source.name,
                category = req.category,
                priority = prioritise(req).name,
                title = req.title,
                detail = req.detail,
                state = "OPEN",
                owner = "",
                resolution = "",
                lessonRef = "",
                evidenceId = req.evidenceId,
                createdAt = now,
                updatedAt = now,
                resolvedAt = null,
            ),
        )
        return id
    }

    /**
     * Move a case through its lifecycle (IN_PROGRESS, WAITING_CUSTOMER,
     * RESOLVED, …). Owner, resolution and lesson reference keep their
     * existing values unless new ones are given; RESOLVED and CLOSED
     * stamp the resolution time.
     */
    fun transition(
        tenantId: String,
        supportId: String,
        newState: SupportState,
        owner: String? = null,
        resolution: String? = null,
        lessonRef: String? = null,
    ): Boolean {
        // A case that is unknown or belongs to another tenant gives false rather than throwing.
        val existing = repository.get(tenantId, supportId) ?: return false
        val now = clock()
        // Moving to CLOSED after RESOLVED stamps the time again. Any other state keeps the earlier
        // stamp, which may be null.
        val resolvedAt = if (newState == SupportState.RESOLVED || newState == SupportState.CLOSED) {
            now
        } else {
            existing.resolvedAt
        }
        // Passing null keeps the stored value, so a field can never be cleared back to empty here.
        return repository.update(
            tenantId = tenantId,
            supportId = supportId,
            state = newState.name,
            owner = owner ?: existing.owner,
            resolution = resolution ?: existing.resolution,
            lessonRef = lessonRef ?: existing.lessonRef,
            updatedAt = now,
            resolvedAt = resolvedAt,
        )
    }

    fun support(tenantId: String): HqSupportDto {
        val rows = repository.listForTenant(tenantId)
        // Every state except RESOLVED and CLOSED counts as open, including both waiting states.
        val open = rows.count { it.state != SupportState.RESOLVED.name && it.state != SupportState.CLOSED.name }
        return HqSupportDto(
            items = rows.map { it.toDto() },
            openCount = open,
            byPriority = rows.groupingBy { it.priority }.eachCount(),
            asOf = clock(),
        )
    }

    private fun OpsSupportRow.toDto() = HqSupportItemDto(
        supportId = supportId,
        source = source,
        category = category,
        priority = priority,
        title = title,
        detail = detail,
        state = state,
        owner = owner,
        resolution = resolution,
        createdAt = createdAt,
        updatedAt = updatedAt,
        resolvedAt = resolvedAt,
    )
}
