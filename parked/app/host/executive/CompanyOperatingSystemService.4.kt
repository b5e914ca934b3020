package app.host.executive

import app.host.hq.HqAccessContext
import app.host.persistence.CompanyOperatingRepository
import app.host.security.SecretScrubGuard
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyMemoryPage
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyOperatingRun
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.text.Charsets
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.days

class CompanyOperatingSystemService(
    private val repository: CompanyOperatingRepository,
    private val source: CompanyExecutiveSource,
    private val clock: () -> Instant,
    private val json: Json,
    private val roster: Map<String, CanonicalExecutiveEntry> = TEMPLATE_ROSTER,
) {
    fun activity(
        context: HqAccessContext,
        mode: CompanyDataMode,
        executiveId: String? = null,
        objectiveId: String? = null,
    ): List<CompanyOperatingEvent> {
        requireContext(context, mode)
        require(executiveId == null || executiveId in roster) { "Unknown canonical executive" }
        objectiveId?.let { requireObjective(context, mode, it) }
        val local = repository.events(context.tenantId, mode)
            .filter { (objectiveId == null || it.objectiveId == objectiveId) && (executiveId == null || executiveId in it.eventExecutives()) }
        // Native history and handoffs carry no objective link, so an objective filter drops them
        // completely.
        val native = if (objectiveId == null) source.history(context, mode, executiveId) else emptyList()
        // Source results are checked, not trusted: one event with the wrong tenant, mode or
        // payload type fails the whole call.
        check(native.all { it.tenantId == context.tenantId && it.dataMode == mode && it.payload is CompanyOperatingPayload.NativeActivity }) { "Native history context mismatch" }
        val nativeHandoffs = if (objectiveId == null) source.handoffs(context, mode) else emptyList()
        check(nativeHandoffs.all { it.tenantId == context.tenantId && it.dataMode == mode && it.payload is CompanyOperatingPayload.Handoff }) { "Native handoff history context mismatch" }
        // Recent runs (last 93 days) are surfaced as native COLTER activity events.
        val now = clock()
        // The window is the last 93 days, and the upper bound of now plus 1 ms lets a run stamped
        // exactly at now through. Every run counts as "colter" activity, so a "colter" filter
        // keeps all runs, while other executives match only runs that list them as inputs.
        val runs = repository.runs(context.tenantId, mode, now - 93.days, now + 1.milliseconds)
            .filter { (objectiveId == null || it.objectiveId == objectiveId) && (executiveId == null || executiveId == "colter" || executiveId in it.inputExecutives) }
            .takeLast(100)
            .map { run ->
                val ref = "colter://runs/${run.runId}"
                // The run ref serves as both event id and payload source, so a run appears once
                // even if it is seen twice.
                CompanyOperatingEvent(ref, run.tenantId, run.dataMode, run.actorId, run.objectiveId, run.correlationId, "colter", 0, 4, listOf("colter"), ref, null, run.nativeActivityPayload(ref), run.occurredAt)
            }
        // Each source is filtered on its own before the merge, so distinctBy keeps the first copy
        // in local, native, runs, handoffs order. Sorting by createdAt, then eventId, fixes the
        // order for equal timestamps, and takeLast(100) keeps the newest hundred. Every returned
        // event must encode to JSON that passes the scrub guard, or the whole call fails.
        return (local + native + runs + nativeHandoffs.filter { executiveId == null || executiveId in it.eventExecutives() })
            .distinctBy { it.eventId }
            .sortedWith(compareBy(CompanyOperatingEvent::createdAt, CompanyOperatingEvent::eventId))
            .takeLast(100)
            .onEach { SecretScrubGuard.requireClear(json.encodeToString(it)) }
    }

    /**
     * These are the executives an event belongs to for filtering. Every payload except
     * NativeActivity also counts as "colter"'s.
     */
    private fun CompanyOperatingEvent.eventExecutives(): Set<String> = when (val p = payload) {
        is CompanyOperatingPayload.Decision -> setOf("colter", p.ownerExecutive)
        is CompanyOperatingPayload.Handoff -> setOf("colter", p.sourceExecutive, p.targetExecutive)
        is CompanyOperatingPayload.Conflict -> p.positions.keys + "colter"
        is CompanyOperatingPayload.Readiness -> setOf("colter", p.executiveId)
        is CompanyOperatingPayload.Dependency -> setOf("colter", p.fromExecutive, p.toExecutive)
        is CompanyOperatingPayload.NativeActivity -> setOf(p.executiveId)
        else -> setOf("colter")
    }

    fun history(context: HqAccessContext, mode: CompanyDataMode = CompanyDataMode.LIVE): List<CompanyOperatingPayload.History> =
        audited(context, mode, "HISTORY") {
            // A missing bundled resource is reported as IllegalArgumentException.
            val resource = javaClass.getResourceAsStream("/company/colter-historical-reconciliation.json")
                ?: throw IllegalArgumentException("COLTER historical reconciliation resource is missing")
            resource.bufferedReader(Charsets.UTF_8).use {
                json.decodeFromString<List<CompanyOperatingPayload.History>>(it.readText())
            }
        }

    fun memory(
        context: HqAccessContext,
        mode: CompanyDataMode = CompanyDataMode.LIVE,
        objectiveId: String? = null,
        before: String? = null,
        limit: Int = 50,
    ): CompanyMemoryPage = audited(context, mode, "MEMORY", objectiveId) {
        objectiveId?.let { requireObjective(context, mode, it) }
        // A missing cursor starts from the newest page. A cursor that isn't a positive long is
        // rejected rather than treated as missing.
        val cursor = before?.toLongOrNull()?.takeIf { it > 0 } ?: if (before == null) null else throw IllegalArgumentException("Invalid company memory cursor")
        val page = repository.eventPage(context.tenantId, mode, objectiveId, cursor, limit)
        page.first.forEach { SecretScrubGuard.requireClear(json.encodeToString(it)) }
        // Historical reconciliation entries are attached only to the first unfiltered page, so
        // later pages don't repeat them.
        val history = if (before == null && objectiveId == null) history(context, mode) else emptyList()
        val refs = page.first.flatMap { evidence(it.payload) } + history.flatMap { it.evidenceRefs }
        CompanyMemoryPage(context.tenantId, mode, objectiveId, page.first, history, page.second?.toString(), refs.distinct(), clock())
    }

}

/**
 * "colter" is the only executive for run activity, and the source ref is added to the node refs
 * without duplicates.
 */
private fun CompanyOperatingRun.nativeActivityPayload(source: String): CompanyOperatingPayload.NativeActivity =
    CompanyOperatingPayload.NativeActivity(
        executiveId = "colter",
        source,
        status = outcome,
        observedAt = occurredAt,
        highLevel = "$operation: $outcome.",
        nodeRefs = (evidenceRefs + source).distinct(),
        approvalRequired = false,
        actorId = actorId,
        correlationId = correlationId,
        operation = operation,
        latencyMs = durationMs,
    )
