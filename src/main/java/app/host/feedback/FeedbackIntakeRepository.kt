/*
 * Stores per-tenant feedback intake settings and feedback submissions in SQLite, creating or
 * widening the schema when the repository is built. Each public method opens a connection through
 * `database` and runs one private `Connection` extension; writes go through
 * `database.transaction`, reads through `withConnection`. A submission copies the tenant's current
 * configuration into its own row when it is accepted. Later state changes and deliveries compare
 * that copy with the configuration in force at that moment. Every write that returns a submission
 * reads the row back with `lookup` inside the same transaction, so callers get the form that was
 * stored.
 */
package app.host.feedback

import app.host.persistence.Database
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.sql.Connection
import java.sql.ResultSet

class FeedbackIntakeRepository(private val database: Database) {
    /**
     * Used both to write a submission's optional context and to read it back; `ignoreUnknownKeys`
     * matters only on the read side.
     */
    private val json = Json { ignoreUnknownKeys = true }
    init {
        require(database.hostDialect.name == "SQLITE") { "Feedback intake foundation requires explicitly owned SQLite storage" }
        // Runs on every construction; the CREATE IF NOT EXISTS statements and the column checks
        // make repeated runs leave an existing schema as it is.
        database.withConnection { it.initializeSchema() }
    }
    /**
     * Upserts the tenant's row and returns the argument itself, not a re-read copy.
     */
    fun configure(tenantId: String, configuration: FeedbackApprovedConfiguration): FeedbackApprovedConfiguration =
        database.transaction { it.writeConfiguration(configuration, tenantId) }

    fun configuration(tenantId: String): FeedbackApprovedConfiguration? =
        database.withConnection { it.configuration(tenantId) }

    /**
     * Returns how many submission rows were deleted for this tenant.
     */
    fun expire(tenantId: String, now: Long): Int = database.transaction { it.expireSubmissions(tenantId, now) }

    private fun Connection.initializeSchema() {
        createStatement().use { statement ->
            statement.executeUpdate("""CREATE TABLE IF NOT EXISTS feedback_intake_configuration (
                    tenant_id TEXT PRIMARY KEY, route_id TEXT NOT NULL, receiver_ref TEXT NOT NULL,
                    retention_seconds INTEGER NOT NULL, configuration_version TEXT NOT NULL)""")
            // Each submission keeps its own copy of route, receiver, retention and version. SQLite
            // lets any number of NULLs share a UNIQUE column, so rows that have no receipt yet
            // never clash on `(tenant_id, receipt_id)`.
            statement.executeUpdate("""CREATE TABLE IF NOT EXISTS feedback_intake_submission (
                    tenant_id TEXT NOT NULL, submission_id TEXT NOT NULL, idempotency_key TEXT NOT NULL,
                    product TEXT NOT NULL, product_version TEXT NOT NULL, issue TEXT NOT NULL,
                    payload_digest TEXT NOT NULL, route_id TEXT NOT NULL, receiver_ref TEXT NOT NULL,
                    retention_seconds INTEGER NOT NULL, configuration_version TEXT NOT NULL,
                    submitted_at INTEGER NOT NULL, state TEXT NOT NULL, failure_code TEXT,
                    receipt_id TEXT, delivered_at INTEGER,
                    submitted_by_user_id TEXT NOT NULL DEFAULT '',
                    category TEXT NOT NULL DEFAULT 'GENERAL',
                    optional_context_json TEXT NOT NULL DEFAULT '{}',
                    trace_id TEXT NOT NULL DEFAULT '',
                    PRIMARY KEY (tenant_id, submission_id), UNIQUE (tenant_id, idempotency_key),
                    UNIQUE (tenant_id, receipt_id))""")
            // Older tables may lack later columns; add whichever are missing.
            val columns = buildSet {
                // `table_info` yields one row per column, and its `name` field is gathered into
                // `columns`.
                statement.executeQuery("PRAGMA table_info(feedback_intake_submission)").use { rows ->
                    while (rows.next()) add(rows.getString("name"))
                }
            }
            if ("receipt_id" !in columns)
                statement.executeUpdate("ALTER TABLE feedback_intake_submission ADD COLUMN receipt_id TEXT")
            if ("delivered_at" !in columns)
                statement.executeUpdate("ALTER TABLE feedback_intake_submission ADD COLUMN delivered_at INTEGER")
            if ("submitted_by_user_id" !in columns)
                // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given,
                // so old rows receive '' here.
                statement.executeUpdate("ALTER TABLE feedback_intake_submission ADD COLUMN submitted_by_user_id TEXT NOT NULL DEFAULT ''")
            if ("category" !in columns)
                statement.executeUpdate("ALTER TABLE feedback_intake_submission ADD COLUMN category TEXT NOT NULL DEFAULT 'GENERAL'")
            if ("optional_context_json" !in columns)
                statement.executeUpdate("ALTER TABLE feedback_intake_submission ADD COLUMN optional_context_json TEXT NOT NULL DEFAULT '{}'")
            if ("trace_id" !in columns)
                statement.executeUpdate("ALTER TABLE feedback_intake_submission ADD COLUMN trace_id TEXT NOT NULL DEFAULT ''")
            // A table that was widened by ALTER does not get the table-level UNIQUE from the
            // CREATE statement, so this index enforces one receipt per tenant there too.
            statement.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS idx_feedback_intake_submission_receipt ON feedback_intake_submission(tenant_id, receipt_id)")
        }
    }

    private fun Connection.writeConfiguration(configuration: FeedbackApprovedConfiguration, tenantId: String): FeedbackApprovedConfiguration {
        prepareStatement("""INSERT INTO feedback_intake_configuration
            (tenant_id, route_id, receiver_ref, retention_seconds, configuration_version) VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(tenant_id) DO UPDATE SET route_id=excluded.route_id, receiver_ref=excluded.receiver_ref,
            retention_seconds=excluded.retention_seconds, configuration_version=excluded.configuration_version""").use { statement ->
            statement.setString(1, tenantId); statement.setString(2, configuration.routeId)
            statement.setString(3, configuration.receiverRef); statement.setLong(4, configuration.retentionSeconds)
            statement.setString(5, configuration.configurationVersion)
            // An upsert reports one changed row whether it inserted or updated, so any other count
            // throws IllegalStateException and rolls back the transaction.
            check(statement.executeUpdate() == 1) { "Feedback configuration was not durably written" }
        }
        return configuration
    }

    fun submit(
        tenantId: String,
        key: String,
        input: FeedbackInput,
        digest: String,
        now: Long,
        submittedByUserId: String,
        traceId: String,
    ): FeedbackSubmission = database.transaction { it.submitSubmission(tenantId, key, input, digest, now, submittedByUserId, traceId) }

    /**
     * Throws FeedbackIntakeFailure(NOT_FOUND) instead of returning null.
     */
    fun get(tenantId: String, id: String): FeedbackSubmission =
        database.withConnection { it.getSubmission(tenantId, id) }

    fun listForTenant(tenantId: String, limit: Int): List<FeedbackSubmission> =
        database.withConnection { it.listSubmissions(tenantId, limit) }

    /**
     * If `failure` is left out, `failure_code` is set to NULL, which clears any earlier failure.
     */
    fun transition(tenantId: String, id: String, target: FeedbackIntakeState, failure: FeedbackFailureCode? = null): FeedbackSubmission =
        database.transaction { it.transitionSubmission(tenantId, id, target, failure) }

    fun deliver(tenantId: String, id: String, receipt: FeedbackVerifiedReceipt): FeedbackSubmission =
        database.transaction { it.deliverSubmission(tenantId, id, receipt) }
    /**
     * Returns null when the tenant has no row. `submitSubmission` and `deliverSubmission` treat
     * that null as CONFIGURATION_DISABLED.
     */
    private fun Connection.configuration(tenantId: String): FeedbackApprovedConfiguration? = prepareStatement("SELECT * FROM feedback_intake_configuration WHERE tenant_id=?").use { statement ->
        statement.setString(1, tenantId); statement.executeQuery().use { row ->
            if (!row.next()) null else FeedbackApprovedConfiguration(row.getString("route_id"), row.getString("receiver_ref"), row.getLong("retention_seconds"), row.getString("configuration_version"))
        }
    }
    private fun Connection.lookup(tenantId: String, column: String, value: String): FeedbackSubmission? {
        // The column name is spliced into the SQL, so only these two are accepted.
        check(column == "submission_id" || column == "idempotency_key")
        return prepareStatement("SELECT * FROM feedback_intake_submission WHERE tenant_id=? AND $column=?").use { statement -> statement.setString(1, tenantId); statement.setString(2, value); statement.executeQuery().use { row -> if (row.next()) row.submission() else null } }
    }
    /**
     * Fills in defaults for columns that were added later: a blank category becomes "GENERAL", a
     * null user or trace becomes "". A null `failure_code` stays null, and any other value must
     * match a FeedbackFailureCode name.
     */
    private fun ResultSet.submission() = FeedbackSubmission(
        getString("tenant_id"), getString("submission_id"), getString("idempotency_key"),
        FeedbackInput(
            product = getString("product"),
            version = getString("product_version"),
            issue = getString("issue"),
            category = getString("category")?.takeIf { it.isNotBlank() } ?: "GENERAL",
            optionalContext = getString("optional_context_json")?.takeIf { it.isNotBlank() }?.let {
                // Stored context that does not parse as a string map is read as an empty map
                // instead of failing the whole read.
                runCatching { json.decodeFromString<Map<String, String>>(it) }.getOrElse { emptyMap() }
            }.orEmpty(),
        ),
        getString("payload_digest"),
        FeedbackApprovedConfiguration(getString("route_id"), getString("receiver_ref"), getLong("retention_seconds"), getString("configuration_version")),
        getLong("submitted_at"), FeedbackIntakeState.valueOf(getString("state")),
        getString("failure_code")?.let(FeedbackFailureCode::valueOf),
        submittedByUserId = getString("submitted_by_user_id") ?: "",
        traceId = getString("trace_id") ?: "",
    )
    /**
     * Treats `now` and `submitted_at` as milliseconds and uses the retention stored in each row.
     * For example, with a submission at 1_000_000 and retention 60, `now` 1_060_000 gives 60_000 ≥
     * 60_000 and the row is deleted, while 1_059_999 keeps it. Rows dated after `now` are never
     * deleted.
     */
    private fun Connection.expireSubmissions(tenantId: String, now: Long): Int =
        prepareStatement(
            """DELETE FROM feedback_intake_submission
            WHERE tenant_id=? AND submitted_at<=? AND (? - submitted_at)>=retention_seconds*1000"""
        ).use { statement ->
            statement.setString(1, tenantId); statement.setLong(2, now); statement.setLong(3, now)
            statement.executeUpdate()
        }
    private fun Connection.submitSubmission(
        tenantId: String,
        key: String,
        input: FeedbackInput,
        digest: String,
        now: Long,
        submittedByUserId: String,
        traceId: String,
    ): FeedbackSubmission {
        // Replaying a key with the same digest returns the stored row in whatever state it is in.
        // A different digest raises IDEMPOTENCY_CONFLICT. This check comes before the
        // configuration check, so replays still succeed after the configuration is removed.
        lookup(tenantId, "idempotency_key", key)?.let { existing -> feedbackRequire(existing.payloadDigest == digest, FeedbackFailureCode.IDEMPOTENCY_CONFLICT); return existing }
        val configuration = configuration(tenantId) ?: throw FeedbackIntakeFailure(FeedbackFailureCode.CONFIGURATION_DISABLED)
        // The id is computed from tenant and key rather than generated at random.
        val id = feedbackDigest(tenantId, key)
        // A blank trace id is replaced by "fb-trace-" followed by the first 24 characters of the
        // submission id.
        val resolvedTraceId = traceId.takeIf { it.isNotBlank() } ?: "fb-trace-" + id.take(24)
        // Sorting the keys makes the stored JSON the same no matter what order the caller's map
        // iterates in.
        val contextJson = json.encodeToString(
            input.optionalContext.toSortedMap().toMap(),
        )
        prepareStatement(
            """INSERT INTO feedback_intake_submission
                (tenant_id, submission_id, idempotency_key, product, product_version, issue, payload_digest,
                route_id, receiver_ref, retention_seconds, configuration_version, submitted_at, state, failure_code,
                submitted_by_user_id, category, optional_context_json, trace_id)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, ?, ?, ?, ?)"""
        ).use { statement ->
            listOf(tenantId, id, key, input.product, input.version, input.issue, digest)
                .forEachIndexed { index, value -> statement.setString(index + 1, value) }
            // Parameters 8–11 hold the snapshot of the tenant configuration that was read above.
            statement.setString(8, configuration.routeId); statement.setString(9, configuration.receiverRef)
            statement.setLong(10, configuration.retentionSeconds); statement.setString(11, configuration.configurationVersion)
            // New rows always start as PENDING; `failure_code` is written as a literal NULL in the
            // SQL.
            statement.setLong(12, now); statement.setString(13, "PENDING")
            statement.setString(14, submittedByUserId); statement.setString(15, input.category)
            statement.setString(16, contextJson); statement.setString(17, resolvedTraceId)
            check(statement.executeUpdate() == 1) { "Feedback submission was not durably written" }
        }
        // The `!!` depends on the insert above having succeeded in this same transaction.
        return lookup(tenantId, "submission_id", id)!!
    }
    private fun Connection.getSubmission(tenantId: String, id: String): FeedbackSubmission =
        lookup(tenantId, "submission_id", id) ?: throw FeedbackIntakeFailure(FeedbackFailureCode.NOT_FOUND)
    private fun Connection.listSubmissions(tenantId: String, limit: Int): List<FeedbackSubmission> =
        prepareStatement("SELECT * FROM feedback_intake_submission WHERE tenant_id=? ORDER BY submitted_at DESC, submission_id ASC LIMIT ?").use { statement ->
            statement.setString(1, tenantId)
            // Clamps the limit to the range 1 to 200: 0 becomes 1 and 500 becomes 200.
            statement.setInt(2, limit.coerceIn(1, 200))
            // Rows come newest first, and rows with the same time are ordered by submission id.
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(rows.submission()) } }
        }
    private fun Connection.transitionSubmission(tenantId: String, id: String, target: FeedbackIntakeState, failure: FeedbackFailureCode?): FeedbackSubmission {
        val current = lookup(tenantId, "submission_id", id) ?: throw FeedbackIntakeFailure(FeedbackFailureCode.NOT_FOUND)
        // A request that changes nothing returns the current row without writing, and this holds
        // even for DELIVERED rows.
        if (current.state == target && current.failureCode == failure) return current
        // Once a row is DELIVERED, this method cannot move it anywhere else.
        feedbackRequire(current.state != FeedbackIntakeState.DELIVERED, FeedbackFailureCode.INVALID_TRANSITION)
        if (target == FeedbackIntakeState.PENDING)
            // Returning to PENDING needs the current configuration version to equal the stored
            // copy. If the configuration is missing, the comparison is against null and fails as
            // CONFIGURATION_CHANGED.
            feedbackRequire(configuration(tenantId)?.configurationVersion == current.configuration.configurationVersion, FeedbackFailureCode.CONFIGURATION_CHANGED)
        prepareStatement("""UPDATE feedback_intake_submission SET state=?, failure_code=?
            WHERE tenant_id=? AND submission_id=?""").use { statement ->
            statement.setString(1, target.name); statement.setString(2, failure?.name); statement.setString(3, tenantId); statement.setString(4, id)
            check(statement.executeUpdate() == 1) { "Feedback transition was not durably written" }
        }
        return lookup(tenantId, "submission_id", id)!!
    }
    private fun Connection.deliverSubmission(tenantId: String, id: String, receipt: FeedbackVerifiedReceipt): FeedbackSubmission {
        val current = lookup(tenantId, "submission_id", id) ?: throw FeedbackIntakeFailure(FeedbackFailureCode.NOT_FOUND)
        // A repeat delivery returns the stored row; the receipt passed in is not compared with the
        // stored one.
        if (current.state == FeedbackIntakeState.DELIVERED) return current
        // Only PENDING rows can be delivered; FAILED or other states raise INVALID_TRANSITION.
        feedbackRequire(current.state == FeedbackIntakeState.PENDING, FeedbackFailureCode.INVALID_TRANSITION)
        val active = configuration(tenantId) ?: throw FeedbackIntakeFailure(FeedbackFailureCode.CONFIGURATION_DISABLED)
        // All four configuration fields must match the copy, which is stricter than the
        // version-only check in `transitionSubmission`.
        feedbackRequire(active.configurationVersion == current.configuration.configurationVersion &&
            active.routeId == current.configuration.routeId &&
            active.receiverRef == current.configuration.receiverRef &&
            active.retentionSeconds == current.configuration.retentionSeconds, FeedbackFailureCode.CONFIGURATION_CHANGED)
        // If another submission of this tenant already holds this receipt id, the call fails with
        // RECEIPT_REJECTED. No match, or a match on this same submission, passes.
        prepareStatement("SELECT submission_id FROM feedback_intake_submission WHERE tenant_id=? AND receipt_id=?").use { statement ->
            statement.setString(1, tenantId); statement.setString(2, receipt.receiptId)
            statement.executeQuery().use { rows -> feedbackRequire(!rows.next() || rows.getString("submission_id") == id, FeedbackFailureCode.RECEIPT_REJECTED) }
        }
        prepareStatement("""UPDATE feedback_intake_submission
                SET state=?, failure_code=NULL, receipt_id=?, delivered_at=?
                WHERE tenant_id=? AND submission_id=?""").use { statement ->
            statement.setString(1, FeedbackIntakeState.DELIVERED.name); statement.setString(2, receipt.receiptId)
            // `delivered_at` comes from the receipt, not from the current time.
            statement.setLong(3, receipt.deliveredAtMillis); statement.setString(4, tenantId); statement.setString(5, id)
            check(statement.executeUpdate() == 1) { "Feedback delivery receipt was not durably written" }
        }
        // The re-read returns the row with the receipt and the cleared failure code applied.
        return lookup(tenantId, "submission_id", id)!!
    }
}
