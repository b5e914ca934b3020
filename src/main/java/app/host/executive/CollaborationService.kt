/*
 * Turns an objective and a list of roles into a stored collaboration plan, and later resolves
 * panel positions against that plan. plan() first checks that every role executive is registered,
 * then makes one assignment per role and declares dependency edges according to the strategy. It
 * keeps the plan in this instance's map and logs an event. synthesisePanel() reads that map, so it
 * needs an earlier plan() call on the same object. Matching positions become an approved decision,
 * and differing ones become a conflict, which is escalated when "colter" is not a party.
 */
package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.ExecutiveRepository
import app.shared.domain.CollaborationPlan
import app.shared.domain.CollaborationRole
import app.shared.domain.CollaborationStrategy
import app.shared.domain.CompanyDecisionOutcome
import app.shared.domain.CompanyDecisionType
import app.shared.domain.CompanyPriority
import app.shared.domain.ConflictStatus
import app.shared.domain.CoordinationDependencyType
import app.shared.domain.ExecutiveAssignment
import app.shared.domain.ExecutiveConflict
import app.shared.domain.ExecutiveDecision
import app.shared.domain.ExecutiveDependency
import app.shared.domain.ExecutiveEscalation

import kotlinx.datetime.Clock

/**
 * Cross-executive collaboration planning.
 *
 * Each role becomes an [ExecutiveAssignment] and each planned interaction an
 * [ExecutiveDependency] on the coordination substrate. This service does not
 * reimplement conflict detection or escalation -- it delegates to [CompanyCoordinationService].
 */
class CollaborationService(
    private val coordination: CompanyCoordinationService,
    private val repo: CompanyCoordinationRepository,
    private val executiveRepo: ExecutiveRepository,
    private val canonicalRoster: List<CanonicalExecutiveRef> = CanonicalRoster.CANONICAL,
    private val clock: Clock = Clock.System,
) {
    /**
     * Plans keyed by planId, held only in this object's memory.
     */
    private val plans = mutableMapOf<String, CollaborationPlan>()

    @Synchronized
    fun plan(objectiveId: String, strategy: CollaborationStrategy, roles: List<CollaborationRole>, traceId: String, conflictOnDivergence: Boolean = false): CollaborationPlan {
        // The id comes from the clock in milliseconds, for example 1000 gives "plan-1000".
        // Assignment, dependency, decision, conflict and escalation ids are all built from it.
        val planId = "plan-${clock.now().toEpochMilliseconds()}"
        // For REVIEW the first role produces the work and the last role reviews it, so with a
        // single role both are the same executive.
        val primary = if (strategy == CollaborationStrategy.REVIEW) roles.firstOrNull()?.executiveId else null
        val synthesist = when (strategy) {
            CollaborationStrategy.REVIEW -> roles.lastOrNull()?.executiveId
            // A PANEL plan always gets "colter" as its synthesist, whether or not that executive
            // is in the roles.
            CollaborationStrategy.PANEL -> roles.firstOrNull { it.executiveId == "colter" }?.executiveId ?: "colter"
            else -> null
        }
        var plan = CollaborationPlan(planId, objectiveId, strategy, roles, primaryExecutiveId = primary, synthesistId = synthesist, conflictOnDivergence = conflictOnDivergence, traceId = traceId)
        for (role in roles) {
            // Every role is checked before any assignment is made, so an unregistered executive
            // aborts the call before it has any coordination side effects.
            if (executiveRepo.loadInstance(role.executiveId) == null) throw CoordinationFailClosedException("collaboration role executive ${role.executiveId} not registered")
        }
        val assignmentIds = mutableListOf<String>()
        roles.forEachIndexed { idx, role ->
            val asg = ExecutiveAssignment("asg-${plan.planId}-$idx", objectiveId, role.executiveId, role.scope, role.authority, role.dependencies, traceId = traceId)
            coordination.assignToExecutive(asg)
            assignmentIds.add(asg.assignmentId)
        }
        val dependencyIds = mutableListOf<String>()
        when (strategy) {
            CollaborationStrategy.REVIEW -> {
                // With an empty REVIEW role list both ids are null, and this assertion throws
                // before any dependency is declared.
                val primaryId = plan.primaryExecutiveId!!
                val reviewer = plan.synthesistId!!
                // The reviewer depends on the primary through an approval edge, not a blocking
                // one.
                val dep = ExecutiveDependency(dependencyId = "dep-${plan.planId}-review", objectiveId = objectiveId, fromExecutive = reviewer, toExecutive = primaryId, reason = "review requires primary production", type = CoordinationDependencyType.APPROVAL_REQUIRED, traceId = traceId)
                coordination.declareDependency(dep)
                dependencyIds.add(dep.dependencyId)
            }
            CollaborationStrategy.SEQUENTIAL -> {
                // Each role blocks on the one before it, so roles A, B, C give "-1" with B on A
                // and "-2" with C on B. Zero or one role gives no edges.
                for (i in 1 until roles.size) {
                    val dep = ExecutiveDependency(dependencyId = "dep-${plan.planId}-$i", objectiveId = objectiveId, fromExecutive = roles[i].executiveId, toExecutive = roles[i - 1].executiveId, reason = "sequential predecessor: ${roles[i - 1].scope}", type = CoordinationDependencyType.BLOCKING, traceId = traceId)
                    coordination.declareDependency(dep)
                    dependencyIds.add(dep.dependencyId)
                }
            }
            CollaborationStrategy.PANEL, CollaborationStrategy.PARALLEL -> { /* no dependencies */ }
        }
        // Only dependency ids are stored on the plan. Assignment ids are not stored.
        plan = plan.copy(dependencyIds = dependencyIds)
        plans[plan.planId] = plan
        // The event goes to the synthesist, or else to the first role. The payload is built by
        // string templates and uses the strategy's enum name.
        repo.insertEvent(eventType = "COLLABORATION_PLANNED", executiveId = plan.synthesistId ?: roles.first().executiveId, objectiveId = objectiveId, payloadJson = """{"planId":"${plan.planId}","strategy":"$strategy","roles":${roles.size},"conflictOnDivergence":$conflictOnDivergence}""")
        return plan
    }

    fun loadPlan(planId: String): CollaborationPlan? = plans[planId]

    fun listPlans(): List<CollaborationPlan> = plans.values.toList()

    @Synchronized
    fun synthesisePanel(planId: String, positions: Map<String, String>, evidence: Map<String, List<String>>, traceId: String): PanelSynthesis {
        // Only plans created by this instance can be found here.
        val plan = plans[planId] ?: throw CoordinationFailClosedException("collaboration plan $planId not found")
        require(plan.strategy == CollaborationStrategy.PANEL) { "synthesisePanel only applies to PANEL plans" }
        val rosterIds = plan.roles.map { it.executiveId }
        // Extra keys beyond the roster are allowed, and they still count toward agreement and
        // toward the parties.
        require(positions.keys.containsAll(rosterIds)) { "positions must cover all panel executives" }
        // Agreement means exactly one distinct position string: {a:"X", b:"X"} gives one and is
        // consensus, while {a:"X", b:"Y"} gives two and is divergence.
        val disagree = positions.values.toSet().size != 1
        return if (!disagree) {
            // The decision id depends only on the plan, so synthesising the same plan twice reuses
            // "dec-<planId>".
            val decision = ExecutiveDecision(
                decisionId = "dec-${plan.planId}",
                objectiveId = plan.objectiveId,
                type = CompanyDecisionType.STRATEGIC,
                question = "panel synthesis for ${plan.objectiveId}",
                options = positions.values.toSet().toList(),
                chosenOption = positions.values.first(),
                rationale = "unanimous panel consensus",
                participants = positions.keys.toList(),
                evidence = evidence.values.flatten().distinct(),
                contributorId = plan.synthesistId ?: "colter",
                decision = CompanyDecisionOutcome.APPROVED,
                confidenceBps = 100,
                dissentingExecutives = emptyList(),
                traceId = traceId,
            )
            coordination.recordCompanyDecision(decision)
            repo.insertEvent(eventType = "PANEL_SYNTHESISED", executiveId = plan.synthesistId ?: "colter", objectiveId = plan.objectiveId, payloadJson = """{"planId":"${plan.planId}","outcome":"CONSENSUS","decisionId":"${decision.decisionId}"}""")
            PanelSynthesis.Consensus(decision)
        } else {
            val parties = positions.keys.toList()
            // The cross-domain flag, the escalation target and the status all depend on whether
            // "colter" is among the parties. If colter is absent, the conflict is ESCALATED to
            // colter. If colter is present, it stays OPEN with no target.
            val conflict = ExecutiveConflict(
                conflictId = "conf-${plan.planId}",
                objectiveId = plan.objectiveId,
                topic = "panel-divergence",
                parties = parties,
                proposedPositions = positions,
                evidence = evidence,
                crossDomain = !parties.contains("colter"),
                escalateTo = if (!parties.contains("colter")) "colter" else null,
                status = if (!parties.contains("colter")) ConflictStatus.ESCALATED else ConflictStatus.OPEN,
                traceId = traceId,
            )
            // The conflict is recorded before the escalation that references its conflictId.
            coordination.recordConflict(conflict)
            if (!parties.contains("colter")) {
                val esc = ExecutiveEscalation(
                    escalationId = "esc-${plan.planId}",
                    objectiveId = plan.objectiveId,
                    conflictId = conflict.conflictId,
                    sourceExecutive = parties.first { it != "colter" },
                    reason = "panel divergence on ${plan.objectiveId}",
                    severity = CompanyPriority.HIGH,
                    requestedDecision = "COLTER arbitrate panel divergence",
                    evidence = evidence.values.flatten().distinct(),
                    traceId = traceId,
                )
                coordination.escalateToColter(esc)
            }
            // The divergence event is logged whether or not an escalation was raised.
            repo.insertEvent(eventType = "PANEL_DIVERGENCE", executiveId = plan.synthesistId ?: "colter", objectiveId = plan.objectiveId, payloadJson = """{"planId":"${plan.planId}","outcome":"DIVERGENCE","conflictId":"${conflict.conflictId}"}""")
            PanelSynthesis.Divergence(conflict)
        }
    }
}
