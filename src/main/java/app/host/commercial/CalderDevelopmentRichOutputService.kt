/*
 * Turns a computed development brief into validated Rich Data messages and answers later queries
 * against them, and every public entry point rejects any environment other than the synthetic
 * runtime-proof one. publish builds one metric dataset, with one column, one evidence item and one
 * row cell per metric. It can also build a month-by-month cash-flow dataset, registers them with
 * the engine, and returns a Publication that remembers the requester, evidence ids and row ids.
 * initial, projectionInitial and restore all go through query, which limits engine access to that
 * remembered scope and swaps caller text for published text. Conversation keeps the latest
 * Publication and needs analyze before query or restore.
 */
package app.host.commercial

import app.host.executive.FinancialCashFlowProjection
import app.shared.contracts.http.ExecutiveFinancialCashFlowProjectionDto
import app.shared.contracts.http.ExecutiveFinancialDecisionRequestDto
import app.shared.contracts.http.ExecutiveFinancialRunwayOptionsDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationSourceLineageDto
import app.shared.contracts.http.RichDataAccessContext
import app.shared.contracts.http.RichDataCellReferenceDto
import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataQueryDto
import app.shared.contracts.http.RichDataResultDto
import app.shared.contracts.http.RichDataResultStatus
import app.shared.contracts.http.RichDataSavedStateDto
import app.shared.contracts.http.RichDataSnapshotDto
import app.shared.contracts.http.RichDataSortDto
import app.shared.contracts.http.RichDataSourceRowDto
import app.shared.contracts.http.RichDataViewDto
import app.shared.contracts.http.RichDataViewKind
import app.shared.contracts.richdata.RichDataCodec
import app.shared.contracts.richdata.RichDataEngine
import app.shared.domain.TenantContext

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

import kotlin.time.Duration.Companion.minutes

/** Publishes one source-backed Rich Data view for a live development brief. */
class CalderDevelopmentRichOutputService(
    private val briefs: CalderDevelopmentBriefService,
    private val engine: RichDataEngine = RichDataEngine(),
) {
    /** Opens one development Rich Data session. */
    fun openConversation(
        ctx: TenantContext,
        userId: String,
        conversationId: String,
    ): Conversation {
        // Checked before the ids so a wrong environment fails first. No publication exists yet, so
        // the returned Conversation cannot query until its analyze has run.
        requireDevelopment(ctx)
        // Both ids go through the same codec check that publish repeats, so a malformed id fails
        // here rather than on the first analyze.
        listOf(userId, conversationId).forEach(RichDataCodec::requireId)
        return Conversation(service = this, context = ctx, userId = userId, conversationId = conversationId)
    }

    /** Computes and publishes one source-backed view without receiving flags from the browser. */
    fun publish(
        ctx: TenantContext,
        userId: String,
        conversationId: String,
        request: CalderDevelopmentBriefService.Request,
    ): Publication = publish(ctx, userId, conversationId, request, null)

    /**
     * Adds a cash-flow projection horizon; the runway-options flag defaults to false and no
     * decision is checked.
     */
    internal fun publish(
        ctx: TenantContext,
        userId: String,
        conversationId: String,
        request: CalderDevelopmentBriefService.Request,
        projectionMonths: Int?,
    ): Publication = publish(ctx, userId, conversationId, request, projectionMonths, false)

    /**
     * Passes a null decision, so the consistency check against a decision request is skipped.
     */
    internal fun publish(
        ctx: TenantContext,
        userId: String,
        conversationId: String,
        request: CalderDevelopmentBriefService.Request,
        projectionMonths: Int?,
        includeRunwayOptions: Boolean,
    ): Publication = publish(ctx, userId, conversationId, request, projectionMonths, includeRunwayOptions, null)

    /**
     * Every other publish overload ends here. The result is a Publication whose message, evidence
     * ids and row ids later bound what query lets the engine see. Any failed require throws
     * IllegalArgumentException before anything is registered with the engine.
     */
    internal fun publish(
        ctx: TenantContext,
        userId: String,
        conversationId: String,
        request: CalderDevelopmentBriefService.Request,
        projectionMonths: Int?,
        includeRunwayOptions: Boolean,
        decision: ExecutiveFinancialDecisionRequestDto?,
    ): Publication {
        requireDevelopment(ctx)
        listOf(userId, conversationId).forEach(RichDataCodec::requireId)
        // When a decision is supplied, it must produce exactly the same request, horizon and
        // runway flag as the explicit arguments. A mismatch in any one of the three throws
        // FINANCIAL_DECISION_PUBLICATION_MISMATCH.
        if (decision != null) require(
            CalderDevelopmentBriefService.Request.fromDecision(decision) == request &&
                decision.projectionMonths == projectionMonths &&
                decision.includeRunwayOptions == includeRunwayOptions,
        ) { "FINANCIAL_DECISION_PUBLICATION_MISMATCH" }
        // Runway options take precedence. When requested, this single call also receives the
        // projection horizon, and its result supplies the brief and any projection.
        val alternatives = if (includeRunwayOptions) {
            briefs.analyzeWithRunwayOptions(ctx, request, projectionMonths)
        } else {
            null
        }
        // Runs only when no runway analysis was made and a horizon was given. For example,
        // includeRunwayOptions=false with projectionMonths=12 calls analyzeWithProjection(ctx,
        // request, 12), and its pair gives the brief first and the report second.
        val projected = projectionMonths?.takeIf { alternatives == null }?.let {
            briefs.analyzeWithProjection(ctx, request, it)
        }
        // The brief comes from whichever analysis ran, and plain analyze is the fallback when
        // neither runway options nor a projection was requested.
        val brief = alternatives?.brief ?: projected?.first ?: briefs.analyze(ctx, request)
        // A single source row carrying any threat stops the whole publication, and nothing is
        // partially published.
        require(brief.sourceRows.none { it.threats.isNotEmpty() }) {
            "Flagged source rows cannot be published as development rich output"
        }
        // The check uses <=, so 32 metrics are accepted and 33 throw.
        require(brief.metrics.size <= 32) {
            "Development rich output supports at most 32 metrics; use brief mode or a narrower focus"
        }
        // The same id serves as the snapshot id and the message id, so the dataset and the message
        // it travels in share one identifier.
        val id = "calder-dev-${UUID.randomUUID()}"
        // The brief's computedAt string must parse as an Instant, or this throws. It becomes the
        // asOf and sourceTimestamp, and plus ten minutes it gives every validUntil.
        val computedAt = Instant.parse(brief.analysis.computedAt)
        // Column i and evidence i are built from the same metrics list in the same order. The
        // single row below pairs them by index, so the two lists must stay aligned.
        val columns = brief.metrics.mapIndexed { i, m ->
            RichDataColumnDto(
                "metric-$i", m.id, RichDataColumnType.NUMBER, m.id,
                m.unit, m.currency, mode = RichDataMode.WHAT_IF,
            )
        }
        // Metrics with a null value are classed UNKNOWN and the rest ASSUMPTION. Both kinds are
        // still marked COMPLETE and RETRIEVED.
        val evidence = brief.metrics.mapIndexed { i, m ->
            val revenueAssumption = request.revenueMultiplier?.let {
                "; revenueMultiplier=$it (operator DEV assumption, not a forecast)"
            }.orEmpty()
            // Lineage points at the whole snapshot hash, and the statement says so, rather than at
            // the operands behind this metric.
            RecommendationEvidenceDto(
                id = "metric-source-$i",
                tenantId = ctx.tenantId,
                companyId = ctx.customerId,
                sourceType = "CALDER_SYNTHETIC_DEVELOPMENT_CALCULATION",
                sourceVersion = brief.sourceSnapshotSha256,
                sourceTimestamp = computedAt,
                classification = if (m.value == null) RecommendationClaimClassification.UNKNOWN else RecommendationClaimClassification.ASSUMPTION,
                state = RecommendationEvidenceState.COMPLETE,
                retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
                statement = "Calculated from synthetic assumptions, not actual company facts. " +
                    "sourceTimestamp is the calculation time, not a financial record date. " +
                    "focus=${request.focus}; costMultiplier=${request.costMultiplier}$revenueAssumption. " +
                    "${m.basis} Lineage covers the full import snapshot, not an operand-level derivation.",
                subject = m.id,
                value = m.value,
                unit = m.unit,
                currency = m.currency,
                validUntil = computedAt + 10.minutes,
                sourceLineage = RecommendationSourceLineageDto(
                    sourceReference = brief.sourceSnapshotSha256,
                    sourceVersion = "calder-dev-snapshot:${brief.sourceSnapshotSha256}",
                ),
            )
        }
        // All metrics share one row with id analysis, and each cell references its metric's
        // evidence. With zero metrics there are no rows and no dataset, so the message carries
        // text only.
        val rows = if (columns.isEmpty()) emptyList() else listOf(
            RichDataSourceRowDto(
                "analysis", columns.mapIndexed { i, c ->
                    c.id to RichDataCellReferenceDto(evidence[i].id)
                }.toMap(),
            ),
        )
        // Registration happens only when there is at least one metric. The snapshot's
        // conversationIds list only this conversation, and it carries the same permission version
        // that query later supplies in its access context.
        val dataset = if (columns.isEmpty()) null else engine.register(
            RichDataSnapshotDto(
                id = id, version = "v1",
                tenantId = ctx.tenantId, companyId = ctx.customerId,
                permissionVersion = PERMISSION_VERSION, conversationIds = listOf(conversationId),
                asOf = computedAt, validUntil = computedAt + 10.minutes,
                timeZone = "UTC", columns = columns, rows = rows, evidence = evidence,
            ),
        )
        // The view list only ever grows as it goes: first a table over all columns, then optional
        // KPI, comparison and bar views. query later lets callers choose only from these views.
        val views = buildList {
            if (columns.isNotEmpty()) {
                // The table comes first and covers every metric column in metric order.
                add(RichDataViewDto(RichDataViewKind.TABLE, columns.map { it.id }))
                // Each column whose subject is runway, scenario-runway or gross-margin gets its
                // own KPI view. Subjects such as commitment-monthly-cost-capacity get none.
                columns.filter { it.subject in setOf("runway", "scenario-runway", "gross-margin") }
                    .forEach { add(RichDataViewDto(RichDataViewKind.KPI, listOf(it.id))) }
                // A runway pair gets a COMPARISON and a BAR view only when both columns exist and
                // share one unit and currency pair. For example, months for both passes, but
                // months against days gives two distinct pairs and adds neither view. The also
                // block adds the comparison and passes the same two columns on to let for the bar.
                columns.filter { it.subject in setOf("runway", "scenario-runway") }
                    .takeIf { it.size == 2 && it.map { c -> c.unit to c.currency }.distinct().size == 1 }
                    ?.also { add(RichDataViewDto(RichDataViewKind.COMPARISON, it.map { c -> c.id })) }
                    ?.let { add(RichDataViewDto(RichDataViewKind.BAR, it.map { c -> c.id })) }
                // The commitment pair gets only a COMPARISON view, and it also needs both matching
                // metrics to have non-null values. A single missing value drops the view while the
                // table still shows both columns.
                columns.filter {
                    it.subject in setOf("commitment-declared-monthly-cost", "commitment-monthly-cost-capacity")
                }
                    .takeIf { it.size == 2 && it.map { c -> c.unit to c.currency }.distinct().size == 1 }
                    ?.takeIf {
                        brief.metrics.filter { m -> m.id in it.map(RichDataColumnDto::subject) }
                            .all { m -> m.value != null }
                    }
                    ?.let { add(RichDataViewDto(RichDataViewKind.COMPARISON, it.map { c -> c.id })) }
            }
        }
        // The workflow is built from the same evidence and the possibly null dataset. Its summary
        // becomes the published message text, which query reuses as the authoritative text.
        val decisionWorkflow = CalderDevelopmentDecisionWorkflow.build(ctx, brief, evidence, dataset, decision)
        val message = RichDataMessageDto(
            messageId = id, dataset = dataset,
            conversationId = conversationId, text = decisionWorkflow.summary,
            views = views,
        )
        // Validation runs on the finished message before any projection is registered, so an
        // invalid metric message stops publication before a second dataset exists.
        RichDataCodec.validate(message)
        // The report comes from the runway analysis if there was one, and otherwise from the
        // projection pair. It is null when neither was requested.
        val projection = (alternatives?.projection ?: projected?.second)?.let {
            publishProjection(ctx, conversationId, brief, it)
        }
        return Publication(
            brief = brief,
            message = message,
            decisionWorkflow = decisionWorkflow,
            context = ctx,
            userId = userId,
            evidenceIds = evidence.map(RecommendationEvidenceDto::id).toSet(),
            rowIds = rows.map(RichDataSourceRowDto::id).toSet(),
            projection = projection,
            runwayOptions = alternatives?.runwayOptions,
        )
    }

    /**
     * Publishes the cash-flow report as its own registered dataset, with one row per projection
     * point and one evidence item per cell. The returned ids let query treat it as a separate
     * access scope.
     */
    private fun publishProjection(
        ctx: TenantContext,
        conversationId: String,
        brief: CalderDevelopmentBriefService.Brief,
        report: FinancialCashFlowProjection.Report,
    ): Projection {
        // Uses the brief's computation time, not the report's, so both datasets of one publication
        // share asOf and validUntil.
        val computedAt = Instant.parse(brief.analysis.computedAt)
        // The order of these five columns must match the order of observedValues below, because
        // each cell takes its value by column index.
        val columns = listOf(
            RichDataColumnDto("month", "Elapsed model months", RichDataColumnType.NUMBER, "elapsed-months", "months", mode = RichDataMode.WHAT_IF),
            RichDataColumnDto("cash", "Simulated closing cash", RichDataColumnType.NUMBER, "projected-cash", "currency", report.currency, mode = RichDataMode.WHAT_IF),
            RichDataColumnDto("revenue", "Simulated cumulative revenue", RichDataColumnType.NUMBER, "cumulative-revenue", "currency", report.currency, mode = RichDataMode.WHAT_IF),
            RichDataColumnDto("expenses", "Simulated cumulative expenses", RichDataColumnType.NUMBER, "cumulative-expenses", "currency", report.currency, mode = RichDataMode.WHAT_IF),
            RichDataColumnDto("condition", "Cash condition before display rounding", RichDataColumnType.TEXT, "unrounded-cash-condition", mode = RichDataMode.WHAT_IF),
        )
        // Filled as a side effect inside the row mapping. It ends with one item per point per
        // column, for example 12 points times 5 columns giving 60 items.
        val evidence = mutableListOf<RecommendationEvidenceDto>()
        // With no points there are no rows, but the dataset is still registered, and
        // projectionInitial then reports projectable=false.
        val rows = report.points.map { point ->
            val observedValues = listOf(
                point.month.toString(), point.cash, point.cumulativeRevenue,
                point.cumulativeExpenses, point.cashCondition.name,
            )
            // Row ids are month-N and evidence ids are projection-N-index. For example, month 3,
            // column cash gives projection-3-1, so both depend on the point's month number.
            RichDataSourceRowDto(
                "month-${point.month}",
                columns.mapIndexed { index, column ->
                    val item = RecommendationEvidenceDto(
                        id = "projection-${point.month}-$index",
                        tenantId = ctx.tenantId,
                        companyId = ctx.customerId,
                        sourceType = "CALDER_SYNTHETIC_CASH_FLOW_SENSITIVITY",
                        sourceVersion = brief.sourceSnapshotSha256,
                        sourceTimestamp = computedAt,
                        classification = RecommendationClaimClassification.ASSUMPTION,
                        state = RecommendationEvidenceState.COMPLETE,
                        retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
                        statement = "Simulated m=${point.month}; ${report.explanation} " +
                            "Calculation timestamp is not a financial record date; full import snapshot lineage.",
                        subject = column.subject,
                        value = observedValues[index],
                        unit = column.unit,
                        currency = column.currency,
                        validUntil = computedAt + 10.minutes,
                        sourceLineage = RecommendationSourceLineageDto(
                            sourceReference = brief.sourceSnapshotSha256,
                            sourceVersion = "calder-dev-snapshot:${brief.sourceSnapshotSha256}",
                        ),
                    )
                    // Every cell gets its own evidence item, added to the snapshot's evidence list
                    // and to the Projection's evidence id set.
                    evidence += item
                    column.id to RichDataCellReferenceDto(item.id)
                }.toMap(),
            )
        }
        // Gets its own random id, separate from the metric message, so query can tell the two
        // datasets apart by comparing dataset values.
        val projectionId = "calder-projection-${UUID.randomUUID()}"
        // Registered under the same permission version and the single conversation, just like the
        // metric dataset.
        val dataset = engine.register(
            RichDataSnapshotDto(
                id = projectionId,
                version = "v1",
                tenantId = ctx.tenantId, companyId = ctx.customerId,
                permissionVersion = PERMISSION_VERSION,
                conversationIds = listOf(conversationId),
                asOf = computedAt,
                validUntil = computedAt + 10.minutes,
                timeZone = "UTC",
                columns = columns, rows = rows, evidence = evidence,
            ),
        )
        // The text has a fixed warning line, then the explanation, then one MISSING line per
        // missing input, then each limitation, each on its own line.
        val text = listOf("SIMULATED SYNTHETIC DEV - NOT CERTIFIED.", report.explanation)
            .plus(report.missingInputs.map { "MISSING: $it" })
            .plus(report.limitations)
            .joinToString("\n")
        // Only these four views are published, and query later rejects any displayable projection
        // request for a view outside this list.
        val views = listOf(
            RichDataViewDto(RichDataViewKind.TABLE, columns.map { it.id }),
            RichDataViewDto(RichDataViewKind.LINE, listOf("cash")),
            RichDataViewDto(RichDataViewKind.BAR, listOf("revenue", "expenses")),
            RichDataViewDto(RichDataViewKind.STATUS, listOf("condition")),
        )
        // The default query sorts by the month column, so the first render is in month order.
        val defaultQuery = RichDataQueryDto(
            sorts = listOf(RichDataSortDto(columnId = "month")),
        )
        val message = RichDataMessageDto(
            messageId = projectionId, dataset = dataset,
            conversationId = conversationId, text = text, views = views,
            query = defaultQuery,
        )
        // Validated before return so an invalid projection message fails publication as a whole.
        RichDataCodec.validate(message)
        return Projection(
            report, message, evidence.map(RecommendationEvidenceDto::id).toSet(),
            rows.map(RichDataSourceRowDto::id).toSet(),
        )
    }

    /**
     * Returns null when the publication has no projection. Otherwise it runs the projection
     * message through query as the publication's own requester.
     */
    internal fun projectionInitial(
        ctx: TenantContext,
        userId: String,
        publication: Publication,
    ): ExecutiveFinancialCashFlowProjectionDto? {
        val projection = publication.projection ?: return null
        // Passes the projection's own message, so query detects the projection dataset and uses
        // its evidence and row ids.
        val response = query(ctx, userId, publication, projection.message)
        // Unlike initial, a status outside DISPLAYABLE here throws
        // CASH_FLOW_PUBLICATION_UNAVAILABLE instead of returning a blank response.
        require(response.result.status in DISPLAYABLE) { "CASH_FLOW_PUBLICATION_UNAVAILABLE" }
        return ExecutiveFinancialCashFlowProjectionDto(
            method = "CONSTANT_RATE_CASH_FLOW_SENSITIVITY",
            sourceDatasetId = publication.brief.sourceSnapshotSha256,
            dataset = projection.message.dataset,
            months = projection.report.months,
            projectable = projection.report.points.isNotEmpty(),
            missingInputs = projection.report.missingInputs,
            explanation = projection.report.explanation,
            limitations = projection.report.limitations,
            message = response.message,
            result = response.result,
            savedState = response.savedState,
        )
    }

    /** Obtains the server-bound current intent and result, not browser-supplied data. */
    fun initial(
        ctx: TenantContext,
        userId: String,
        publication: Publication,
    ): Response {
        // The brief is attached only when the result status is displayable. Other statuses return
        // the blanked response from query unchanged.
        val response = query(ctx, userId, publication, publication.message)
        return if (response.result.status in DISPLAYABLE) response.copy(brief = publication.brief) else response
    }

    /** Executes a query against the current publication's source evidence. */
    fun query(
        ctx: TenantContext,
        userId: String,
        publication: Publication,
        message: RichDataMessageDto,
        now: Instant = Clock.System.now(),
    ): Response {
        // The environment is checked on every query, not just at publish time, since query is
        // public and can be called directly.
        requireDevelopment(ctx)
        // Both the whole tenant context and the user id must equal the publisher's. Anyone else
        // gets an access context with empty grants and no dataset.
        val sameRequester = ctx == publication.context && userId == publication.userId
        // A message counts as a projection request only when its dataset equals the projection's
        // published dataset. Anything else is checked against the metric publication.
        val requestedProjection = publication.projection?.takeIf {
            it.message.dataset == message.dataset
        }
        // Closing cash is a stock and revenue and expenses are running totals, so summing them
        // across months double-counts. For example, cumulative revenue of 100 and 200 would sum to
        // a meaningless 300.
        require(requestedProjection == null || message.query.sumColumnIds.isEmpty()) {
            "CASH_FLOW_STOCK_AND_CUMULATIVE_VALUES_MUST_NOT_BE_SUMMED_ACROSS_PERIODS"
        }
        // The published message, not the incoming one, supplies the text and the allowed views.
        val authoritativeMessage = requestedProjection?.message ?: publication.message
        // Grants come only from the server-side Publication. The caller's message supplies the
        // query and views but adds no evidence, rows or conversations to the access context.
        val access = RichDataAccessContext(
            tenantId = ctx.tenantId,
            companyId = ctx.customerId,
            userId = userId,
            permissionVersion = PERMISSION_VERSION,
            conversationIds = if (sameRequester) setOf(publication.message.conversationId) else emptySet(),
            evidenceIds = if (sameRequester) {
                requestedProjection?.evidenceIds ?: publication.evidenceIds
            } else {
                emptySet()
            },
            rowIds = if (sameRequester) {
                requestedProjection?.rowIds ?: publication.rowIds
            } else {
                emptySet()
            },
            dataset = authoritativeMessage.dataset.takeIf { sameRequester },
        )
        // A caller cannot drop the dataset when the metric publication has one. A publication
        // without metrics accepts dataset-free messages.
        require(message.dataset != null || publication.message.dataset == null) {
            "A dataset-bound development view cannot be replaced by ungrounded text"
        }
        // Validation runs after the scope checks and before the engine executes anything.
        RichDataCodec.validate(message)
        // The caller's text is replaced with the published text before execution, so the engine
        // never receives browser-supplied text.
        val result = engine.execute(
            message.copy(
                text = authoritativeMessage.text,
            ),
            access,
            now,
        )
        // Non-displayable statuses skip the view check below, get empty text, and produce no saved
        // state.
        val displayable = result.status in DISPLAYABLE
        // The view check runs only after execution, so a disallowed view throws only when the
        // result would otherwise be shown.
        if (displayable) {
            require(message.views.all { it in authoritativeMessage.views }) {
                "Development queries may select only the published, unit-compatible views"
            }
        }
        // The returned message keeps the caller's query and views but only the published text, and
        // it is blank when nothing is displayable.
        val authoritativeDisplay = message.copy(
            text = if (displayable) authoritativeMessage.text else "",
        )
        // Only displayable, dataset-bound queries produce a saved state. It carries the current
        // scope and permission version and has its text removed, so restore cannot bring text
        // back.
        val savedState = if (displayable && message.dataset != null) {
            RichDataSavedStateDto(
                tenantId = ctx.tenantId, companyId = ctx.customerId,
                userId = userId, permissionVersion = PERMISSION_VERSION,
                message = authoritativeDisplay.copy(text = ""),
            )
        } else {
            null
        }
        // The response wraps the engine result with the warning prepended to its accessibleText.
        return Response(
            message = authoritativeDisplay,
            result = result.copy(
                accessibleText = buildString {
                    // The warning is added to every result, whether or not it is displayable.
                    appendLine("SYNTHETIC DEV - NOT CERTIFIED.")
                    append(result.accessibleText)
                },
            ),
            savedState = savedState,
        )
    }

    /** Recomputes an explicitly saved view against the current trusted envelope. */
    fun restore(
        ctx: TenantContext,
        userId: String,
        publication: Publication,
        state: RichDataSavedStateDto,
        now: Instant = Clock.System.now(),
    ): Response {
        // The environment is checked before the saved state is validated, so an environment error
        // takes priority.
        requireDevelopment(ctx)
        // The codec checks the state's shape first, before its scope fields are compared.
        RichDataCodec.validateState(state)
        // The state's tenant, company, user and permission version must all equal the current
        // ones. A state saved under another permission version is rejected.
        require(
            state.tenantId == ctx.tenantId &&
                state.companyId == ctx.customerId &&
                state.userId == userId &&
                state.permissionVersion == PERMISSION_VERSION,
        ) { "Saved development intent does not match the current operator scope" }
        // Even a matching state goes through every query check again, including the dataset, sum
        // and view rules.
        return query(ctx, userId, publication, state.message, now)
    }

    /**
     * This is an exact string comparison on the context's environment, and any other value throws
     * IllegalArgumentException.
     */
    private fun requireDevelopment(ctx: TenantContext) {
        require(ctx.environment == "RUNTIME_PROOF") {
            "CALDER development rich output requires the synthetic runtime-proof environment"
        }
    }

    /** One exact Rich Data envelope produced from one current brief snapshot. */
    class Publication internal constructor(
        val brief: CalderDevelopmentBriefService.Brief,
        val message: RichDataMessageDto,
        val decisionWorkflow: CalderDevelopmentDecisionWorkflow.Report,
        internal val context: TenantContext,
        internal val userId: String,
        internal val evidenceIds: Set<String>,
        internal val rowIds: Set<String>,
        internal val projection: Projection? = null,
        internal val runwayOptions: ExecutiveFinancialRunwayOptionsDto? = null,
    )

    /** One published cash-flow projection with its message and the evidence and rows behind it. */
    class Projection internal constructor(
        val report: FinancialCashFlowProjection.Report,
        val message: RichDataMessageDto,
        val evidenceIds: Set<String>,
        val rowIds: Set<String>,
    )

    /** Current view plus a separate explicit state the browser may save. */
    @Serializable
    data class Response(
        val schemaVersion: String = "calder-development-rich-output-v1",
        val purpose: String = "SYNTHETIC_DEVELOPMENT_NOT_CERTIFIED",
        val message: RichDataMessageDto,
        val result: RichDataResultDto,
        val brief: CalderDevelopmentBriefService.Brief? = null,
        val savedState: RichDataSavedStateDto? = null,
    )

    /** An analysis response paired with its decision workflow. */
    data class AnalysisTurn(
        val response: Response,
        val decisionWorkflow: CalderDevelopmentDecisionWorkflow.Report,
    )

    /** One signed-in user's live source publication and its follow-up views. */
    class Conversation internal constructor(
        private val service: CalderDevelopmentRichOutputService,
        private val context: TenantContext,
        private val userId: String,
        private val conversationId: String,
    ) {
        // Starts as null. It is replaced only by a fully successful analyze and read only under
        // the same instance lock.
        private var publication: Publication? = null

        /** Replaces the current source atomically on every declared analysis submit. */
        @Synchronized
        fun analyze(request: CalderDevelopmentBriefService.Request): AnalysisTurn {
            // Uses the four-argument publish, so conversation analyses never include a projection,
            // runway options or decision check.
            val next = service.publish(context, userId, conversationId, request)
            // initial runs on the new publication before it is stored. If publish or initial
            // throws, the previous publication stays current.
            val response = service.initial(
                ctx = context,
                userId = userId,
                publication = next,
            )
            // The swap happens last, so callers see either the old publication or the fully
            // published new one.
            publication = next
            return AnalysisTurn(response, next.decisionWorkflow)
        }

        /** Queries only the latest publication and leaves analysis evidence untouched. */
        @Synchronized
        fun query(
            message: RichDataMessageDto,
            now: Instant? = null,
        ): Response = service.query(
            ctx = context,
            userId = userId,
            publication = current(),
            message = message,
            now = now ?: Clock.System.now(),
        )

        /** Explicitly re-validates and recomputes the latest published saved intent. */
        @Synchronized
        fun restore(
            state: RichDataSavedStateDto,
            now: Instant? = null,
        ): Response = service.restore(
            ctx = context,
            userId = userId,
            publication = current(),
            state = state,
            now = now ?: Clock.System.now(),
        )

        // Before the first successful analyze, query and restore throw IllegalArgumentException
        // with this message.
        private fun current(): Publication = requireNotNull(publication) {
            "Analyze before querying or restoring a development conversation"
        }
    }

    /**
     * Holds the fixed permission version and the statuses that count as displayable.
     */
    companion object {
        /**
         * Stamped on every snapshot, access context and saved state. restore rejects states
         * carrying any other value.
         */
        private const val PERMISSION_VERSION = "synthetic-development-v1"
        /**
         * Results with these three statuses keep the published text, may produce a saved state,
         * and get the brief in initial. Any other status gets blank text and no saved state.
         */
        private val DISPLAYABLE = setOf(
            RichDataResultStatus.AVAILABLE,
            RichDataResultStatus.PARTIAL,
            RichDataResultStatus.EMPTY,
        )
    }
}
