package app.host.executive

import app.host.hq.HqAccessContext
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.ExecutiveRepository
import app.host.security.SecretScrubGuard
import app.shared.domain.CompanyContributionKind
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyOperatingPayload.Conflict
import app.shared.domain.CompanyOperatingPayload.NativeActivity
import app.shared.domain.CompanyOperatingPolicy
import app.shared.domain.CompanyWorkspace
import app.shared.domain.HumanRole
import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class CompanyOperatingSystemService(
    private val repository: CompanyOperatingRepository,
    private val coordination: CompanyCoordinationRepository,
    private val executives: ExecutiveRepository,
    private val source: CompanyExecutiveSource,
    private val deployedSource: () -> String,
    private val deployedImage: () -> String,
    private val clock: () -> Instant,
) {
    private val json = Json { encodeDefaults = true }

    private fun project(
        context: HqAccessContext,
        mode: CompanyDataMode,
        inputs: List<CompanyExecutiveInput>,
    ): CompanyWorkspace {
        // Native events are stored before the event log is read, so the workspace includes this
        // call's observations.
        ingestNativeEvents(context, mode, source.events(context, mode))
        val events = repository.events(context.tenantId, mode)
        val coordinationObjectives = coordination.listObjectivesForTenant(context.tenantId).filter { it.dataMode == mode }
        val nativeHandoffs = source.handoffs(context, mode)
        // Handoffs come from an external source and must match the caller's tenant and mode before
        // they are used.
        check(nativeHandoffs.all { it.tenantId == context.tenantId && it.dataMode == mode }) {
            "Native handoff context mismatch"
        }
        // Each handoff is serialized and checked for secrets before it can reach the workspace.
        nativeHandoffs.forEach { SecretScrubGuard.requireClear(json.encodeToString(it)) }
        return CompanyOperatingPolicy.workspace(
            context.tenantId,
            mode,
            inputs,
            coordinationObjectives,
            events,
            nativeHandoffs,
            executives.loadAllInstances(),
            deployedSource(),
            deployedImage(),
            clock(),
        )
    }

    private fun ingestNativeEvents(
        context: HqAccessContext,
        mode: CompanyDataMode,
        records: List<CompanyOperatingEvent>,
    ) {
        // Rejects the whole batch before any write when the source returns more than 150 records.
        require(records.size <= 150) { "Native company projection exceeded its observation bound" }
        records.forEach { record ->
            val contextMatches = record.tenantId == context.tenantId && record.dataMode == mode && record.objectiveId == null
            // Only native activity or a conflict whose id starts with "native-security-closure:"
            // may enter through this path; other payload kinds need an objective-scoped write.
            val sourceMatches = record.payload is NativeActivity ||
                (record.payload as? Conflict)?.conflictId?.startsWith("native-security-closure:") == true
            check(contextMatches && sourceMatches) {
                "Native company event context or source kind mismatch"
            }
            SecretScrubGuard.requireClear(json.encodeToString(record))
        }
        // Validation runs even for an empty list, but no transaction is opened when there is
        // nothing to append.
        if (records.isEmpty()) return
        repository.transaction {
            // Reads the stored events inside the transaction and grows the list as events are
            // appended, so a later record in the same batch sees earlier ones when checking for
            // duplicates and prior observations.
            val existing = repository.events(context.tenantId, mode).toMutableList()
            records.forEach { candidate ->
                val activity = candidate.payload as? NativeActivity
                // The latest stored event with the same sourceRef is the baseline; its eventId and
                // correlationId are carried into the new event so repeated observations stay
                // linked.
                val source = activity?.let {
                    existing.lastOrNull { event ->
                        (event.payload as? NativeActivity)?.sourceRef == it.sourceRef
                    }
                }
                // An observation that differs from the last one only in its source timestamp is skipped.
                val sourceUnchanged = source?.let {
                    (it.payload as? NativeActivity)?.copy(
                        sourceUpdatedAt = activity!!.sourceUpdatedAt,
                        firstObservation = activity.firstObservation,
                    ) == activity
                } == true
                val systemClosure = candidate.payload as? Conflict
                if (sourceUnchanged) return@forEach
                // A closure conflict is appended at most once per conflictId; later reports of the
                // same closure are dropped.
                if (systemClosure != null && existing.any {
                        (it.payload as? Conflict)?.conflictId == systemClosure.conflictId
                    }
                ) return@forEach
                // firstObservation is recomputed here rather than trusted from the source: true
                // only when no earlier event carries the same sourceRef.
                val payload = activity?.copy(
                    firstObservation = source == null,
                ) ?: candidate.payload
                CompanyOperatingPolicy.validatePayload(
                    payload,
                    existing,
                    null,
                    clock(),
                    ColterManifest.manifest.approvalRules.approvalRequiredActions,
                    systemAuthored = true,
                    verifyApproverAuthority = { requireFounder(context) },
                )
                val origin = activity?.executiveId ?: "colter"
                val event = CompanyOperatingEvent(
                    opaqueId(),
                    context.tenantId,
                    mode,
                    context.human.userId,
                    null,
                    source?.correlationId ?: opaqueId(),
                    origin,
                    if (origin == "colter") 0 else 1,
                    4,
                    if (origin == "colter") listOf("colter")
                    else listOf(origin, "colter"),
                    hash("native:${source?.eventId}:${json.encodeToString(payload)}"),
                    source?.eventId,
                    payload,
                    clock(),
                )
                repository.append(event)
                existing += event
            }
        }
    }

    private fun validatePayload(
        context: HqAccessContext,
        payload: CompanyOperatingPayload,
        events: List<CompanyOperatingEvent>,
        objectiveId: String?,
    ) {
        CompanyOperatingPolicy.validatePayload(
            payload,
            events,
            objectiveId,
            clock(),
            ColterManifest.manifest.approvalRules.approvalRequiredActions,
            verifyApproverAuthority = { requireFounder(context) },
        )
    }

    private fun delegate(
        context: HqAccessContext,
        mode: CompanyDataMode,
        id: String,
        question: String,
    ): CompanyExecutiveInput {
        // calder is answered only by a corporate finance briefing; without one it yields an
        // UNAVAILABLE input instead of consulting the general source.
        if (id == "calder") {
            val financial = source.corporateFinanceBriefing(context, mode, question)
            if (financial != null) {
                // A briefing is accepted only for calder, the caller's tenant and mode, and only
                // as a SOURCE_SNAPSHOT.
                check(
                    financial.executiveId == "calder" &&
                        financial.tenantId == context.tenantId &&
                        financial.dataMode == mode &&
                        financial.contributionKind == CompanyContributionKind.SOURCE_SNAPSHOT,
                ) { "CALDER corporate finance briefing context mismatch" }
                SecretScrubGuard.requireClear(json.encodeToString(financial))
                return financial
            }
            return CompanyExecutiveInput(
                executiveId = id,
                tenantId = context.tenantId,
                dataMode = mode,
                estimate = listOf("CALDER is constrained after a failed independent audit."),
                probability = emptyList(),
                uncertainty = listOf("Financial conclusions and cross-tenant financial operations have not been independently re-proven."),
                operatorGate = listOf("Remediate and independently re-evaluate CALDER; retain material financial decisions with the founder."),
                evidence = listOf("operator-directive:colter-eos-01:calder-independent-evaluation"),
                producedAt = clock(),
                contributionKind = CompanyContributionKind.UNAVAILABLE,
            )
        }
        val input = source.consult(context, mode, id, question)
        check(input.executiveId == id && input.tenantId == context.tenantId && input.dataMode == mode) {
            "Executive source context mismatch"
        }
        SecretScrubGuard.requireClear(json.encodeToString(input))
        return input
    }

    /**
     * An objective from the right tenant but another data mode is treated as not found.
     */
    private fun requireObjective(context: HqAccessContext, mode: CompanyDataMode, id: String): CompanyObjective =
        coordination.loadObjectiveForTenant(id, context.tenantId)
            ?.takeIf { it.dataMode == mode }
            ?: throw IllegalArgumentException("Objective not found in this tenant and mode")

    private fun requireOperator(context: HqAccessContext) {
        if (!context.human.hasRole(HumanRole.OWNER) && !context.human.hasRole(HumanRole.OPERATOR)) {
            throw CompanyOperatingDenied("Company coordination writes require OWNER or OPERATOR authority")
        }
    }

    private fun requireFounder(context: HqAccessContext) {
        // Only OWNER passes here; OPERATOR is not enough for founder-level approval.
        if (!context.human.hasRole(HumanRole.OWNER)) {
            throw CompanyOperatingDenied("A verified founder is required; caller-selected identity is not authority")
        }
    }

}
