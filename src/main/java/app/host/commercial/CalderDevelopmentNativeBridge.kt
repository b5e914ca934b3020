/*
 * Restricts a conversation's synthetic financial analysis track to a CALDER executive admission.
 * On request it seeds a marked customer and tenant and imports a packaged CSV dataset, then hands
 * each analysis call to a conversation service. Every public call first resolves the
 * conversation's admission join. status, prepare and scope then do their store checks under
 * contextLock, so setup, import and readiness checks don't interleave. Every call except status
 * needs a successful prepare first, because scope rejects a tenant whose stored imports don't
 * match the packaged dataset.
 */
package app.host.commercial

import app.host.conversation.ExecutiveChatAuthorityDeniedException
import app.host.conversation.ExecutiveChatService
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.Dialect
import app.host.persistence.ExecutiveChatJoinRepository
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.ExecutiveDevelopmentConversationResponseDto
import app.shared.contracts.http.ExecutiveDevelopmentOutcomeRecordDto
import app.shared.contracts.http.ExecutiveDevelopmentOutcomeRequestDto
import app.shared.contracts.http.ExecutiveDevelopmentOutcomeResponseDto
import app.shared.contracts.http.ExecutiveFinancialAssumptionChangeDto
import app.shared.contracts.http.ExecutiveFinancialDecisionRequestDto
import app.shared.contracts.http.ExecutiveFinancialQuestionRequestDto
import app.shared.contracts.http.ExecutiveFinancialQuestionResponseDto
import app.shared.contracts.http.FinancialDevelopmentContextPreparationRequest
import app.shared.contracts.http.FinancialDevelopmentContextStatus
import app.shared.contracts.http.FinancialDevelopmentQueryResponse
import app.shared.contracts.http.RichDataMessageDto
import app.shared.domain.CustomerStatus
import app.shared.domain.Tenant
import app.shared.domain.TenantContext
import app.shared.domain.TenantStatus
import kotlinx.datetime.Clock
import java.nio.file.Files
import java.security.MessageDigest

/** Local store and analysis services for CALDER's synthetic financial development track. */
class CalderDevelopmentNativeBridge(
    private val database: Database,
    private val conversations: ConversationRepository,
    private val joins: ExecutiveChatJoinRepository,
    private val executives: ExecutiveChatService,
    broadcaster: RealtimeBroadcaster,
    private val userId: () -> String,
    private val activeResponse: (String) -> Boolean,
) {
    /**
     * Monitor shared by status, prepare and scope, so a readiness check never sees another call's
     * tenant setup or import half done.
     */
    private val contextLock = Any()
    private val commercial = CommercialRepository(database)
    private val customers = CommercialCustomerService(commercial)
    private val facts = CompanyRealityFinanceService(CompanyFactRepository(database), commercial)
    private val imports = FinanceImportService(database, commercial, facts)
    private val authority = CustomerExecutiveFinancialAuthority(executives)
    /**
     * The guard lambda runs financial authorisation for the scope and join. It then throws
     * IllegalStateException while activeResponse reports a reply still running for that
     * conversation.
     */
    private val financial = CalderDevelopmentConversationService(
        conversations,
        joins,
        customers,
        CalderDevelopmentRichOutputService(
            CalderDevelopmentBriefService(imports, CalderBaselineAnalysisService(imports, facts)),
        ),
        broadcaster,
    ) { scope, join ->
        authority.authorise(scope, join)
        check(!activeResponse(join.conversationId)) { "FINANCIAL_ACTIVE_RESPONSE_CONFLICT" }
    }

    /**
     * The packaged CSV bytes are read once, on first use. A missing resource fails at that point,
     * not at construction.
     */
    private val fixture by lazy {
        javaClass
            .getResourceAsStream("/executive-development/calder-finance-demo-v1.csv")
            ?.use { it.readBytes() }
            ?: error("PACKAGED_SYNTHETIC_FINANCE_DATASET_MISSING")
    }
    /**
     * Lowercase hex SHA-256 of the fixture. Both the importer's reported file hash and the stored
     * finance_import hashes must equal it, so a changed packaged file makes existing tenants read
     * as unprepared.
     */
    private val fixtureHash by lazy { sha256(fixture) }

    /**
     * Construction fails with IllegalArgumentException unless the host dialect is SQLite.
     */
    init {
        require(database.hostDialect == Dialect.SQLITE) { "SYNTHETIC_FINANCIAL_DEVELOPMENT_REQUIRES_LOCAL_STORE" }
    }

    /**
     * Admission suspends, so it runs outside the lock; only the blocking status read is held under
     * contextLock.
     */
    suspend fun status(conversationId: String): FinancialDevelopmentContextStatus {
        val join = admission(conversationId)
        return synchronized(contextLock) { status(join) }
    }

    suspend fun prepare(
        conversationId: String,
        request: FinancialDevelopmentContextPreparationRequest,
    ): FinancialDevelopmentContextStatus {
        // Consent is checked before any admission or store access. It needs schema version 1, a
        // dataset id equal to DATASET_ID and the synthetic flag set.
        require(
            request.schemaVersion == 1 &&
                request.datasetId == DATASET_ID &&
                request.confirmedSyntheticData,
        ) { "EXPLICIT_SYNTHETIC_DATASET_CONSENT_REQUIRED" }
        val join = admission(conversationId)
        return synchronized(contextLock) {
            // Rereads the join under the lock and requires it to equal the admitted one, so a join
            // replaced between admission and locking aborts preparation.
            require(joins.get(conversationId) == join) { "EXECUTIVE_ADMISSION_CHANGED" }
            check(!activeResponse(conversationId)) { "FINANCIAL_ACTIVE_RESPONSE_CONFLICT" }
            val marker = marker(join.businessTenantId)
            database.transaction {
                // Customer and tenant are created only when no tenant exists for the business
                // tenant id. Both get the same marker as trace id, which context later requires.
                if (commercial.loadTenant(join.businessTenantId) == null) {
                    val customer = customers.createCustomer(
                        "Synthetic CALDER financial development",
                        traceId = marker,
                    )
                    commercial.insertTenant(
                        Tenant(
                            join.businessTenantId,
                            customer.customerId,
                            "RUNTIME_PROOF",
                            TenantStatus.ACTIVE,
                            Clock.System.now(),
                            marker,
                        ),
                    )
                }
                // Running context's checks inside the transaction block means a pre-existing
                // tenant that fails them throws there, before any import starts.
                context(join)
            }
            val context = context(join)
            // An already prepared dataset skips the import, so repeated prepare calls return
            // status without importing again.
            if (!datasetPrepared(context)) {
                // Refuses to import when finance rows already exist but don't form the expected
                // single import, for example after a different file was imported.
                require(imports.rows(context).isEmpty()) { "EXISTING_FINANCIAL_DATASET_CONFLICT" }
                // importCsv takes a File, so the fixture bytes go to a temp file. The finally
                // block deletes it whether the import succeeds or throws.
                val temporary = Files.createTempFile("calder-finance-demo-", ".csv")
                try {
                    Files.write(temporary, fixture)
                    val outcome = imports.importCsv(context, temporary.toFile())
                    // The import must report exactly 8 imported rows, no rejected, duplicate or
                    // threat rows, and the fixture's hash; anything else throws
                    // IllegalStateException.
                    check(
                        outcome.imported == 8 &&
                            outcome.rejected == 0 &&
                            outcome.duplicates == 0 &&
                            outcome.threatRows == 0 &&
                            outcome.fileHash == fixtureHash,
                    ) { "PACKAGED_SYNTHETIC_DATASET_IMPORT_FAILED" }
                } finally {
                    Files.deleteIfExists(temporary)
                }
            }
            // The returned status must itself report prepared, so datasetPrepared is confirmed
            // against the import just made.
            status(join).also { check(it.prepared) { "SYNTHETIC_CONTEXT_NOT_PREPARED" } }
        }
    }

    /**
     * Each delegating call builds a fresh scope, which repeats admission and the readiness check,
     * then passes scope, conversation id and revision to the conversation service.
     */
    suspend fun analyze(
        conversationId: String,
        revision: Long,
        request: CalderDevelopmentBriefService.Request,
    ): ExecutiveDevelopmentConversationResponseDto =
        financial.analyze(scope(conversationId), conversationId, revision, request).clientResponse()

    suspend fun decision(
        conversationId: String,
        revision: Long,
        request: ExecutiveFinancialDecisionRequestDto,
    ): ExecutiveDevelopmentConversationResponseDto =
        financial.analyzeDecision(scope(conversationId), conversationId, revision, request).clientResponse()

    /**
     * Unlike analyze, decision, recalculate and resume, the service result is returned without
     * clientResponse.
     */
    suspend fun question(
        conversationId: String,
        revision: Long,
        request: ExecutiveFinancialQuestionRequestDto,
    ): ExecutiveFinancialQuestionResponseDto =
        financial.analyzeQuestion(scope(conversationId), conversationId, revision, request)

    suspend fun recalculate(
        conversationId: String,
        revision: Long,
        change: ExecutiveFinancialAssumptionChangeDto,
    ): ExecutiveDevelopmentConversationResponseDto =
        financial.recalculate(scope(conversationId), conversationId, revision, change).clientResponse()

    suspend fun resume(conversationId: String, revision: Long): ExecutiveDevelopmentConversationResponseDto =
        financial.resume(scope(conversationId), conversationId, revision).clientResponse()

    suspend fun query(
        conversationId: String,
        message: RichDataMessageDto,
    ): FinancialDevelopmentQueryResponse<CalderDevelopmentBriefService.Brief> {
        val response = financial.query(scope(conversationId), conversationId, message)
        // Copies the service response field by field into the public response type parameterised
        // by Brief.
        return FinancialDevelopmentQueryResponse(
            schemaVersion = response.schemaVersion,
            purpose = response.purpose,
            message = response.message,
            result = response.result,
            brief = response.brief,
            savedState = response.savedState,
        )
    }

    suspend fun recordOutcome(
        conversationId: String,
        revision: Long,
        request: ExecutiveDevelopmentOutcomeRequestDto,
    ): ExecutiveDevelopmentOutcomeResponseDto =
        financial.recordOutcome(scope(conversationId), conversationId, revision, request)

    suspend fun getOutcome(conversationId: String, messageId: String): ExecutiveDevelopmentOutcomeRecordDto =
        financial.getOutcome(scope(conversationId), conversationId, messageId)

    /**
     * Needs a stored join whose executiveId is exactly "calder"; otherwise
     * ExecutiveChatAuthorityDeniedException. The returned join is the one
     * authoriseCurrentConversation gives for the current userId and the join's account and tenant.
     */
    private suspend fun admission(conversationId: String): ExecutiveChatJoinDto {
        val dto = joins.get(conversationId)
            ?: throw ExecutiveChatAuthorityDeniedException("EXPLICIT_EXECUTIVE_ADMISSION_REQUIRED")
        if (dto.executiveId != "calder") {
            throw ExecutiveChatAuthorityDeniedException("CALDER_ADMISSION_REQUIRED")
        }
        return executives.authoriseCurrentConversation(
            conversationId = conversationId,
            ownerUserId = userId(),
            accountId = dto.accountId,
            tenantId = dto.businessTenantId,
        )
    }

    /**
     * Context resolution and the readiness check run under the lock. An unprepared tenant fails
     * with the same message as a missing one, pointing the caller at prepare.
     */
    private suspend fun scope(conversationId: String): CalderDevelopmentConversationService.Scope {
        val join = admission(conversationId)
        return synchronized(contextLock) {
            val context = context(join)
            require(datasetPrepared(context)) { "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" }
            CalderDevelopmentConversationService.Scope(context, userId(), join.accountId)
        }
    }

    /**
     * Accepts only a tenant and customer both carrying this bridge's marker for this tenant id.
     * The tenant must also be RUNTIME_PROOF and ACTIVE, and the customer not SUSPENDED or CHURNED.
     * Anything else throws IllegalArgumentException, so records with the same tenant id but no
     * matching marker are never used.
     */
    private fun context(join: ExecutiveChatJoinDto): TenantContext {
        val tenant = commercial.loadTenant(join.businessTenantId)
            ?: throw IllegalArgumentException("PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST")
        val customer = commercial.loadCustomer(tenant.customerId)
            ?: throw IllegalArgumentException("SYNTHETIC_CUSTOMER_CONTEXT_MISSING")
        require(
            tenant.environment == "RUNTIME_PROOF" &&
                tenant.status == TenantStatus.ACTIVE &&
                tenant.traceId == marker(join.businessTenantId) &&
                customer.traceId == tenant.traceId &&
                customer.status !in setOf(CustomerStatus.SUSPENDED, CustomerStatus.CHURNED),
        ) { "EXISTING_CUSTOMER_CONTEXT_CONFLICT" }
        return customers.tenantContext(tenant.tenantId)
    }

    /**
     * A missing tenant reports prepared false with only tenant id and last message seq. An
     * existing one goes through context and can throw on conflicting records. The dataset hash is
     * filled only when prepared.
     */
    private fun status(join: ExecutiveChatJoinDto): FinancialDevelopmentContextStatus {
        if (commercial.loadTenant(join.businessTenantId) == null) {
            return FinancialDevelopmentContextStatus(
                tenantId = join.businessTenantId,
                prepared = false,
                lastMessageSeq = conversations.lastMessageSeq(join.conversationId),
            )
        }
        val context = context(join)
        val prepared = datasetPrepared(context)
        return FinancialDevelopmentContextStatus(
            prepared = prepared,
            lastMessageSeq = conversations.lastMessageSeq(join.conversationId),
            tenantId = context.tenantId,
            customerId = context.customerId,
            datasetHash = fixtureHash.takeIf { prepared },
        )
    }

    /**
     * One aggregate over the tenant's finance_import rows. Prepared means exactly one import
     * record, MIN and MAX file_hash both equal to fixtureHash, 8 imported, 0 rejected and 0 threat
     * rows, and imports.rows returning 8 rows. For example, importing the same file twice gives
     * COUNT 2 and reads as unprepared. With no rows, COUNT is 0, so the result is false.
     */
    private fun datasetPrepared(context: TenantContext): Boolean = database.withConnection { connection ->
        connection.prepareStatement(
            """
            SELECT COUNT(*), MIN(file_hash), MAX(file_hash), SUM(imported_rows), SUM(rejected_rows), SUM(threat_rows)
            FROM finance_import WHERE tenant_id = ?
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, context.tenantId)
            statement.executeQuery().use { rows ->
                rows.next() &&
                    rows.getInt(1) == 1 &&
                    rows.getString(2) == fixtureHash &&
                    rows.getString(3) == fixtureHash &&
                    rows.getInt(4) == 8 &&
                    rows.getInt(5) == 0 &&
                    rows.getInt(6) == 0 &&
                    imports.rows(context).size == 8
            }
        }
    }

    companion object {
        /**
         * Must match request.datasetId for prepare to proceed.
         */
        const val DATASET_ID = "calder-finance-demo-v1"

        // Trace marker tying the synthetic customer and tenant records to this tenant id.
        private fun marker(tenantId: String): String =
            "calder-native-financial-dev-v1:" + sha256(tenantId.toByteArray(Charsets.UTF_8))

        /**
         * Formats each digest byte as two lowercase hex digits, so the 32-byte SHA-256 digest
         * becomes a 64-character string.
         */
        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
