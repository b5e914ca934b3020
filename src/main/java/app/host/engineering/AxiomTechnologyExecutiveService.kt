/*
 * Wraps AxiomRuntimeEngine behind typed methods, and sets up its tables. Most methods pass a fixed
 * op number and their arguments to `runAny`, which hands them to `AxiomRuntimeEngine.dispatch`
 * inside `db.withConnection` and casts the untyped result back to the declared return type. A few
 * methods call the engine directly with no connection: `enforceSecurityBoundaries`,
 * `reconcileHistoricalApprovals`, `evaluateCiHealth`, `evaluateTestPosture`,
 * `generateExecutionHandoff` and `evaluateEclTechnicalPosture`. The companion's `applySchema`
 * picks the SQLite or T-SQL table setup. Constructing an instance runs the baseline op for the
 * default tenant at once, so the database must be reachable at construction.
 */
package app.host.engineering

import app.host.persistence.Database
import java.sql.Statement

/**
 * Axiom technology executive-layer service.
 * Delegates to AxiomRuntimeEngine.
 */
class AxiomTechnologyExecutiveService(private val db: Database) {

    companion object {
        @JvmField val ALL_TABLES: List<String> = AxiomRuntimeEngine.ALL_TABLES
        @JvmField val BOUNDED_TOOLS: List<String> = AxiomRuntimeEngine.BOUNDED_TOOLS
        @JvmField val SCORECARD_DIMS: List<String> = AxiomRuntimeEngine.SCORECARD_DIMS

        @JvmStatic
        fun applySchema(stmt: Statement, isHostedTsql: Boolean) {
            // The SQLite path is left entirely to the engine, and only the hosted T-SQL path
            // builds DDL here.
            if (!isHostedTsql) {
                AxiomRuntimeEngine.applySqliteSchema(stmt)
            } else {
                // Every table in `ALL_TABLES` gets the same column layout, so one row shape (ids,
                // classification, status, timestamps, JSON payload) serves every Axiom entity. The
                // `data_classification` default is the same string as `AxiomModes.LIVE`.
                for (t in ALL_TABLES) {
                    stmt.execute(app.host.persistence.SchemaMigrations.tsqlTableSql(t,
                        "id NVARCHAR(128) NOT NULL PRIMARY KEY, tenant_id NVARCHAR(128) NOT NULL, data_classification NVARCHAR(64) NOT NULL DEFAULT 'LIVE', status NVARCHAR(64) NOT NULL DEFAULT '', created_at NVARCHAR(64) NOT NULL, updated_at NVARCHAR(64) NOT NULL, payload_json NVARCHAR(MAX) NOT NULL DEFAULT ''"))
                    // The index is named `idx_<table>_tenant_mode` and covers tenant_id,
                    // data_classification and status in that order. That column order matches
                    // reads that filter by tenant and mode, as the list methods do.
                    stmt.execute(app.host.persistence.SchemaMigrations.tsqlIndexSql("idx_" + t + "_tenant_mode", t, "tenant_id, data_classification, status", false))
                }
            }
        }
    }

    init {
        // Runs while the object is being constructed. If the dispatch throws, construction fails
        // and no instance is returned.
        ensureCanonicalBaseline("colter-internal")
    }

    // Runs the numbered engine operation on a database connection.
    private fun runAny(op: Int, arg0: Any? = null, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null, arg4: Any? = null, arg5: Any? = null, arg6: Any? = null, arg7: Any? = null, arg8: Any? = null, arg9: Any? = null): Any? {
        // Each facade call makes its own `withConnection` call, so two consecutive facade calls
        // are separate dispatches rather than one unit of work.
        return db.withConnection { conn ->
            AxiomRuntimeEngine.dispatch(conn, op, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9)
        }
    }

    /**
     * The cast throws if dispatch returns null or a non-DTO value, so the op number must match an
     * op that yields a single `AxiomReportDto`.
     */
    private fun runDto(op: Int, arg0: Any? = null, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null, arg4: Any? = null, arg5: Any? = null, arg6: Any? = null, arg7: Any? = null, arg8: Any? = null, arg9: Any? = null): AxiomReportDto {
        return runAny(op, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9) as AxiomReportDto
    }

    /**
     * Only three arguments are forwarded and the rest stay null. The unchecked cast does not check
     * element types, so a wrong element type fails later, when an element is read.
     */
    private fun runList(op: Int, arg0: Any? = null, arg1: Any? = null, arg2: Any? = null): List<AxiomReportDto> {
        @Suppress("UNCHECKED_CAST")
        return runAny(op, arg0, arg1, arg2) as List<AxiomReportDto>
    }

    /**
     * Goes straight to the engine with no database connection. The returned String comes from the
     * engine unchanged.
     */
    fun enforceSecurityBoundaries(authenticatedPrincipalId: String?, authenticatedTenantId: String, requestedTenantId: String, spoofedTenantHeader: String? = null, spoofedActorHeader: String? = null, callerSelectedFounder: Boolean = false, isVerifiedFounder: Boolean = false): String {
        return AxiomRuntimeEngine.enforceSecurityBoundaries(authenticatedPrincipalId, authenticatedTenantId, requestedTenantId, spoofedTenantHeader, spoofedActorHeader, callerSelectedFounder, isVerifiedFounder)
    }

    @Synchronized
    fun ensureCanonicalBaseline(tenantId: String) { runAny(0, tenantId) }

    fun reconcileHistoricalApprovals(): AxiomReportDto = AxiomRuntimeEngine.reconcileHistoricalApprovals()

    fun registerComponent(component: AxiomReportDto): AxiomReportDto = runDto(1, component)
    /**
     * Every `list*` method except `listRuns` shares op 2 and differs only in the table name passed
     * as the first argument, followed by tenant and mode.
     */
    fun listComponents(tenantId: String, dataMode: String): List<AxiomReportDto> = runList(2, "axiom_tech_component", tenantId, dataMode)
    fun registerDependency(dependency: AxiomReportDto): AxiomReportDto = runDto(3, dependency)
    fun listDependencies(tenantId: String, dataMode: String): List<AxiomReportDto> = runList(2, "axiom_tech_dependency", tenantId, dataMode)
    fun recordDecision(decision: AxiomReportDto): AxiomReportDto = runDto(4, decision)
    fun listDecisions(tenantId: String, dataMode: String): List<AxiomReportDto> = runList(2, "axiom_tech_decision", tenantId, dataMode)
    fun recordQualitySignal(signal: AxiomReportDto): AxiomReportDto = runDto(5, signal)
    fun listQualitySignals(tenantId: String, dataMode: String): List<AxiomReportDto> = runList(2, "axiom_quality_signal", tenantId, dataMode)
    
    fun createTechDebt(item: AxiomReportDto): AxiomReportDto = runDto(6, item)
    /**
     * The arguments are positional in the dispatch call, so reordering these parameters changes
     * what the engine receives. `sorenRetestVerified` defaults to false.
     */
    fun transitionTechDebt(tenantId: String, debtId: String, newStatus: String, evidenceRefs: List<String>, sorenRetestVerified: Boolean = false): AxiomReportDto = runDto(7, tenantId, debtId, newStatus, evidenceRefs, sorenRetestVerified)
    fun listTechDebt(tenantId: String, dataMode: String): List<AxiomReportDto> = runList(2, "axiom_tech_debt", tenantId, dataMode)

    fun createTechRisk(risk: AxiomReportDto): AxiomReportDto = runDto(8, risk)
    /**
     * `callerSelectedFounder` has a default but is followed by parameters that do not. A caller
     * can omit it only by passing the later arguments by name.
     */
    fun acceptMaterialTechRisk(tenantId: String, riskId: String, actorPrincipalId: String, isVerifiedFounder: Boolean, callerSelectedFounder: Boolean = false, reason: String, reviewDate: String, evidenceRefs: List<String>): AxiomReportDto = runDto(9, tenantId, riskId, actorPrincipalId, isVerifiedFounder, callerSelectedFounder, reason, reviewDate, evidenceRefs)
    fun listTechRisks(tenantId: String, dataMode: String): List<AxiomReportDto> = runList(2, "axiom_tech_risk", tenantId, dataMode)

    fun recordReleaseState(record: AxiomReportDto): AxiomReportDto = runDto(10, record)
    fun loadLatestReleaseState(tenantId: String, dataMode: String): AxiomReportDto = runDto(11, tenantId, dataMode)
    fun evaluateArchitectureDrift(tenantId: String, dataMode: String): AxiomReportDto = runDto(12, tenantId, dataMode)
    fun evaluateCodebaseHealth(tenantId: String, dataMode: String): AxiomReportDto = runDto(13, tenantId, dataMode)
    /**
     * Both CI and test-posture evaluation bypass the connection. The optional classification is
     * passed through to the engine untouched.
     */
    fun evaluateCiHealth(simulatedFailureClassification: String? = null): List<AxiomReportDto> = AxiomRuntimeEngine.evaluateCiHealth(simulatedFailureClassification)
    fun evaluateTestPosture(): AxiomReportDto = AxiomRuntimeEngine.evaluateTestPosture()
    fun evaluateRuntimeTopology(tenantId: String, dataMode: String): AxiomReportDto = runDto(14, tenantId, dataMode)
    fun evaluateReliability(tenantId: String, dataMode: String): AxiomReportDto = runDto(15, tenantId, dataMode)
    fun evaluatePerformance(tenantId: String, dataMode: String): AxiomReportDto = runDto(16, tenantId, dataMode)
    /**
     * The map's key and value types are not checked at the cast, as with `runList`.
     */
    @Suppress("UNCHECKED_CAST")
    fun evaluatePlatformHealth(tenantId: String): Map<String, String> = runAny(17, tenantId) as Map<String, String>
    fun recommendPriorities(tenantId: String, dataMode: String): List<AxiomReportDto> = runList(18, tenantId, dataMode)

    /**
     * With no overrides, intake files against the tenant's seeded "comp-services-host-<tenant>" as a
     * P0_IMMEDIATE, PLANNED item in LIVE mode.
     */
    fun intakeSorenRemediation(tenantId: String, sorenFindingId: String, title: String, description: String, componentId: String = "comp-services-host-${tenantId.trim()}", priorityBand: String = "P0_IMMEDIATE", targetStatus: String = "PLANNED", sorenRetestVerified: Boolean = false, dataMode: String = "LIVE", evidenceRefs: List<String> = listOf("ev-soren-handoff")): AxiomReportDto = runDto(19, tenantId, sorenFindingId, title, description, componentId, priorityBand, targetStatus, sorenRetestVerified, dataMode, evidenceRefs)
    /**
     * The default component id trims the tenant. For example, tenant " t1 " files against
     * "comp-services-host-t1", while the raw " t1 " is still passed as `tenantId`.
     */
    fun intakeOrionResearch(tenantId: String, orionBriefRef: String, title: String, summary: String, adoptionDecision: String, rationale: String, dataMode: String, evidenceRefs: List<String> = listOf("ev-orion-brief")): AxiomReportDto = runDto(20, tenantId, orionBriefRef, title, summary, adoptionDecision, rationale, dataMode, evidenceRefs)
    /**
     * `sourceRef` may be null and is forwarded as null. The priority defaults to "P1_NEXT" and the
     * mode defaults to LIVE.
     */
    fun createHandoff(tenantId: String, toExecutive: String, handoffType: String, title: String, summary: String, priority: String = "P1_NEXT", sourceRef: String? = null, dataMode: String = "LIVE", evidenceRefs: List<String> = listOf("ev-axiom-handoff")): AxiomReportDto = runDto(21, tenantId, toExecutive, handoffType, title, summary, priority, sourceRef, dataMode, evidenceRefs)
    fun listHandoffs(tenantId: String, dataMode: String): List<AxiomReportDto> = runList(2, "axiom_executive_handoff", tenantId, dataMode)

    fun generateExecutionHandoff(title: String, problemStatement: String): AxiomReportDto = AxiomRuntimeEngine.generateExecutionHandoff(title, problemStatement)
    fun evaluateEclTechnicalPosture(tenantId: String): AxiomReportDto = AxiomRuntimeEngine.evaluateEclTechnicalPosture(tenantId)

    fun buildScorecard(tenantId: String, dataMode: String): AxiomReportDto = runDto(22, tenantId, dataMode)
    fun buildFounderBrief(tenantId: String, dataMode: String): AxiomReportDto = runDto(23, tenantId, dataMode)
    fun consult(tenantId: String, actorId: String, question: String, dataMode: String = "LIVE"): AxiomReportDto = runDto(24, tenantId, actorId, question, dataMode)
    /**
     * By default the tool runs for the same tenant that `init` seeds, with actor "founder" in LIVE
     * mode. Optional references are forwarded as null when not given.
     */
    fun executeTool(toolName: String, tenantId: String = "colter-internal", actorId: String = "founder", dataMode: String = "LIVE", componentId: String? = null, sorenFindingId: String? = null, orionBriefRef: String? = null, toExecutive: String? = null): AxiomReportDto = runDto(25, toolName, tenantId, actorId, dataMode, componentId, sorenFindingId, orionBriefRef, toExecutive)
    fun recordRun(tenantId: String, triggerType: String, toolName: String, dataMode: String, decisionOutcome: String, approvalState: String, evidenceRefs: List<String>, correlationId: String, actorId: String): AxiomReportDto = runDto(26, tenantId, triggerType, toolName, dataMode, decisionOutcome, approvalState, evidenceRefs, correlationId, actorId)
    /**
     * Unlike the other list methods, this one uses its own op (27) while still passing a table
     * name first.
     */
    fun listRuns(tenantId: String, dataMode: String): List<AxiomReportDto> = runList(27, "axiom_executive_run", tenantId, dataMode)

    fun buildConversationPrompt(tenantId: String, message: String, fallback: Boolean): String = runAny(28, tenantId, message, fallback) as String
    /**
     * The body text is parsed by `AxiomRuntimeEngine.parseJsonBody` before dispatch, so the engine
     * receives the parsed value instead of raw text.
     */
    fun handleApi(tenantId: String, actorId: String?, isVerifiedFounder: Boolean, method: String, subPath: String, modeParam: String?, bodyText: String?, callerSelectedFounderHeader: Boolean = false, spoofedTenantHeader: String? = null, spoofedActorHeader: String? = null): Pair<Int, String> {
        @Suppress("UNCHECKED_CAST")
        val res = runAny(29, tenantId, actorId, isVerifiedFounder, method, subPath, modeParam, AxiomRuntimeEngine.parseJsonBody(bodyText), callerSelectedFounderHeader, spoofedTenantHeader, spoofedActorHeader) as Array<String>
        // The first element must parse as an integer and the array needs at least two elements.
        // Otherwise `toInt` or the index access throws, and no Pair is returned.
        return Pair(res[0].toInt(), res[1])
    }
}
