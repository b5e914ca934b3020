/*
 * Holds one list of table definitions written as SQLite column lists and turns it into schema on
 * either dialect. migrate walks the list. On SQLite it creates each missing table, compares the
 * live columns with the definition and appends any absent ones, and then adds the full-text
 * tables. On the hosted dialect it translates each definition into guarded T-SQL and builds unique
 * indexes as separate statements. Both paths then pass the same statement to Soren's and Axiom's
 * schema steps. Column lists are split and parsed by plain text rules, so the way each definition
 * is written decides the SQL that comes out.
 */
package app.host.persistence

import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.security.SorenSecurityExecutiveService
import java.sql.Connection
import java.sql.Statement

/**
 * The host schema: every table the repositories and services read and write, with the columns
 * their SQL uses, in plain SQLite form. Opening a database creates missing tables and adds
 * missing columns, so a file from an older build is brought forward. On the hosted dialect the
 * same definitions are rendered as T-SQL. Tables a service creates itself (conductor, feedback
 * intake) stay with that service; Soren's and Axiom's stores keep their own definitions and are
 * created here with the rest.
 */
object SchemaMigrations {

    /**
     * Brings one connection's schema up to the definitions below. On SQLite each table step is
     * guarded by CREATE TABLE IF NOT EXISTS and by comparing live columns. On the hosted dialect,
     * existence checks in the generated T-SQL do the same job. Calling this on every open of an
     * up-to-date database therefore leaves those tables unchanged. The method neither commits nor
     * rolls back, so the statements run under whatever commit mode the connection already has. A
     * statement that throws ends the method, and the steps after it are not run.
     */
    fun migrate(c: Connection, dialect: Dialect) {
        // A plain Statement is used because table names and column lists are spliced into DDL
        // text, and placeholders can't stand for identifiers. The names come only from the
        // constant lists in this object. One statement serves every step, including the two
        // executive schemas, and use closes it when the block ends or throws.
        c.createStatement().use { st ->
            when (dialect) {
                // Each table is created and then checked for missing columns before the next table
                // is touched. Example: a file whose provider_config lacks deployment_name skips
                // the create, because the table exists. addMissingColumns then issues ALTER TABLE
                // provider_config ADD COLUMN deployment_name TEXT.
                Dialect.SQLITE -> {
                    // Each pair splits into the table name and its SQLite column list. The list
                    // goes to CREATE TABLE unchanged, so SQLite alone judges it for a fresh table,
                    // while addMissingColumns and createTsql parse the same text by their own
                    // rules.
                    TABLES.forEach { (table, columns) ->
                        st.execute("CREATE TABLE IF NOT EXISTS $table ($columns)")
                        addMissingColumns(c, st, table, columns)
                    }
                    // The full-text tables are created after all plain tables and exist only on
                    // SQLite; the hosted branch never issues them.
                    FULL_TEXT.forEach { st.execute(it) }
                }
                // The hosted branch has no column comparison. A table that already exists keeps
                // the columns it was created with, and only missing tables and missing unique
                // indexes are created. Example: workspace renders as IF OBJECT_ID('dbo.workspace',
                // 'U') IS NULL CREATE TABLE dbo.workspace ([id] NVARCHAR(200) NOT NULL PRIMARY
                // KEY, [name] NVARCHAR(MAX), [root_path] NVARCHAR(MAX), [created_at]
                // NVARCHAR(MAX)).
                Dialect.HOSTED_TSQL -> TABLES.forEach { (table, columns) -> createTsql(st, table, columns) }
            }
            // Both executive schemas run after the shared tables in either dialect, and the flag
            // is true only for HOSTED_TSQL. Because temporary_restriction is in TABLES, that table
            // already exists with the columns listed there when this step runs.
            SorenSecurityExecutiveService.applySchema(st, dialect == Dialect.HOSTED_TSQL)
            // Runs last, on the same statement, after the Soren step. If the Soren step throws,
            // this step does not run.
            AxiomTechnologyExecutiveService.applySchema(st, dialect == Dialect.HOSTED_TSQL)
        }
    }

    /** Idempotent T-SQL for one table: created only when dbo.[table] does not exist yet. */
    fun tsqlTableSql(table: String, columns: String): String =
        "IF OBJECT_ID('dbo.$table', 'U') IS NULL CREATE TABLE dbo.$table ($columns)"

    /** Idempotent T-SQL for one index; [where] makes it a filtered index. */
    fun tsqlIndexSql(name: String, table: String, columns: String, unique: Boolean, where: String? = null): String =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name = '$name' AND object_id = OBJECT_ID('dbo.$table')) " +
            "CREATE ${if (unique) "UNIQUE " else ""}INDEX $name ON dbo.$table ($columns)" + (where?.let { " WHERE $it" } ?: "")

    // Columns added after a table was first created; SQLite cannot add a key or a NOT NULL column without a default.
    private fun addMissingColumns(c: Connection, st: Statement, table: String, columns: String) {
        val present = c.prepareStatement("SELECT name FROM pragma_table_info(?)").use { ps ->
            ps.setString(1, table)
            // The set holds names only, so the test below looks at the name alone. The declared
            // type, nullability and default of a column that is already present are never compared
            // or changed.
            ps.executeQuery().use { rs -> buildSet { while (rs.next()) add(rs.getString(1).lowercase()) } }
        }
        // Table constraints are skipped because ALTER TABLE ADD COLUMN can't add a PRIMARY KEY or
        // UNIQUE constraint. A constraint added to a definition therefore takes effect only in
        // files created afresh. Example: for a TEXT, b TEXT, PRIMARY KEY (a, b), only the two
        // column definitions are checked.
        parts(columns).filterNot(::isTableConstraint).forEach { def ->
            val name = def.substringBefore(' ').trim('"')
            // The name is compared without its double quotes, so the quoted key column is looked
            // up as key. A missing column-level primary key is never added, so such a table keeps
            // the key it was first created with.
            if (name.lowercase() !in present && "PRIMARY KEY" !in def) {
                // Every " NOT NULL" is removed while the DEFAULT stays, so the added column
                // accepts NULL in an upgraded file even where fresh files declare it NOT NULL.
                // Example: revision INTEGER NOT NULL DEFAULT 1 is added as revision INTEGER
                // DEFAULT 1, and existing rows read 1. created_at TEXT NOT NULL is added as
                // created_at TEXT, and existing rows read NULL. The definition keeps its quotes,
                // so a reserved name stays quoted in the ALTER.
                st.execute("ALTER TABLE $table ADD COLUMN ${def.replace(" NOT NULL", "")}")
            }
        }
    }

    /**
     * Translates one SQLite column list into a guarded CREATE TABLE plus one unique index per
     * UNIQUE entry. Key columns are found first, because they decide the width and nullability of
     * text columns. Each definition is rendered next, then the table is created. The indexes come
     * last, since they need the table to exist and need the nullable set that rendering fills.
     */
    private fun createTsql(st: Statement, table: String, columns: String) {
        // The column list split at top-level commas, in declared order. Columns, PRIMARY KEY
        // entries and UNIQUE entries are told apart only by their leading words.
        val defs = parts(columns)
        // Gathers every column that belongs to a key or a unique index: the names inside PRIMARY
        // KEY (...) and UNIQUE (...) entries with quotes stripped, plus columns declared PRIMARY
        // KEY themselves. Text columns among them get NVARCHAR(200) instead of NVARCHAR(MAX),
        // because SQL Server can't use an NVARCHAR(MAX) column as an index key. Example for
        // chat_document: id, owner_id, idempotency_key, root_document_id and revision_number.
        // revision_number is INTEGER, so it stays BIGINT.
        val keyCols = defs.filter(::isTableConstraint)
            .flatMap { it.substringAfter('(').substringBeforeLast(')').split(',').map { c -> c.trim().trim('"') } }
            .toSet() + defs.filter { "PRIMARY KEY" in it && !isTableConstraint(it) }.map { it.substringBefore(' ').trim('"') }
        // Holds the column names of the table-level PRIMARY KEY entry. They are used to rebuild
        // that key and to force its columns NOT NULL. The list is empty when the key is declared
        // on a column or when the table has no key. Example: active_context_pointer gives
        // [target_type, target_id].
        val compositeKey = defs.firstOrNull { it.startsWith("PRIMARY KEY") }
            ?.substringAfter('(')?.substringBeforeLast(')')?.split(',')?.map { it.trim().trim('"') }.orEmpty()
        // Collects the columns that may hold NULL on SQL Server. It is filled while rendering and
        // read only when building unique index filters, so it must be complete before the index
        // loop.
        val nullable = mutableSetOf<String>()
        // UNIQUE entries are dropped from the table body and built as separate indexes afterwards.
        // The PRIMARY KEY entry is rebuilt from compositeKey with bracketed names, so
        // active_context_pointer ends with PRIMARY KEY ([target_type], [target_id]). The other
        // definitions keep their declared order.
        val rendered = defs.filterNot { it.startsWith("UNIQUE") }.map { def ->
            if (def.startsWith("PRIMARY KEY")) {
                "PRIMARY KEY (" + compositeKey.joinToString(", ") { "[$it]" } + ")"
            } else {
                // The name is everything before the first space, with double quotes removed. Each
                // definition must therefore start with its name followed by a single space. The
                // bracketed form below quotes the name again for T-SQL.
                val name = def.substringBefore(' ').trim('"')
                // The text after the name, e.g. TEXT NOT NULL DEFAULT 'OFFLINE'. Every later check
                // in this branch reads this text.
                val rest = def.substringAfter(' ')
                // Maps the first word of the declared type. INTEGER becomes BIGINT, which holds
                // the 64-bit integers SQLite INTEGER can store. REAL becomes FLOAT, whose default
                // precision is also eight bytes. BLOB becomes VARBINARY(MAX). Anything else, TEXT
                // included, becomes text sized by key membership. Example: priority INTEGER NOT
                // NULL DEFAULT 0 gives BIGINT, and an unkeyed summary TEXT gives NVARCHAR(MAX).
                val type = when (rest.substringBefore(' ')) {
                    "INTEGER" -> "BIGINT"
                    "REAL" -> "FLOAT"
                    "BLOB" -> "VARBINARY(MAX)"
                    else -> if (name in keyCols) "NVARCHAR(200)" else "NVARCHAR(MAX)"
                }
                // A column is NOT NULL when its text says so or when it belongs to the table-level
                // key, because SQL Server key columns can't hold NULL. Example:
                // active_context_pointer.target_type has no NOT NULL in its SQLite form but
                // renders as [target_type] NVARCHAR(200) NOT NULL.
                val notNull = "NOT NULL" in rest || name in compositeKey
                // Columns that are neither NOT NULL nor a column-level key are recorded as
                // nullable. Example: chat_document.owner_id is nullable, which later puts
                // [owner_id] IS NOT NULL into that table's unique index filters.
                if (!notNull && "PRIMARY KEY" !in rest) nullable += name
                // Builds one column definition in the fixed order name, type, NOT NULL, PRIMARY
                // KEY, DEFAULT.
                buildString {
                    // Square brackets quote every name, so names such as key or plan, which T-SQL
                    // reserves, need no special handling.
                    append("[$name] ")
                    // AUTOINCREMENT replaces the mapped type with an identity column that counts
                    // from 1 in steps of 1. Example: seq INTEGER PRIMARY KEY AUTOINCREMENT becomes
                    // [seq] BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY. A plain INTEGER PRIMARY
                    // KEY, such as ui_preferences.singleton_id, gets no identity and stays BIGINT
                    // NOT NULL PRIMARY KEY.
                    append(if ("AUTOINCREMENT" in rest) "BIGINT IDENTITY(1,1)" else type)
                    // A column-level key is also marked NOT NULL, even though its SQLite text does
                    // not say so.
                    if (notNull || "PRIMARY KEY" in rest) append(" NOT NULL")
                    // Only a column-level key is written inline; a composite key comes from the
                    // rebuilt PRIMARY KEY entry instead.
                    if ("PRIMARY KEY" in rest) append(" PRIMARY KEY")
                    // Copies everything after " DEFAULT " verbatim. DEFAULT must therefore be the
                    // last clause of a definition, and its value must be valid in both dialects.
                    // Example: latency_ms INTEGER NOT NULL DEFAULT -1 becomes [latency_ms] BIGINT
                    // NOT NULL DEFAULT -1, and a quoted literal such as '[]' is kept with its
                    // quotes. Without a DEFAULT the lookup yields an empty string and nothing is
                    // appended.
                    rest.substringAfter(" DEFAULT ", "").takeIf { it.isNotEmpty() }?.let { append(" DEFAULT $it") }
                }
            }
        }
        // The OBJECT_ID guard makes this a no-op for a table that already exists, even if its
        // definition here has changed since. The indexes below are still checked on every run.
        st.execute(tsqlTableSql(table, rendered.joinToString(", ")))
        // SQLite lets a UNIQUE column hold many NULLs; the filtered index keeps that on SQL Server.
        defs.filter { it.startsWith("UNIQUE") }.forEachIndexed { i, def ->
            val cols = def.substringAfter('(').substringBeforeLast(')').split(',').map { it.trim().trim('"') }
            // Only columns in nullable go into the filter, joined with AND. A row therefore enters
            // the index only when every such column has a value, and a row with a NULL in any of
            // them is never checked for duplicates. Example: chat_document's UNIQUE (owner_id,
            // idempotency_key) gives WHERE [owner_id] IS NOT NULL AND [idempotency_key] IS NOT
            // NULL. commercial_plan's UNIQUE on key gets no filter, because that column is NOT
            // NULL.
            val filter = cols.filter { it in nullable }.takeIf { it.isNotEmpty() }?.joinToString(" AND ") { "[$it] IS NOT NULL" }
            // Index names are uq_, the table, and the entry's position among that table's UNIQUE
            // entries, e.g. uq_company_chat_turn_0 and uq_company_chat_turn_1. tsqlIndexSql checks
            // for the name, so an index already present is left alone. Because the name depends on
            // position, reordering the entries changes which name belongs to which column set.
            // This runs on every migration, so a UNIQUE entry added later still gets its index on
            // an existing hosted table.
            st.execute(tsqlIndexSql("uq_${table}_$i", table, cols.joinToString(", ") { "[$it]" }, true, filter))
        }
    }

    /**
     * A case-sensitive prefix test, so constraints must be written in upper case. Column names,
     * which start in lower case or with a quote, never match it.
     */
    private fun isTableConstraint(def: String) = def.startsWith("PRIMARY KEY") || def.startsWith("UNIQUE")

    // Splits a column list at commas outside parentheses.
    private fun parts(columns: String): List<String> {
        // Splits a column list into trimmed definitions at commas outside parentheses. Example: a
        // TEXT, b TEXT, PRIMARY KEY (a, b) gives [a TEXT, b TEXT, PRIMARY KEY (a, b)], with the
        // comma inside the key list left in place.
        val out = mutableListOf<String>()
        // The parenthesis nesting level. Quotes are not tracked, so literals in the definitions
        // must not contain commas or parentheses, or they would be counted like any other.
        var depth = 0
        // Collects the characters of the definition being read, and is cleared at each splitting
        // comma.
        val cur = StringBuilder()
        for (ch in columns) {
            when {
                // An opening parenthesis deepens nesting and stays in the text, so a key list is
                // kept whole for createTsql to read between its first '(' and last ')'.
                ch == '(' -> { depth++; cur.append(ch) }
                // A closing parenthesis returns one level toward the top; it also stays in the
                // text.
                ch == ')' -> { depth--; cur.append(ch) }
                // Only a comma at the top level ends a definition, and the comma itself is
                // dropped. Two commas in a row would add an empty entry, since this branch does
                // not check for empty text.
                ch == ',' && depth == 0 -> { out += cur.toString().trim(); cur.clear() }
                else -> cur.append(ch)
            }
        }
        // The last definition has no trailing comma, so it is added after the loop. The blank
        // check means a list that ends in a comma gives no empty final entry.
        if (cur.isNotBlank()) out += cur.toString().trim()
        // The definitions keep their order, which fixes the column order of the rendered T-SQL and
        // the numbering of unique indexes.
        return out
    }

    /**
     * FTS5 full-text tables, created on SQLite only. UNINDEXED columns are stored and returned
     * with each row but are not matched by searches. message_fts, for instance, searches only
     * body, while message_id and conversation_id link a hit back to its message. IF NOT EXISTS
     * keeps an existing virtual table exactly as it is, and no column check runs for these tables,
     * so a column change here reaches new files only.
     */
    private val FULL_TEXT = listOf(
        "CREATE VIRTUAL TABLE IF NOT EXISTS message_fts USING fts5(message_id UNINDEXED, conversation_id UNINDEXED, body)",
        "CREATE VIRTUAL TABLE IF NOT EXISTS skill_fts USING fts5(skill_id UNINDEXED, name, purpose)",
        "CREATE VIRTUAL TABLE IF NOT EXISTS mt_record_fts USING fts5(record_id UNINDEXED, title, summary, body, tags)",
    )

    /**
     * Each entry pairs a table name with its column list in SQLite form, which both paths parse.
     * Each column reads as name, type, then optional NOT NULL, PRIMARY KEY, AUTOINCREMENT and a
     * final DEFAULT. Reserved names are double-quoted, and composite keys and unique sets come as
     * trailing PRIMARY KEY (...) or UNIQUE (...) entries. A table with neither, such as
     * commercial_forecast_snapshot, gets no key in either dialect. A column added to a list
     * reaches older SQLite files through addMissingColumns, but it does not reach hosted tables
     * that already exist.
     */
    private val TABLES: List<Pair<String, String>> = listOf(
        "acquisition_experiment" to
            "experiment_id TEXT PRIMARY KEY, channel TEXT, status TEXT, created_at TEXT, experiment_json TEXT",
        "active_context_pointer" to
            "target_type TEXT, target_id TEXT, active_compaction_id TEXT, active_manifest_id TEXT, updated_at TEXT, " +
            "PRIMARY KEY (target_type, target_id)",
        "activity_item" to
            "id TEXT PRIMARY KEY, conversation_id TEXT, instruction_id TEXT, kind TEXT, priority INTEGER, " +
            "ref_id TEXT, summary TEXT, detail TEXT, requires_user_action INTEGER, occurred_at TEXT, resolved_at TEXT",
        "agent_definition" to
            "id TEXT PRIMARY KEY, workspace_id TEXT NOT NULL, name TEXT NOT NULL, avatar_path TEXT, " +
            "avatar_color TEXT NOT NULL, role TEXT NOT NULL, persona TEXT NOT NULL, default_model_id TEXT, " +
            "is_local INTEGER NOT NULL DEFAULT 1, presence TEXT NOT NULL DEFAULT 'OFFLINE', " +
            "communication_style TEXT, concise_responses INTEGER DEFAULT 0, system_instructions TEXT, " +
            "status_icon TEXT, allowed_tools TEXT, repository_permissions TEXT, attachment_access INTEGER DEFAULT 1, " +
            "vision_access INTEGER DEFAULT 1, memory_access INTEGER DEFAULT 0, " +
            "mental_thinking_access INTEGER DEFAULT 0, max_child_agents INTEGER DEFAULT 0, " +
            "max_delegation_depth INTEGER DEFAULT 0, concurrency_limit INTEGER DEFAULT 1, worktree_policy TEXT, " +
            "commit_policy TEXT, validation_policy TEXT, enabled INTEGER DEFAULT 1, fallback_model_id TEXT, " +
            "offline_model_id TEXT, revision INTEGER NOT NULL DEFAULT 1, created_at TEXT NOT NULL, " +
            "updated_at TEXT NOT NULL",
        "agent_model" to
            "id TEXT PRIMARY KEY, agent_definition_id TEXT NOT NULL, model_id TEXT NOT NULL, " +
            "model_name TEXT NOT NULL, priority INTEGER NOT NULL DEFAULT 0, is_local INTEGER NOT NULL DEFAULT 1, " +
            "created_at TEXT NOT NULL",
        "agent_module_assignment" to
            "id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, agent_id TEXT NOT NULL, module_id TEXT NOT NULL, " +
            "connection_id TEXT, status TEXT NOT NULL DEFAULT 'ACTIVE', created_at TEXT NOT NULL, " +
            "updated_at TEXT NOT NULL",
        "agent_question" to
            "id TEXT PRIMARY KEY, instruction_id TEXT, agent_run_id TEXT, agent_id TEXT, question TEXT, " +
            "answer_type TEXT, options TEXT, code_context TEXT, suggested_answers TEXT, status TEXT, asked_at TEXT, " +
            "resolved_at TEXT, deferred_to TEXT",
        "agent_run" to
            "id TEXT PRIMARY KEY, conversation_id TEXT, agent_id TEXT, agent_name TEXT, model_id TEXT, " +
            "model_name TEXT, is_local INTEGER, status TEXT, trigger_message_id TEXT, response_message_id TEXT, " +
            "progress REAL, started_at TEXT, completed_at TEXT, failure_reason TEXT, start_idempotency_key TEXT, " +
            "partial_body TEXT, chunk_seq INTEGER, instruction_id TEXT, parent_run_id TEXT, role TEXT, " +
            "progress_summary TEXT, last_heartbeat_at TEXT",
        "agent_test_history" to
            "id TEXT PRIMARY KEY, agent_id TEXT NOT NULL, model_id TEXT NOT NULL, model_name TEXT NOT NULL, " +
            "execution_location TEXT NOT NULL, success INTEGER NOT NULL, response_preview TEXT NOT NULL, " +
            "latency_ms INTEGER, failure_reason TEXT, created_at TEXT NOT NULL",
        "app_user" to "id TEXT PRIMARY KEY, display_name TEXT, created_at TEXT",
        "approval_binding" to
            "approval_id TEXT PRIMARY KEY, tenant_id TEXT, state TEXT, consumed_at TEXT, binding_json TEXT",
        "approval_request" to
            "id TEXT PRIMARY KEY, kind TEXT, target_id TEXT, agent_run_id TEXT, requested_by TEXT, summary TEXT, " +
            "state TEXT, created_at TEXT, decided_by TEXT, decision_reason TEXT, decided_at TEXT, expires_at TEXT, " +
            "execution_consumed_by TEXT, execution_consumed_at TEXT, decision_idempotency_key TEXT, " +
            "decision_request_fingerprint TEXT",
        "aria_data_quality_assessment" to
            "assessment_id TEXT PRIMARY KEY, data_quality_state TEXT, blocks_conclusion INTEGER, created_at TEXT, " +
            "trace_id TEXT, assessment_json TEXT",
        "aria_evaluation" to
            "evaluation_id TEXT PRIMARY KEY, objective_id TEXT, classification TEXT, created_at TEXT, trace_id TEXT, " +
            "evaluation_json TEXT",
        "aria_growth_approval" to
            "approval_request_id TEXT PRIMARY KEY, approval_domain TEXT, requested_approver TEXT, " +
            "approval_state TEXT, approver TEXT, version INTEGER, created_at TEXT, updated_at TEXT, trace_id TEXT, " +
            "approval_json TEXT",
        "aria_growth_decision" to
            "decision_id TEXT PRIMARY KEY, objective_id TEXT, decision_type TEXT, decision_status TEXT, " +
            "created_at TEXT, trace_id TEXT, decision_json TEXT",
        "aria_growth_experiment" to
            "experiment_id TEXT PRIMARY KEY, hypothesis_id TEXT, objective_id TEXT, experiment_state TEXT, " +
            "assignment_method TEXT, version INTEGER, created_at TEXT, updated_at TEXT, trace_id TEXT, " +
            "experiment_json TEXT",
        "aria_growth_funnel" to
            "funnel_id TEXT PRIMARY KEY, funnel_name TEXT, version INTEGER, created_at TEXT, updated_at TEXT, " +
            "trace_id TEXT, funnel_json TEXT",
        "aria_growth_handoff" to
            "handoff_id TEXT PRIMARY KEY, target_executive TEXT, handoff_type TEXT, created_at TEXT, trace_id TEXT, " +
            "handoff_json TEXT",
        "aria_growth_hypothesis" to
            "hypothesis_id TEXT PRIMARY KEY, objective_id TEXT, hypothesis_state TEXT, version INTEGER, " +
            "created_at TEXT, updated_at TEXT, trace_id TEXT, hypothesis_json TEXT",
        "aria_growth_lesson" to
            "lesson_id TEXT PRIMARY KEY, objective_id TEXT, created_at TEXT, trace_id TEXT, lesson_json TEXT",
        "aria_growth_metric" to
            "metric_id TEXT PRIMARY KEY, metric_name TEXT, hierarchy_level TEXT, metric_state TEXT, " +
            "data_source TEXT, instrumentation_complete INTEGER, version INTEGER, created_at TEXT, updated_at TEXT, " +
            "trace_id TEXT, metric_json TEXT, superseded_by TEXT",
        "aria_growth_result" to
            "result_id TEXT PRIMARY KEY, experiment_id TEXT, causal_confidence TEXT, data_quality_state TEXT, " +
            "created_at TEXT, trace_id TEXT, result_json TEXT",
        "aria_growth_risk" to
            "risk_id TEXT PRIMARY KEY, risk_type TEXT, risk_status TEXT, version INTEGER, created_at TEXT, " +
            "updated_at TEXT, trace_id TEXT, risk_json TEXT",
        "aria_north_star_candidate" to
            "candidate_id TEXT PRIMARY KEY, validation_state TEXT, version INTEGER, created_at TEXT, " +
            "updated_at TEXT, trace_id TEXT, candidate_json TEXT",
        "aria_objective" to
            "objective_id TEXT PRIMARY KEY, objective_type TEXT, lifecycle_stage TEXT, company_objective TEXT, " +
            "assigned_by TEXT, is_real_objective INTEGER, created_at TEXT, updated_at TEXT, objective_json TEXT",
        "aria_real_objective" to
            "objective_id TEXT PRIMARY KEY, title TEXT, lifecycle TEXT, description TEXT, objective_scope TEXT, " +
            "assigned_by TEXT, is_real_objective INTEGER, created_at TEXT, updated_at TEXT, objective_json TEXT",
        "aria_reuse_matrix" to
            "matrix_id TEXT PRIMARY KEY, created_at TEXT, source_prompt TEXT, reuse_count INTEGER, " +
            "reuse_items_json TEXT",
        "artifact_feedback" to
            "feedback_id TEXT PRIMARY KEY, rendered_artifact_id TEXT, tenant_id TEXT, recorded_at TEXT, " +
            "feedback_json TEXT",
        "artifact_quality_score" to
            "score_row_id TEXT PRIMARY KEY, rendered_artifact_id TEXT, tenant_id TEXT, recorded_at TEXT, " +
            "score_json TEXT",
        "artifact_release" to
            "release_row_id TEXT PRIMARY KEY, rendered_artifact_id TEXT, tenant_id TEXT, decision TEXT, " +
            "recorded_at TEXT, release_json TEXT",
        "artifact_review" to
            "review_id TEXT PRIMARY KEY, rendered_artifact_id TEXT, tenant_id TEXT, recorded_at TEXT, " +
            "review_json TEXT",
        "artifact_specification" to
            "specification_id TEXT PRIMARY KEY, tenant_id TEXT, artifact_class TEXT, audience TEXT, created_at TEXT, " +
            "specification_json TEXT",
        "assessment_portal_artifact" to
            "artifact_id TEXT PRIMARY KEY, tenant_id TEXT, investigation_id TEXT, service_order_id TEXT, " +
            "task_id TEXT, file_id TEXT, idempotency_key TEXT, request_fingerprint TEXT, file_name TEXT, " +
            "mime_type TEXT, size_bytes INTEGER, sha256 TEXT, confidentiality TEXT, storage_reference TEXT, " +
            "artifact_kind TEXT, registration_status TEXT, created_at_millis INTEGER, " +
            "authority_version INTEGER DEFAULT 0, registered_at_millis INTEGER, UNIQUE (tenant_id, idempotency_key)",
        "attachment" to
            "id TEXT PRIMARY KEY, conversation_id TEXT, message_id TEXT, kind TEXT, file_name TEXT, " +
            "stored_name TEXT, mime_type TEXT, size_bytes INTEGER, sha256 TEXT, width_px INTEGER, height_px INTEGER, " +
            "has_thumbnail INTEGER, state TEXT, user_id TEXT, created_at TEXT, vision_status TEXT, " +
            "vision_model_id TEXT, vision_model_name TEXT, vision_is_local INTEGER",
        "audit_event" to "id TEXT PRIMARY KEY, event_type TEXT, payload_json TEXT, created_at TEXT",
        "authority_reconciliation_log" to
            "entry_id TEXT PRIMARY KEY, reconciled_at TEXT NOT NULL, determined_grant INTEGER NOT NULL, " +
            "denial_reason TEXT, state_json TEXT NOT NULL",
        "autonomous_action" to
            "record_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_instance_id TEXT, " +
            "succeeded INTEGER NOT NULL, occurred_at TEXT NOT NULL, record_json TEXT NOT NULL",
        "autonomy_profile" to
            "autonomy_profile_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_instance_id TEXT NOT NULL, " +
            "level TEXT NOT NULL, granted_by TEXT NOT NULL, granted_at TEXT NOT NULL, version INTEGER NOT NULL, " +
            "profile_json TEXT NOT NULL",
        "belief_record" to "belief_id TEXT PRIMARY KEY, freshness TEXT, last_verified_at TEXT, belief_json TEXT",
        "benchmark_assessment" to
            "assessment_id TEXT PRIMARY KEY, run_id TEXT, case_id TEXT, reviewer_id TEXT, assessed_at TEXT, " +
            "assessment_json TEXT",
        "benchmark_case" to
            "case_id TEXT PRIMARY KEY, definition_id TEXT, tenant_id TEXT, version INTEGER, created_at TEXT, " +
            "case_json TEXT",
        "benchmark_definition" to
            "definition_id TEXT PRIMARY KEY, tenant_id TEXT, name TEXT, version INTEGER, created_at TEXT, " +
            "definition_json TEXT",
        "benchmark_run" to
            "run_id TEXT PRIMARY KEY, definition_id TEXT, tenant_id TEXT, status TEXT, started_at TEXT, run_json TEXT",
        "calder_board_packs" to
            "id TEXT PRIMARY KEY, tenant_id TEXT, context_id TEXT, status TEXT, model_version TEXT, " +
            "model_fingerprint TEXT, citations_json TEXT, created_at TEXT, created_by TEXT, archived INTEGER, " +
            "report_json TEXT, pack_id TEXT, title TEXT, period TEXT, generated_at TEXT, html_url TEXT, pdf_url TEXT",
        "calder_custom_scenarios" to
            "tenant_id TEXT, scenario_id TEXT, scenario_json TEXT, created_at TEXT, updated_at TEXT, " +
            "PRIMARY KEY (tenant_id, scenario_id)",
        "canonical_main_entry" to
            "entry_key TEXT PRIMARY KEY, entry_json TEXT, merged_at TEXT, merge_request_id TEXT",
        "capability_gap_signal" to
            "signal_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, source TEXT NOT NULL, status TEXT NOT NULL, " +
            "created_at TEXT NOT NULL, signal_json TEXT NOT NULL",
        "capability_grant" to
            "assignment_id TEXT NOT NULL, capability_key TEXT NOT NULL, grant_mode TEXT NOT NULL DEFAULT 'DENIED', " +
            "PRIMARY KEY (assignment_id, capability_key)",
        "cell_genealogy" to
            "genealogy_id TEXT PRIMARY KEY, parent_cell_id TEXT, child_cell_id TEXT, created_at TEXT, " +
            "genealogy_json TEXT",
        "channel_connection_config" to
            "config_id TEXT PRIMARY KEY, identity_id TEXT, provider TEXT, mailbox_address TEXT, smtp_host TEXT, " +
            "smtp_port INTEGER, imap_host TEXT, imap_port INTEGER, created_at TEXT, config_json TEXT",
        "channel_proof_evidence" to
            "evidence_id TEXT PRIMARY KEY, phase TEXT, outcome TEXT, recorded_at TEXT, evidence_json TEXT",
        "channel_runtime_state" to
            "identity_id TEXT, \"key\" TEXT, state_id TEXT, value TEXT, updated_at TEXT, " +
            "PRIMARY KEY (identity_id, \"key\")",
        "channel_security_event" to
            "event_id TEXT PRIMARY KEY, event_type TEXT, subject_id TEXT, occurred_at TEXT, payload_json TEXT",
        "chat_document" to
            "id TEXT PRIMARY KEY, owner_id TEXT, idempotency_key TEXT, fingerprint TEXT, root_document_id TEXT, " +
            "revision_number INTEGER, title TEXT, created_at TEXT, document_json TEXT, " +
            "UNIQUE (owner_id, idempotency_key), UNIQUE (owner_id, root_document_id, revision_number)",
        "cognitive_session" to
            "session_id TEXT PRIMARY KEY, objective_id TEXT, status TEXT, created_at TEXT, session_json TEXT",
        "commercial_account" to "account_id TEXT PRIMARY KEY, tenant_id TEXT, payload_json TEXT",
        "commercial_audit_event" to
            "event_id TEXT PRIMARY KEY, tenant_id TEXT, event_type TEXT, aggregate_type TEXT, aggregate_id TEXT, " +
            "payload_json TEXT, content_hash TEXT, occurred_at TEXT",
        "commercial_contact" to "contact_id TEXT PRIMARY KEY, tenant_id TEXT, payload_json TEXT",
        "commercial_customer" to
            "customer_id TEXT PRIMARY KEY, legal_name TEXT, segment TEXT, status TEXT, created_at TEXT, " +
            "updated_at TEXT, trace_id TEXT",
        "commercial_decision" to
            "decision_id TEXT PRIMARY KEY, tenant_id TEXT, executive_instance_id TEXT, decided_at TEXT, " +
            "decision_json TEXT",
        "commercial_executive_run" to "run_id TEXT PRIMARY KEY, tenant_id TEXT, started_at TEXT, payload_json TEXT",
        // Append-only: each Rhys run records its tenant and mode snapshot again under the same id.
        "commercial_forecast_snapshot" to
            "snapshot_id TEXT, tenant_id TEXT, assumptions_json TEXT, evidence_json TEXT, " +
            "payload_json TEXT",
        "commercial_identity" to
            "identity_id TEXT PRIMARY KEY, company_id TEXT, email_address TEXT, domain TEXT, status TEXT, " +
            "created_at TEXT, identity_json TEXT",
        "commercial_lead" to "lead_id TEXT PRIMARY KEY, tenant_id TEXT, payload_json TEXT",
        "commercial_next_best_action" to
            "action_id TEXT PRIMARY KEY, tenant_id TEXT, evidence_json TEXT, payload_json TEXT",
        "commercial_offer" to
            "id TEXT PRIMARY KEY, module_id TEXT, name TEXT, description TEXT, offer_type TEXT, status TEXT, " +
            "billing_metric TEXT, currency TEXT, monthly_amount_minor INTEGER, annual_amount_minor INTEGER, " +
            "trial_days INTEGER, included_quantity INTEGER, usage_unit TEXT, visibility TEXT, is_public INTEGER, " +
            "sort_order INTEGER, starts_at TEXT, ends_at TEXT, created_at TEXT, updated_at TEXT, " +
            "marketplace_listing_id TEXT, metadata TEXT",
        "commercial_opportunity" to "opportunity_id TEXT PRIMARY KEY, tenant_id TEXT, payload_json TEXT",
        "commercial_outcome" to
            "outcome_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, decision_id TEXT NOT NULL, status TEXT NOT NULL, " +
            "observed_at TEXT, outcome_json TEXT NOT NULL",
        "commercial_plan" to
            "id TEXT PRIMARY KEY, \"key\" TEXT NOT NULL, tier TEXT NOT NULL, name TEXT NOT NULL, " +
            "description TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT 'DRAFT', currency TEXT, " +
            "monthly_amount_minor INTEGER, annual_amount_minor INTEGER, is_default INTEGER NOT NULL DEFAULT 0, " +
            "sort_order INTEGER NOT NULL DEFAULT 0, created_at TEXT NOT NULL, updated_at TEXT NOT NULL, " +
            "UNIQUE (\"key\")",
        "commercial_plan_module" to
            "plan_id TEXT NOT NULL, module_id TEXT NOT NULL, included_quantity INTEGER, " +
            "PRIMARY KEY (plan_id, module_id)",
        "commercial_proof_event" to
            "event_id TEXT PRIMARY KEY, gate_id TEXT, from_status TEXT, to_status TEXT, actor TEXT, " +
            "occurred_at TEXT, event_json TEXT",
        "commercial_proof_gate" to
            "gate_id TEXT PRIMARY KEY, status TEXT, confidence INTEGER, verified_by TEXT, verification_time TEXT, " +
            "updated_at TEXT, gate_json TEXT",
        "commercial_proposal" to "proposal_id TEXT PRIMARY KEY, tenant_id TEXT, payload_json TEXT",
        "commercial_signal" to "signal_id TEXT PRIMARY KEY, tenant_id TEXT, payload_json TEXT",
        "commercial_stage_transition" to
            "transition_id TEXT PRIMARY KEY, tenant_id TEXT, opportunity_id TEXT, from_stage TEXT, to_stage TEXT, " +
            "criteria_json TEXT, transitioned_at TEXT, actor_id TEXT, reason TEXT",
        "commercial_subscription" to
            "subscription_id TEXT PRIMARY KEY, tenant_id TEXT, executive_id TEXT, \"plan\" TEXT, status TEXT, " +
            "created_at TEXT, updated_at TEXT, subscription_json TEXT",
        "commercial_tenant" to
            "tenant_id TEXT PRIMARY KEY, customer_id TEXT, environment TEXT, status TEXT, created_at TEXT, " +
            "trace_id TEXT",
        "commit_checkpoint" to
            "id TEXT PRIMARY KEY, session_id TEXT, worktree_id TEXT, branch TEXT, head_before TEXT, " +
            "checkpoint_reason TEXT, created_at TEXT, commit_sha TEXT, head_after TEXT, completed_at TEXT, " +
            "approval_request_id TEXT, approved INTEGER, pushed INTEGER",
        "compaction_record" to
            "id TEXT PRIMARY KEY, target_type TEXT, target_id TEXT, source_scope_start TEXT, source_scope_end TEXT, " +
            "source_ids TEXT, source_hashes TEXT, structured_summary TEXT, retained_decisions TEXT, " +
            "retained_constraints TEXT, retained_assumptions TEXT, retained_open_questions TEXT, " +
            "retained_answers TEXT, retained_blockers TEXT, retained_dependencies TEXT, retained_evidence TEXT, " +
            "retained_file_references TEXT, retained_commit_references TEXT, last_known_state TEXT, model TEXT, " +
            "provider TEXT, policy_version TEXT, created_at TEXT, input_token_estimate INTEGER, " +
            "output_token_count INTEGER, validation_status TEXT, supersedes_compaction_id TEXT, content_hash TEXT, " +
            "state TEXT",
        "compaction_request" to
            "id TEXT PRIMARY KEY, target_type TEXT, target_id TEXT, state TEXT, warning_threshold INTEGER, " +
            "automatic_threshold INTEGER, reserved_output_budget INTEGER, preferred_model_id TEXT, created_at TEXT, " +
            "started_at TEXT, completed_at TEXT, failure_reason TEXT",
        "company_chat_turn" to
            "turn_id TEXT PRIMARY KEY, conversation_id TEXT, tenant_id TEXT, data_mode TEXT, request_key_hash TEXT, " +
            "sequence TEXT, turn_json TEXT, UNIQUE (tenant_id, data_mode, conversation_id, request_key_hash), " +
            "UNIQUE (tenant_id, data_mode, conversation_id, sequence)",
        "company_contradiction" to
            "contradiction_id TEXT PRIMARY KEY, tenant_id TEXT, resolution_status TEXT, severity TEXT, " +
            "created_at TEXT, contradiction_json TEXT",
        "company_conversation" to
            "conversation_id TEXT PRIMARY KEY, tenant_id TEXT, data_mode TEXT, user_id TEXT, updated_at TEXT, " +
            "conversation_json TEXT",
        "company_decision" to
            "decision_id TEXT PRIMARY KEY, tenant_id TEXT, state TEXT, owner TEXT, created_at TEXT, " +
            "decision_json TEXT",
        "company_entity" to
            "entity_id TEXT PRIMARY KEY, run_id TEXT, entity_type TEXT, display_name TEXT, path TEXT, " +
            "fingerprint TEXT, capability_class TEXT, ownership_owner TEXT, ownership_state TEXT, " +
            "evidence_json TEXT, confidence REAL, freshness TEXT, status TEXT, discovered_at TEXT, " +
            "effective_at TEXT, version INTEGER, updated_at TEXT, entity_json TEXT",
        "company_evolution_proposal" to
            "proposal_id TEXT PRIMARY KEY, tenant_id TEXT, state TEXT, created_at TEXT, proposal_json TEXT",
        "company_executive_access_scope" to
            "tenant_id TEXT, executive_id TEXT, mandate TEXT, data_scopes TEXT, PRIMARY KEY (tenant_id, executive_id)",
        "company_fact" to
            "fact_id TEXT PRIMARY KEY, tenant_id TEXT, domain TEXT, classification TEXT, freshness TEXT, " +
            "observed_at TEXT, fact_json TEXT",
        "company_genome" to
            "genome_id TEXT, version INTEGER, created_at TEXT, genome_json TEXT, PRIMARY KEY (genome_id, version)",
        "company_knowledge_correction" to
            "correction_id TEXT PRIMARY KEY, tenant_id TEXT, note_id TEXT, correction_type TEXT, " +
            "source_authority TEXT, corrected_by TEXT, corrected_at TEXT, correction_json TEXT",
        "company_knowledge_relationship" to
            "relationship_id TEXT PRIMARY KEY, tenant_id TEXT, from_note_id TEXT, to_note_id TEXT, " +
            "relation_type TEXT, created_at TEXT, relationship_json TEXT",
        "company_lesson" to
            "lesson_id TEXT PRIMARY KEY, tenant_id TEXT, review_status TEXT, created_at TEXT, lesson_json TEXT",
        "company_metric" to
            "metric_id TEXT PRIMARY KEY, name TEXT NOT NULL, owner TEXT NOT NULL, created_at TEXT NOT NULL, " +
            "metric_json TEXT NOT NULL",
        "company_note" to
            "note_id TEXT PRIMARY KEY, tenant_id TEXT, knowledge_type TEXT, status TEXT, authoritative TEXT, " +
            "freshness TEXT, version INTEGER, updated_at TEXT, note_json TEXT",
        "company_objective" to
            "objective_id TEXT PRIMARY KEY, title TEXT, lifecycle TEXT, priority TEXT, lead_executive TEXT, " +
            "created_at TEXT, updated_at TEXT, objective_json TEXT, tenant_id TEXT",
        "company_operating_event" to
            "seq INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT, tenant_id TEXT, data_mode TEXT, " +
            "objective_id TEXT, created_at TEXT, event_json TEXT",
        "company_operating_run" to
            "seq INTEGER PRIMARY KEY AUTOINCREMENT, run_id TEXT, tenant_id TEXT, data_mode TEXT, objective_id TEXT, " +
            "occurred_at TEXT, run_json TEXT, UNIQUE (run_id)",
        "company_operating_state" to
            "state_id TEXT PRIMARY KEY, version INTEGER NOT NULL DEFAULT 1, created_at TEXT NOT NULL, " +
            "state_json TEXT NOT NULL",
        "company_protocol_violation" to
            "violation_id TEXT PRIMARY KEY, tenant_id TEXT, executive_id TEXT, created_at TEXT, violation_json TEXT",
        "company_retrieval_receipt" to
            "receipt_id TEXT PRIMARY KEY, tenant_id TEXT, executive_id TEXT, created_at TEXT, receipt_json TEXT",
        "company_risk" to
            "risk_id TEXT PRIMARY KEY, title TEXT NOT NULL, severity TEXT NOT NULL, " +
            "status TEXT NOT NULL DEFAULT 'IDENTIFIED', owner TEXT NOT NULL, created_at TEXT NOT NULL, " +
            "risk_json TEXT NOT NULL",
        "company_snapshot" to
            "snapshot_id TEXT PRIMARY KEY, version INTEGER, run_id TEXT, produced_at TEXT, orion_readiness TEXT, " +
            "entity_count INTEGER, duplication_count INTEGER, conflict_count INTEGER, stale_count INTEGER, " +
            "security_finding_count INTEGER, do_not_touch_count INTEGER, proposal_count INTEGER, superseded_by TEXT, " +
            "snapshot_json TEXT",
        "company_source_ingestion" to
            "ingestion_id TEXT PRIMARY KEY, tenant_id TEXT, source_uri TEXT, ingested_at TEXT, authority TEXT, " +
            "classification TEXT, content_hash TEXT, resulting_note_id TEXT, lineage TEXT",
        "compliance_research" to
            "compliance_id TEXT PRIMARY KEY, jurisdiction TEXT, recorded_at TEXT, record_json TEXT",
        "conflict_resolution" to
            "id TEXT PRIMARY KEY, session_id TEXT, worktree_id TEXT, claim_id_a TEXT, claim_id_b TEXT, path TEXT, " +
            "state TEXT, created_at TEXT, proposed_resolution TEXT, resolved_at TEXT",
        "consent_onus_bundle" to
            "bundle_id TEXT PRIMARY KEY, evidence_id TEXT, outbound_action_id TEXT, recipient_address TEXT, " +
            "recorded_at TEXT, bundle_json TEXT",
        "context_manifest" to
            "id TEXT PRIMARY KEY, instruction_id TEXT, agent_run_id TEXT, model_id TEXT, provider_id TEXT, " +
            "conversation_id TEXT, context_capacity INTEGER, reserved_output_budget INTEGER, " +
            "estimated_input_tokens INTEGER, actual_input_tokens INTEGER, selected_items_json TEXT, " +
            "excluded_items_json TEXT, compaction_record_ids TEXT, privacy_decision TEXT, version INTEGER, " +
            "created_at TEXT, content_hash TEXT",
        "conversation" to
            "id TEXT PRIMARY KEY, workspace_id TEXT, owner_user_id TEXT, type TEXT, mode TEXT, title TEXT, " +
            "archived INTEGER, idempotency_key TEXT, created_at TEXT, updated_at TEXT, last_activity_at TEXT, " +
            "last_message_preview TEXT, decision_state TEXT, tenant_id TEXT, executive_instance_id TEXT, " +
            "source_kind TEXT, conversation_id TEXT, UNIQUE (idempotency_key)",
        "conversation_member" to
            "conversation_id TEXT, kind TEXT, ref_id TEXT, joined_at TEXT, " +
            "PRIMARY KEY (conversation_id, kind, ref_id)",
        "conversation_run_key_tombstone" to
            "runtime_kind TEXT, start_key TEXT, created_at TEXT, PRIMARY KEY (runtime_kind, start_key)",
        "coordination_approval" to
            "approval_id TEXT PRIMARY KEY, objective_id TEXT, requesting_executive TEXT NOT NULL, " +
            "approver_executive TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'PENDING', created_at TEXT NOT NULL, " +
            "approval_json TEXT NOT NULL",
        "coordination_event" to
            "event_id TEXT PRIMARY KEY, event_type TEXT NOT NULL, executive_id TEXT NOT NULL, objective_id TEXT, " +
            "created_at TEXT NOT NULL, payload_json TEXT NOT NULL",
        "coordination_message" to
            "id TEXT PRIMARY KEY, conversation_id TEXT, instruction_id TEXT, from_agent_id TEXT, to_agent_id TEXT, " +
            "kind TEXT, body TEXT, created_at TEXT",
        "coordination_turn_participant" to
            "id TEXT PRIMARY KEY, conversation_id TEXT, trigger_message_id TEXT, agent_id TEXT, agent_name TEXT, " +
            "agent_avatar_color TEXT, participant_order INTEGER, idempotency_key TEXT, created_at TEXT",
        "customer_executive_instance" to
            "instance_id TEXT PRIMARY KEY, customer_id TEXT, tenant_id TEXT, executive_core_id TEXT, " +
            "executive_core_version INTEGER, certificate_id TEXT, entitlement_id TEXT, subscription_id TEXT, " +
            "mandate_id TEXT, autonomy_profile_id TEXT, company_reality_ref TEXT, lifecycle_state TEXT, " +
            "created_at TEXT, expires_at TEXT, trace_id TEXT, instance_json TEXT",
        "customer_mandate" to
            "mandate_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_instance_id TEXT NOT NULL, " +
            "version INTEGER NOT NULL, mandate_json TEXT NOT NULL",
        "dependency_edge" to
            "id TEXT PRIMARY KEY, instruction_id TEXT, from_run_id TEXT, to_run_id TEXT, type TEXT, " +
            "resolved INTEGER, created_at TEXT, resolved_at TEXT",
        "design_partner_profile" to
            "profile_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, activated_at TEXT NOT NULL, " +
            "profile_json TEXT NOT NULL",
        "discovery_receipt" to
            "receipt_id TEXT PRIMARY KEY, run_id TEXT, surface TEXT, path TEXT, access_method TEXT, " +
            "read_only INTEGER, accessed_at TEXT, accessed_by TEXT, entity_count INTEGER, block_reason TEXT, " +
            "receipt_hash TEXT, receipt_json TEXT",
        "dmarc_hardening_decision" to
            "decision_id TEXT PRIMARY KEY, before_policy TEXT, after_policy TEXT, enforcement_status TEXT, " +
            "decided_at TEXT, decision_json TEXT",
        "dnc_entry" to
            "entry_id TEXT PRIMARY KEY, recipient TEXT, domain_or_company TEXT, scope TEXT, recorded_at TEXT, " +
            "entry_json TEXT",
        "engineering_benchmark_result" to
            "result_id TEXT PRIMARY KEY, run_id TEXT, benchmark_task_id TEXT, candidate_id TEXT, recorded_at TEXT, " +
            "result_json TEXT",
        "engineering_benchmark_run" to
            "run_id TEXT PRIMARY KEY, name TEXT, status TEXT, started_at TEXT, run_json TEXT",
        "engineering_benchmark_task" to
            "benchmark_task_id TEXT PRIMARY KEY, task_class TEXT, version INTEGER, task_json TEXT",
        "engineering_corpus_record" to
            "corpus_record_id TEXT PRIMARY KEY, learning_class TEXT, tenant_id TEXT, recorded_at TEXT, " +
            "record_json TEXT",
        "engineering_evidence" to
            "evidence_id TEXT PRIMARY KEY, task_id TEXT, occurred_at TEXT, evidence_json TEXT",
        "engineering_model_candidate" to
            "candidate_id TEXT PRIMARY KEY, model_class TEXT, provider TEXT, model TEXT, availability TEXT, " +
            "candidate_json TEXT",
        "engineering_task" to
            "task_id TEXT PRIMARY KEY, repository_id TEXT, task_class TEXT, risk_class TEXT, status TEXT, " +
            "created_at TEXT, task_json TEXT",
        "engineering_tool_record" to "tool TEXT PRIMARY KEY, availability TEXT, record_json TEXT",
        "entity_relationship" to
            "source_entity_id TEXT, target_entity_id TEXT, relationship_type TEXT, relationship_id TEXT, " +
            "evidence_json TEXT, confidence REAL, discovered_at TEXT, " +
            "PRIMARY KEY (source_entity_id, target_entity_id, relationship_type)",
        "evaluation_result" to
            "id TEXT PRIMARY KEY, evaluation_id TEXT, skill_version_id TEXT, agent_id TEXT, model_id TEXT, " +
            "provider_id TEXT, execution_location TEXT, scenario_name TEXT, input TEXT, actual_result TEXT, " +
            "passed INTEGER, failure_reasons TEXT, safety_violations TEXT, duration_ms INTEGER, " +
            "input_tokens INTEGER, output_tokens INTEGER, evidence_references TEXT, created_at TEXT",
        "evaluation_run" to
            "id TEXT PRIMARY KEY, skill_version_id TEXT, agent_id TEXT, mode TEXT, compare_version_id TEXT, " +
            "compare_model_id TEXT, passed_count INTEGER, failed_count INTEGER, created_at TEXT, content_hash TEXT",
        "executive_assignment" to
            "assignment_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, executive_id TEXT NOT NULL, " +
            "status TEXT NOT NULL DEFAULT 'PROPOSED', created_at TEXT NOT NULL, assignment_json TEXT NOT NULL",
        "executive_audit_event" to
            "id TEXT PRIMARY KEY, executive_id TEXT, event_type TEXT, event_json TEXT, recorded_at TEXT",
        "executive_budget_usage" to
            "id TEXT PRIMARY KEY, executive_id TEXT NOT NULL, objective_id TEXT, work_item_id TEXT, " +
            "level TEXT NOT NULL, input_tokens INTEGER NOT NULL DEFAULT 0, output_tokens INTEGER NOT NULL DEFAULT 0, " +
            "total_tokens INTEGER NOT NULL DEFAULT 0, estimated_cost_usd REAL NOT NULL DEFAULT 0, " +
            "recorded_at TEXT NOT NULL",
        "executive_certificate" to
            "certificate_id TEXT PRIMARY KEY, tenant_id TEXT, executive_instance_id TEXT, executive_id TEXT, " +
            "environment TEXT, status TEXT, issued_at TEXT, expires_at TEXT, certificate_json TEXT",
        "executive_chat_join" to "join_json TEXT, conversation_id TEXT PRIMARY KEY",
        "executive_conflict" to
            "conflict_id TEXT PRIMARY KEY, objective_id TEXT, domain TEXT NOT NULL, " +
            "status TEXT NOT NULL DEFAULT 'OPEN', created_at TEXT NOT NULL, conflict_json TEXT NOT NULL",
        "executive_cycle" to
            "cycle_id TEXT PRIMARY KEY, type TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'OPEN', " +
            "created_at TEXT NOT NULL, cycle_json TEXT NOT NULL",
        "executive_cycle_contribution" to
            "contribution_id TEXT PRIMARY KEY, cycle_id TEXT NOT NULL, executive_id TEXT NOT NULL, " +
            "created_at TEXT NOT NULL, contribution_json TEXT NOT NULL",
        "executive_decision" to
            "decision_id TEXT PRIMARY KEY, objective_id TEXT, type TEXT NOT NULL, " +
            "outcome TEXT NOT NULL DEFAULT 'PENDING', decided_by TEXT NOT NULL, created_at TEXT NOT NULL, " +
            "decision_json TEXT NOT NULL",
        "executive_dependency" to
            "dependency_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, from_executive TEXT NOT NULL, " +
            "to_executive TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'OPEN', created_at TEXT NOT NULL, " +
            "dependency_json TEXT NOT NULL",
        "executive_entitlement" to
            "entitlement_id TEXT PRIMARY KEY, tenant_id TEXT, executive_id TEXT, environment TEXT, status TEXT, " +
            "valid_from TEXT, valid_until TEXT, entitlement_json TEXT",
        "executive_escalation" to
            "escalation_id TEXT PRIMARY KEY, objective_id TEXT, escalating_executive TEXT NOT NULL, " +
            "status TEXT NOT NULL DEFAULT 'PENDING', created_at TEXT NOT NULL, escalation_json TEXT NOT NULL",
        "executive_evidence" to
            "id TEXT PRIMARY KEY, executive_id TEXT, objective_id TEXT, work_item_id TEXT, evidence_json TEXT, " +
            "recorded_at TEXT",
        "executive_handoff" to
            "handoff_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, from_executive TEXT NOT NULL, " +
            "to_executive TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'PROPOSED', created_at TEXT NOT NULL, " +
            "handoff_json TEXT NOT NULL",
        "executive_instance" to "id TEXT PRIMARY KEY, status TEXT, instance_json TEXT, updated_at TEXT",
        "executive_locks" to "resource_type TEXT, resource_key TEXT, PRIMARY KEY (resource_type, resource_key)",
        "executive_objective" to
            "id TEXT PRIMARY KEY, executive_id TEXT, status TEXT, objective_json TEXT, recorded_at TEXT",
        "executive_operating_mode" to
            "tenant_id TEXT, executive_id TEXT, mode TEXT, last_changed_by TEXT, last_changed_at TEXT, " +
            "last_change_reason TEXT, denied_override TEXT, spend_limit_micro_usd REAL, version INTEGER, " +
            "PRIMARY KEY (tenant_id, executive_id)",
        "executive_skill_definition" to
            "skill_key TEXT, version INTEGER, owner_executive_id TEXT, status TEXT, created_at TEXT, " +
            "definition_json TEXT, PRIMARY KEY (skill_key, version)",
        "executive_work_item" to
            "id TEXT PRIMARY KEY, executive_id TEXT, objective_id TEXT, status TEXT, tenant_reference TEXT, " +
            "work_item_json TEXT, recorded_at TEXT",
        "external_outreach_freeze" to "freeze_id TEXT PRIMARY KEY, status TEXT, issued_at TEXT, record_json TEXT",
        "ezra_ai_content" to
            "ai_content_id TEXT PRIMARY KEY, content_ref TEXT, generated_by_model TEXT, human_approved INTEGER, " +
            "approved_by TEXT, reviewed_at TEXT, validation_result TEXT, validation_notes TEXT, ai_json TEXT",
        "ezra_brand_claim" to
            "claim_id TEXT PRIMARY KEY, claim_type TEXT, claim_domain TEXT, claim_text TEXT, audience TEXT, " +
            "channel TEXT, capability_id TEXT, owner TEXT, evidence_refs_json TEXT, claimed_maturity TEXT, " +
            "actual_maturity TEXT, environment TEXT, qualification TEXT, terminology_refs_json TEXT, " +
            "rights_state TEXT, state TEXT, rejection_reason TEXT, approved_by TEXT, approved_at TEXT, " +
            "review_date TEXT, supersedes TEXT, version INTEGER, superseded_by TEXT, created_at TEXT, " +
            "updated_at TEXT, trace_id TEXT, correlation_id TEXT, claim_json TEXT",
        "ezra_brand_review" to
            "review_id TEXT PRIMARY KEY, content_ref TEXT, review_type TEXT, state TEXT, review_scope TEXT, " +
            "dimensions_json TEXT, findings_json TEXT, open_findings INTEGER, appears_safe_override INTEGER, " +
            "version INTEGER, superseded_by TEXT, created_at TEXT, updated_at TEXT, review_json TEXT",
        "ezra_brand_risk" to
            "risk_id TEXT PRIMARY KEY, risk_type TEXT, severity TEXT, status TEXT, description TEXT, " +
            "source_path TEXT, related_claim_id TEXT, related_content_id TEXT, detected_at TEXT, closed_at TEXT, " +
            "risk_json TEXT",
        "ezra_content_item" to
            "content_id TEXT PRIMARY KEY, content_type TEXT, title TEXT, source_path TEXT, lifecycle_state TEXT, " +
            "safety_status TEXT, ai_generated INTEGER, human_approved INTEGER, maturity_language TEXT, " +
            "claim_refs_json TEXT, review_refs_json TEXT, version INTEGER, superseded_by TEXT, created_at TEXT, " +
            "updated_at TEXT, content_json TEXT",
        "ezra_decision" to
            "decision_id TEXT PRIMARY KEY, executive_id TEXT, objective_ref TEXT, action_ref TEXT, " +
            "decision_type TEXT, conflicting_evidence INTEGER, contradictions_json TEXT, outcome TEXT, " +
            "evidence_refs_json TEXT, explain_why_summary TEXT, authority_snapshot TEXT, decided_at TEXT, " +
            "decision_json TEXT",
        "ezra_domain_approval" to
            "request_id TEXT PRIMARY KEY, domain TEXT, claim_ref TEXT, \"action\" TEXT, owning_executive TEXT, " +
            "decision TEXT, decided_by TEXT, forward_ref TEXT, decided_at TEXT, version INTEGER, superseded_by TEXT, " +
            "created_at TEXT, updated_at TEXT, approval_json TEXT",
        "ezra_lesson" to
            "lesson_id TEXT PRIMARY KEY, executive_id TEXT, trigger_ref TEXT, lesson_summary TEXT, remediation TEXT, " +
            "review_status TEXT, reviewed_at TEXT, created_at TEXT, lesson_json TEXT",
        "ezra_objective" to
            "objective_id TEXT PRIMARY KEY, title TEXT, lifecycle TEXT, description TEXT, objective_scope TEXT, " +
            "assigned_by TEXT, is_real_objective INTEGER, created_at TEXT, updated_at TEXT, objective_json TEXT",
        "ezra_real_objective" to
            "objective_id TEXT PRIMARY KEY, title TEXT, lifecycle TEXT, description TEXT, objective_scope TEXT, " +
            "assigned_by TEXT, is_real_objective INTEGER, created_at TEXT, updated_at TEXT, objective_json TEXT",
        "ezra_reuse_matrix" to
            "matrix_id TEXT PRIMARY KEY, published_at TEXT, source_phase TEXT, reuse_count INTEGER, " +
            "reuse_items_json TEXT",
        "ezra_terminology" to
            "term_id TEXT PRIMARY KEY, canonical_term TEXT, domain TEXT, definition TEXT, usage_guidance TEXT, " +
            "deprecated_aliases_json TEXT, first_used_date TEXT, last_reviewed_date TEXT, status TEXT, " +
            "version INTEGER, superseded_by TEXT, created_at TEXT, updated_at TEXT, term_json TEXT",
        "ezra_terminology_drift" to
            "drift_id TEXT PRIMARY KEY, observed_term TEXT, expected_canonical TEXT, content_ref TEXT, " +
            "detected_at TEXT, severity TEXT, drift_json TEXT",
        "finance_import" to
            "import_id TEXT PRIMARY KEY, tenant_id TEXT, file_name TEXT, file_hash TEXT, imported_rows INTEGER, " +
            "rejected_rows INTEGER, threat_rows INTEGER, imported_at TEXT, import_json TEXT",
        "finance_import_row" to
            "tenant_id TEXT, source_ref TEXT, import_id TEXT, row_hash TEXT, imported_at TEXT, row_json TEXT, " +
            "PRIMARY KEY (tenant_id, source_ref)",
        "gold_standard" to
            "artifact_class TEXT NOT NULL, version INTEGER NOT NULL, status TEXT NOT NULL, approved_by TEXT, " +
            "approved_at TEXT, updated_at TEXT NOT NULL, PRIMARY KEY (artifact_class, version)",
        "heartbeat" to
            "id TEXT PRIMARY KEY, session_id TEXT NOT NULL, entity_kind TEXT NOT NULL, entity_id TEXT NOT NULL, " +
            "at TEXT NOT NULL, stale INTEGER NOT NULL DEFAULT 0",
        "host_facts" to
            "id TEXT PRIMARY KEY, fact_type TEXT, subject_id TEXT, customer_tenant_id TEXT, import_batch_id TEXT, " +
            "payload_json TEXT, classification TEXT, source TEXT, source_reference TEXT, recorded_at TEXT, " +
            "updated_at TEXT",
        "hosted_portal_session_anchor" to
            "user_key_hash TEXT, browser_session_hash TEXT, organisation_context TEXT, account_id TEXT, " +
            "session_family_id TEXT, device_id TEXT, status TEXT, created_at_millis INTEGER, expires_at_millis INTEGER",
        "hosted_principal" to
            "principal_hash TEXT, entra_tenant_id TEXT, display_name TEXT, first_seen_at TEXT, last_seen_at TEXT, " +
            "PRIMARY KEY (principal_hash, entra_tenant_id)",
        "human_intervention" to
            "record_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_instance_id TEXT, kind TEXT NOT NULL, " +
            "human_minutes INTEGER NOT NULL, hidden_rescue INTEGER NOT NULL DEFAULT 0, occurred_at TEXT NOT NULL, " +
            "record_json TEXT NOT NULL",
        "icp_hypothesis" to
            "icp_id TEXT, version INTEGER, status TEXT, created_at TEXT, hypothesis_json TEXT, " +
            "PRIMARY KEY (icp_id, version)",
        "idempotency" to "\"key\" TEXT PRIMARY KEY, result TEXT, created_at TEXT",
        "idempotency_keys" to "idempotency_key TEXT PRIMARY KEY, output_hash TEXT, created_at TEXT",
        "improvement_observation" to
            "id TEXT PRIMARY KEY, skill_id TEXT, source_type TEXT, source_reference TEXT, agent_id TEXT, " +
            "skill_version_id TEXT, summary TEXT, evidence TEXT, severity TEXT, user_impact TEXT, " +
            "suggested_action TEXT, state TEXT, created_at TEXT",
        "improvement_proposal" to
            "id TEXT PRIMARY KEY, skill_id TEXT, current_version_id TEXT, proposed_version_id TEXT, " +
            "proposed_changes TEXT, reason TEXT, expected_improvement TEXT, potential_risks TEXT, " +
            "required_evaluation TEXT, proposed_by TEXT, model_generated INTEGER, state TEXT, " +
            "source_observation_ids TEXT, created_at TEXT",
        "inbound_message" to
            "inbound_id TEXT PRIMARY KEY, tenant_id TEXT, provider_message_id TEXT, from_address TEXT, " +
            "thread_id TEXT, outbound_action_id TEXT, classification TEXT, received_at TEXT, message_json TEXT",
        "infrastructure_capital_metric" to
            "metric_id TEXT PRIMARY KEY, tenant_id TEXT, measured_at TEXT, metric_json TEXT",
        "institution_event" to
            "event_id TEXT PRIMARY KEY, event_type TEXT, subject_id TEXT, occurred_at TEXT, payload_json TEXT",
        "instruction" to
            "id TEXT PRIMARY KEY, conversation_id TEXT, originating_message_id TEXT, requested_by_user_id TEXT, " +
            "summary TEXT, full_reference TEXT, assigned_agent_ids TEXT, coordinating_parent_agent_id TEXT, " +
            "selected_skill_versions TEXT, dependencies TEXT, state TEXT, stage TEXT, priority INTEGER, " +
            "failure_details TEXT, evidence_references TEXT, idempotency_key TEXT, version INTEGER, created_at TEXT, " +
            "updated_at TEXT",
        "instruction_execution" to
            "instruction_id TEXT PRIMARY KEY, run_id TEXT, session_id TEXT, start_key TEXT, snapshot_json TEXT, " +
            "created_at TEXT, UNIQUE (start_key)",
        "instruction_stage_transition" to
            "id TEXT PRIMARY KEY, instruction_id TEXT, stage TEXT, note TEXT, occurred_at TEXT",
        "juno_advocacy" to
            "advocacy_id TEXT PRIMARY KEY, advocacy_type TEXT, advocacy_status TEXT, created_at TEXT, " +
            "advocacy_json TEXT",
        "juno_ambassador_candidate" to
            "candidate_id TEXT PRIMARY KEY, approval_state TEXT, version INTEGER, created_at TEXT, updated_at TEXT, " +
            "candidate_json TEXT",
        "juno_champion_candidate" to
            "candidate_id TEXT PRIMARY KEY, recommendation TEXT, version INTEGER, created_at TEXT, updated_at TEXT, " +
            "candidate_json TEXT",
        "juno_communication" to
            "communication_id TEXT PRIMARY KEY, communication_type TEXT, communication_status TEXT, created_at TEXT, " +
            "communication_json TEXT",
        "juno_community" to
            "community_id TEXT PRIMARY KEY, community_name TEXT, community_type TEXT, community_status TEXT, " +
            "version INTEGER, created_at TEXT, updated_at TEXT, community_json TEXT",
        "juno_consent" to
            "consent_id TEXT PRIMARY KEY, consent_domain TEXT, consent_state TEXT, version INTEGER, created_at TEXT, " +
            "updated_at TEXT, consent_json TEXT",
        "juno_contribution" to
            "contribution_id TEXT PRIMARY KEY, contribution_type TEXT, contribution_status TEXT, created_at TEXT, " +
            "contribution_json TEXT",
        "juno_decision" to
            "decision_id TEXT PRIMARY KEY, decision_type TEXT, decision_outcome TEXT, created_at TEXT, " +
            "decision_json TEXT",
        "juno_education_resource" to
            "resource_id TEXT PRIMARY KEY, resource_type TEXT, resource_status TEXT, version INTEGER, " +
            "created_at TEXT, updated_at TEXT, resource_json TEXT",
        "juno_evaluation" to
            "evaluation_id TEXT PRIMARY KEY, classification TEXT, created_at TEXT, trace_id TEXT, " +
            "evaluation_json TEXT",
        "juno_event" to
            "event_id TEXT PRIMARY KEY, event_status TEXT, version INTEGER, created_at TEXT, updated_at TEXT, " +
            "event_json TEXT",
        "juno_executive_handoff" to
            "handoff_json TEXT, tenant_id TEXT, data_classification TEXT, created_at TEXT, " +
            "handoff_id TEXT PRIMARY KEY",
        "juno_executive_run" to "run_id TEXT PRIMARY KEY, tenant_id TEXT, data_mode TEXT, completed_at TEXT, run_json TEXT",
        "juno_experiment" to
            "experiment_id TEXT PRIMARY KEY, experiment_type TEXT, experiment_status TEXT, synthetic INTEGER, " +
            "version INTEGER, created_at TEXT, updated_at TEXT, experiment_json TEXT",
        "juno_feedback_signal" to
            "signal_id TEXT PRIMARY KEY, feedback_type TEXT, signal_status TEXT, created_at TEXT, signal_json TEXT",
        "juno_feedback_theme" to
            "theme_id TEXT PRIMARY KEY, source_count INTEGER, created_at TEXT, theme_json TEXT",
        "juno_handoff" to
            "handoff_id TEXT PRIMARY KEY, target_executive TEXT, handoff_type TEXT, created_at TEXT, trace_id TEXT, " +
            "handoff_json TEXT",
        "juno_health_assessment" to
            "assessment_id TEXT PRIMARY KEY, community_id TEXT, health_state TEXT, created_at TEXT, " +
            "assessment_json TEXT",
        "juno_incentive" to
            "incentive_id TEXT PRIMARY KEY, incentive_status TEXT, created_at TEXT, incentive_json TEXT",
        "juno_interaction" to
            "interaction_id TEXT PRIMARY KEY, tenant_id TEXT, data_classification TEXT, occurred_at TEXT, interaction_json TEXT",
        "juno_lesson" to "lesson_id TEXT PRIMARY KEY, created_at TEXT, lesson_json TEXT",
        "juno_member_value" to
            "record_id TEXT PRIMARY KEY, community_id TEXT, version INTEGER, created_at TEXT, updated_at TEXT, " +
            "record_json TEXT",
        "juno_metric" to
            "metric_id TEXT PRIMARY KEY, metric_name TEXT, dimension TEXT, version INTEGER, created_at TEXT, " +
            "updated_at TEXT, metric_json TEXT",
        "juno_moderation_case" to
            "case_id TEXT PRIMARY KEY, case_type TEXT, case_status TEXT, created_at TEXT, case_json TEXT",
        "juno_objective" to
            "objective_id TEXT PRIMARY KEY, objective_type TEXT, lifecycle_stage TEXT, is_real_objective INTEGER, " +
            "created_at TEXT, updated_at TEXT, objective_json TEXT",
        "juno_organisation" to
            "organisation_id TEXT PRIMARY KEY, tenant_id TEXT, data_classification TEXT, updated_at TEXT, organisation_json TEXT",
        "juno_person" to "person_id TEXT PRIMARY KEY, tenant_id TEXT, data_classification TEXT, updated_at TEXT, person_json TEXT",
        "juno_programme" to
            "programme_id TEXT PRIMARY KEY, programme_type TEXT, programme_status TEXT, version INTEGER, " +
            "created_at TEXT, updated_at TEXT, programme_json TEXT",
        "juno_real_objective" to
            "objective_id TEXT PRIMARY KEY, community_id TEXT, title TEXT, lifecycle TEXT, " +
            "is_real_objective INTEGER, created_at TEXT, updated_at TEXT, objective_json TEXT",
        "juno_recognition" to
            "recognition_id TEXT PRIMARY KEY, recognition_type TEXT, recognition_status TEXT, created_at TEXT, " +
            "recognition_json TEXT",
        "juno_relationship" to
            "relationship_id TEXT PRIMARY KEY, tenant_id TEXT, data_classification TEXT, updated_at TEXT, relationship_json TEXT",
        "juno_reuse_matrix" to
            "matrix_id TEXT PRIMARY KEY, capability TEXT, classification TEXT, created_at TEXT, entry_json TEXT",
        "juno_reuse_receipt" to
            "receipt_id TEXT PRIMARY KEY, capability_name TEXT, duplicate_created INTEGER, created_at TEXT, " +
            "trace_id TEXT",
        "juno_risk" to
            "risk_id TEXT PRIMARY KEY, risk_type TEXT, risk_status TEXT, version INTEGER, created_at TEXT, " +
            "updated_at TEXT, risk_json TEXT",
        "juno_routed_signal" to
            "route_id TEXT PRIMARY KEY, signal_route TEXT, routing_status TEXT, created_at TEXT, signal_json TEXT",
        "juno_sentiment" to "sentiment_id TEXT PRIMARY KEY, created_at TEXT, sentiment_json TEXT",
        "juno_signal" to "signal_id TEXT PRIMARY KEY, tenant_id TEXT, data_classification TEXT, detected_at TEXT, signal_json TEXT",
        "juno_trust_safety_incident" to
            "incident_id TEXT PRIMARY KEY, incident_type TEXT, incident_status TEXT, created_at TEXT, " +
            "incident_json TEXT",
        "kill_switch_record" to
            "freeze_id TEXT PRIMARY KEY, \"switch\" TEXT, status TEXT, issued_at TEXT, record_json TEXT",
        "launch_idempotency" to "dedup_key TEXT PRIMARY KEY, operation TEXT, result_ref TEXT, created_at TEXT",
        "legal_pack" to
            "pack_id TEXT, version INTEGER, status TEXT, created_at TEXT, updated_at TEXT, pack_json TEXT, " +
            "PRIMARY KEY (pack_id, version)",
        "legal_send_gate" to
            "gate_id TEXT PRIMARY KEY, jurisdiction TEXT, status TEXT, decided_at TEXT, gate_json TEXT",
        "live_observe_cycle" to
            "cycle_id TEXT PRIMARY KEY, tenant_id TEXT, snapshot_id TEXT, status TEXT, started_at TEXT, " +
            "completed_at TEXT, correlation_id TEXT, cycle_json TEXT",
        "live_observe_denial" to
            "denial_id TEXT PRIMARY KEY, cycle_id TEXT, tenant_id TEXT, executive_id TEXT, action_class TEXT, " +
            "created_at TEXT, correlation_id TEXT, denial_json TEXT",
        "live_observe_output" to
            "output_id TEXT PRIMARY KEY, cycle_id TEXT, snapshot_id TEXT, tenant_id TEXT, executive_id TEXT, " +
            "created_at TEXT, correlation_id TEXT, output_json TEXT",
        "live_observe_snapshot" to
            "snapshot_id TEXT PRIMARY KEY, tenant_id TEXT, source_system TEXT, status TEXT, observed_at TEXT, " +
            "received_at TEXT, correlation_id TEXT, snapshot_json TEXT",
        "local_tenant_map" to
            "local_tenant_id TEXT PRIMARY KEY, account_id TEXT, cloud_tenant_id TEXT, mapped_at TEXT",
        "mail_auth_result" to
            "result_id TEXT PRIMARY KEY, provider_message_id TEXT, spf TEXT, dkim TEXT, dmarc TEXT, " +
            "dmarc_policy TEXT, observed_at TEXT, result_json TEXT",
        "message" to
            "id TEXT PRIMARY KEY, conversation_id TEXT, seq INTEGER, author_id TEXT, author_kind TEXT, kind TEXT, " +
            "body TEXT, created_at TEXT, message_json TEXT, UNIQUE (conversation_id, seq)",
        "missed_run_recovery" to
            "recovery_id TEXT PRIMARY KEY, schedule_id TEXT, missed_run_id TEXT, recovery_action TEXT, " +
            "created_at TEXT, recovery_json TEXT",
        "mission_cell" to
            "mission_cell_id TEXT PRIMARY KEY, parent_objective_id TEXT, branch_id TEXT, generation INTEGER, " +
            "status TEXT, created_at TEXT, cell_json TEXT",
        "model_assignment" to
            "id TEXT PRIMARY KEY, level TEXT NOT NULL, agent_definition_id TEXT, conversation_id TEXT, " +
            "instruction_id TEXT, model_id TEXT NOT NULL, created_at TEXT NOT NULL",
        "model_assignment_action" to
            "idempotency_key TEXT PRIMARY KEY, fingerprint TEXT, assignment_id TEXT, level TEXT, model_id TEXT, " +
            "agent_definition_id TEXT, conversation_id TEXT, assigned_at TEXT, created_at TEXT",
        "model_definition" to
            "id TEXT PRIMARY KEY, provider_id TEXT NOT NULL, provider_type TEXT NOT NULL, " +
            "provider_label TEXT NOT NULL, model_id TEXT NOT NULL, display_name TEXT NOT NULL, " +
            "execution_location TEXT NOT NULL, privacy_classification TEXT NOT NULL, " +
            "streaming INTEGER NOT NULL DEFAULT 0, tool_call INTEGER NOT NULL DEFAULT 0, " +
            "vision INTEGER NOT NULL DEFAULT 0, structured_output INTEGER NOT NULL DEFAULT 0, " +
            "embedding INTEGER NOT NULL DEFAULT 0, coding_suitable INTEGER NOT NULL DEFAULT 0, " +
            "context_capacity INTEGER, estimated_latency_ms INTEGER, cost_metadata TEXT, " +
            "enabled INTEGER NOT NULL DEFAULT 1, available INTEGER NOT NULL DEFAULT 0, " +
            "health_status TEXT NOT NULL DEFAULT 'UNAVAILABLE', last_health_check TEXT, failure_reason TEXT, " +
            "user_display_name_override TEXT, revision INTEGER NOT NULL DEFAULT 1, created_at TEXT NOT NULL, " +
            "updated_at TEXT NOT NULL",
        "model_research_record" to "model TEXT PRIMARY KEY, provider TEXT, record_json TEXT",
        "model_test_history" to
            "id TEXT PRIMARY KEY, model_id TEXT NOT NULL, success INTEGER NOT NULL, response_preview TEXT NOT NULL, " +
            "latency_ms INTEGER, failure_reason TEXT, created_at TEXT NOT NULL",
        "model_workload" to
            "workload_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL, " +
            "task_class TEXT NOT NULL, provider TEXT NOT NULL, model TEXT NOT NULL, quality_result TEXT NOT NULL, " +
            "direct_cost_usd REAL NOT NULL, occurred_at TEXT NOT NULL, workload_json TEXT NOT NULL",
        "module_audit_record" to
            "id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, module_id TEXT NOT NULL, \"action\" TEXT NOT NULL, " +
            "actor TEXT NOT NULL, summary TEXT NOT NULL, recorded_at TEXT NOT NULL",
        "module_bundle" to
            "id TEXT PRIMARY KEY, \"key\" TEXT NOT NULL, name TEXT NOT NULL, description TEXT NOT NULL DEFAULT '', " +
            "status TEXT NOT NULL DEFAULT 'DRAFT', visibility TEXT NOT NULL DEFAULT 'PUBLIC', currency TEXT, " +
            "monthly_amount_minor INTEGER, annual_amount_minor INTEGER, trial_days INTEGER, " +
            "is_public INTEGER NOT NULL DEFAULT 1, sort_order INTEGER NOT NULL DEFAULT 0, created_at TEXT NOT NULL, " +
            "updated_at TEXT NOT NULL, UNIQUE (\"key\")",
        "module_bundle_member" to
            "bundle_id TEXT NOT NULL, module_id TEXT NOT NULL, sort_order INTEGER NOT NULL DEFAULT 0, " +
            "PRIMARY KEY (bundle_id, module_id)",
        "module_capability" to
            "id TEXT PRIMARY KEY, module_id TEXT, \"key\" TEXT, name TEXT, write INTEGER, description TEXT",
        "module_definition" to
            "id TEXT PRIMARY KEY, \"key\" TEXT, name TEXT, description TEXT, category TEXT, provider TEXT, " +
            "connector_type TEXT, version_major INTEGER, version_minor INTEGER, version_patch INTEGER, " +
            "lifecycle_status TEXT, entitlement_mode TEXT, billing_metric TEXT, price_reference TEXT, " +
            "risk_metadata TEXT, created_at TEXT, updated_at TEXT",
        "module_operation" to
            "operation_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, module_id TEXT NOT NULL, " +
            "connection_id TEXT NOT NULL, capability_key TEXT NOT NULL, operation_key TEXT, caller_id TEXT NOT NULL, " +
            "caller_type TEXT NOT NULL, status TEXT NOT NULL, error TEXT, error_message TEXT, " +
            "idempotency_key TEXT NOT NULL, correlation_id TEXT NOT NULL, approval_id TEXT, evidence_id TEXT, " +
            "retry_after_millis INTEGER, result_summary TEXT, input_json TEXT, created_at TEXT NOT NULL, " +
            "updated_at TEXT NOT NULL",
        "module_operation_evidence" to
            "evidence_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, module_id TEXT NOT NULL, " +
            "connection_id TEXT NOT NULL, capability_key TEXT NOT NULL, operation_key TEXT NOT NULL, " +
            "correlation_id TEXT NOT NULL, caller_id TEXT NOT NULL, provider_entity_refs TEXT, " +
            "result_summary TEXT NOT NULL, result_hash TEXT NOT NULL, occurred_at TEXT NOT NULL",
        "module_tenant" to
            "id TEXT PRIMARY KEY, \"key\" TEXT NOT NULL, display_name TEXT NOT NULL, workspace_id TEXT NOT NULL, " +
            "is_default INTEGER NOT NULL DEFAULT 0, created_at TEXT NOT NULL, updated_at TEXT NOT NULL, " +
            "UNIQUE (\"key\")",
        "module_usage_record" to
            "id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, connection_id TEXT NOT NULL, agent_id TEXT, " +
            "operation_key TEXT NOT NULL, billing_metric TEXT NOT NULL, units INTEGER NOT NULL DEFAULT 0, " +
            "recorded_at TEXT NOT NULL",
        "mt_config" to
            "id TEXT PRIMARY KEY, root_dir TEXT, mode TEXT, allowed_subdirs TEXT, auto_publication_rules TEXT, " +
            "indexing_enabled INTEGER, search_enabled INTEGER, created_at TEXT, updated_at TEXT",
        "mt_conflict" to
            "id TEXT PRIMARY KEY, record_id TEXT, conflict_type TEXT, local_content_hash TEXT, " +
            "external_content_hash TEXT, candidates_json TEXT, detected_at TEXT, resolved_at TEXT, resolution TEXT, " +
            "resolved_by TEXT, state TEXT",
        "mt_permission" to
            "id TEXT PRIMARY KEY, agent_id TEXT, capability TEXT, workspace_id TEXT, restricted_record_ids TEXT, " +
            "granted_at TEXT, revoked_at TEXT, granted_by TEXT",
        "mt_publication_approval" to
            "id TEXT PRIMARY KEY, record_id TEXT, publication_kind TEXT, source_type TEXT, source_id TEXT, " +
            "requested_by TEXT, state TEXT, decided_by TEXT, reason TEXT, created_at TEXT, decided_at TEXT",
        "mt_record" to
            "id TEXT PRIMARY KEY, schema_version INTEGER, type TEXT, title TEXT, summary TEXT, body TEXT, " +
            "state TEXT, owner TEXT, workspace_id TEXT, tags TEXT, source_type TEXT, source_refs TEXT, " +
            "related_conversation_ids TEXT, related_message_ids TEXT, related_instruction_ids TEXT, " +
            "related_session_ids TEXT, related_agent_ids TEXT, related_skill_version_ids TEXT, " +
            "related_repository_ids TEXT, related_commit_checkpoint_ids TEXT, freshness TEXT, created_at TEXT, " +
            "updated_at TEXT, effective_at TEXT, freshness_at TEXT, review_after_at TEXT, expires_at TEXT, " +
            "supersedes_record_id TEXT, superseded_by_record_id TEXT, content_hash TEXT, file_ref TEXT, " +
            "version INTEGER",
        "mt_reference" to
            "id TEXT PRIMARY KEY, record_id TEXT, referencing_entity_type TEXT, referencing_entity_id TEXT, " +
            "relationship_type TEXT, relevance_reason TEXT, created_by TEXT, created_at TEXT, last_used_at TEXT, " +
            "access_count INTEGER, active INTEGER, workspace_id TEXT",
        "nettstay_shadow_evaluation" to
            "evaluation_id TEXT PRIMARY KEY, run_id TEXT, proposal_id TEXT, tenant_id TEXT, measured_at TEXT, " +
            "evaluation_json TEXT",
        "nettstay_shadow_proposal" to
            "proposal_id TEXT PRIMARY KEY, run_id TEXT, tenant_id TEXT, executive_id TEXT, created_at TEXT, " +
            "proposal_json TEXT",
        "nettstay_shadow_readiness" to
            "readiness_id TEXT PRIMARY KEY, tenant_id TEXT, observe_cycle_id TEXT, snapshot_id TEXT, " +
            "recorded_at TEXT, evidence_digest TEXT, readiness_json TEXT",
        "nettstay_shadow_run" to
            "run_id TEXT PRIMARY KEY, tenant_id TEXT, observe_cycle_id TEXT, snapshot_id TEXT, status TEXT, " +
            "started_at TEXT, completed_at TEXT, correlation_id TEXT, run_json TEXT",
        "nettstay_shadow_state" to "tenant_id TEXT PRIMARY KEY, status TEXT, updated_at TEXT, state_json TEXT",
        "nz_uema_section_verification" to
            "verification_id TEXT PRIMARY KEY, section TEXT, authority TEXT, date_verified TEXT, confidence INTEGER, " +
            "recorded_at TEXT, verification_json TEXT",
        "oauth_attempt" to
            "attempt_id TEXT PRIMARY KEY, tenant_id TEXT, module_id TEXT, connection_id TEXT, state_hash TEXT, " +
            "pkce_verifier_secret_ref TEXT, redirect_uri TEXT, expires_at TEXT, expires_at_ms INTEGER, " +
            "consumed_at TEXT, created_at TEXT",
        "operator_authority_record" to
            "authority_id TEXT PRIMARY KEY, authority_type TEXT, status TEXT, precedence TEXT, issued_by TEXT, " +
            "issued_at TEXT, record_json TEXT",
        "operator_controlled_simulation" to
            "simulation_id TEXT PRIMARY KEY, outreach_intent_id TEXT, sent_to_operator_mailbox TEXT, sent_at TEXT, " +
            "transmission_classification TEXT, record_json TEXT",
        "ops_component_check" to
            "component TEXT NOT NULL, tenant_id TEXT NOT NULL DEFAULT '', state TEXT NOT NULL DEFAULT 'UNKNOWN', " +
            "readiness INTEGER NOT NULL DEFAULT 0, latency_ms INTEGER NOT NULL DEFAULT -1, " +
            "detail TEXT NOT NULL DEFAULT '', last_success_at TEXT, last_failure_at TEXT, checked_at TEXT NOT NULL, " +
            "PRIMARY KEY (component, tenant_id)",
        "ops_incident" to
            "incident_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, severity TEXT NOT NULL, title TEXT NOT NULL, " +
            "affected_components TEXT NOT NULL DEFAULT '[]', state TEXT NOT NULL DEFAULT 'OPEN', " +
            "owner TEXT NOT NULL DEFAULT '', containment TEXT NOT NULL DEFAULT '', " +
            "root_cause TEXT NOT NULL DEFAULT '', lesson TEXT NOT NULL DEFAULT '', detected_at TEXT NOT NULL, " +
            "resolved_at TEXT, updated_at TEXT NOT NULL",
        "ops_incident_event" to
            "event_id TEXT PRIMARY KEY, incident_id TEXT NOT NULL, tenant_id TEXT NOT NULL, " +
            "event_type TEXT NOT NULL, actor TEXT NOT NULL DEFAULT '', detail TEXT NOT NULL DEFAULT '', " +
            "created_at TEXT NOT NULL",
        "ops_notification" to
            "notification_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, dedup_key TEXT NOT NULL, " +
            "severity TEXT NOT NULL, category TEXT NOT NULL, subject TEXT NOT NULL, body TEXT NOT NULL DEFAULT '', " +
            "source_kind TEXT NOT NULL DEFAULT '', source_id TEXT NOT NULL DEFAULT '', " +
            "status TEXT NOT NULL DEFAULT 'OPEN', occurrence_count INTEGER NOT NULL DEFAULT 1, " +
            "first_at TEXT NOT NULL, last_at TEXT NOT NULL, delivered_at TEXT, acknowledged_at TEXT, resolved_at TEXT",
        "ops_release" to
            "release_id TEXT PRIMARY KEY, component TEXT NOT NULL, version TEXT NOT NULL DEFAULT '', " +
            "source_sha TEXT NOT NULL DEFAULT '', image_digest TEXT NOT NULL DEFAULT '', " +
            "revision TEXT NOT NULL DEFAULT '', initiator TEXT NOT NULL DEFAULT '', " +
            "status TEXT NOT NULL DEFAULT 'DEPLOYED', health TEXT NOT NULL DEFAULT 'UNKNOWN', " +
            "deployed_at TEXT NOT NULL, rolled_back_at TEXT, rollback_target TEXT NOT NULL DEFAULT '', latest INTEGER",
        "ops_support_item" to
            "support_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, source TEXT NOT NULL DEFAULT 'OPERATOR', " +
            "category TEXT NOT NULL DEFAULT 'GENERAL', priority TEXT NOT NULL DEFAULT 'P3', title TEXT NOT NULL, " +
            "detail TEXT NOT NULL DEFAULT '', state TEXT NOT NULL DEFAULT 'OPEN', owner TEXT NOT NULL DEFAULT '', " +
            "resolution TEXT NOT NULL DEFAULT '', lesson_ref TEXT NOT NULL DEFAULT '', " +
            "evidence_id TEXT NOT NULL DEFAULT '', created_at TEXT NOT NULL, updated_at TEXT NOT NULL, " +
            "resolved_at TEXT",
        "orion_brief" to
            "brief_id TEXT PRIMARY KEY, type TEXT, title TEXT, audience_json TEXT, facts_json TEXT, " +
            "inferences_json TEXT, contradictions_json TEXT, confidence_summary TEXT, recommendation_ref TEXT, " +
            "scope TEXT, approved_by TEXT, evidence_refs_json TEXT, obsidian_path TEXT, published_at TEXT, " +
            "brief_json TEXT",
        "orion_competitor_change" to
            "change_id TEXT PRIMARY KEY, tenant_id TEXT, competitor_entity_id TEXT, competitor_name TEXT, " +
            "change_type TEXT, severity TEXT, headline TEXT, summary TEXT, commercial_impact TEXT, " +
            "recommended_response TEXT, confidence_band TEXT, evidence_refs_json TEXT, source_ids_json TEXT, " +
            "detected_at TEXT, data_classification TEXT, change_json TEXT",
        "orion_contradiction_ref" to
            "contradiction_ref TEXT PRIMARY KEY, evidence_a TEXT, evidence_b TEXT, reason TEXT, severity TEXT, " +
            "lowers_confidence INTEGER, blocks_claim INTEGER",
        "orion_evidence" to
            "evidence_id TEXT PRIMARY KEY, source_ref TEXT, intelligence_type TEXT, observation TEXT, " +
            "content_locator TEXT, collected_at TEXT, validation_outcome TEXT, validation_notes TEXT, " +
            "lineage_json TEXT, freshness TEXT, confidence TEXT, affected_executives_json TEXT, " +
            "related_topics_json TEXT, risk TEXT, status TEXT, created_at TEXT, version INTEGER, superseded_by TEXT, " +
            "evidence_json TEXT",
        "orion_evidence_item" to
            "evidence_id TEXT PRIMARY KEY, tenant_id TEXT, source_id TEXT, canonical_evidence_code TEXT, " +
            "domain TEXT, title TEXT, excerpt_or_observation TEXT, content_locator TEXT, fact_kind TEXT, " +
            "outcome TEXT, confidence_band REAL, freshness_state TEXT, captured_at TEXT, expires_at TEXT, " +
            "superseded_by TEXT, data_classification TEXT, created_by TEXT, evidence_json TEXT",
        "orion_executive_handoff" to
            "handoff_id TEXT PRIMARY KEY, tenant_id TEXT, source_executive TEXT, target_executive TEXT, " +
            "handoff_category TEXT, entity_id TEXT, entity_name TEXT, recommendation_id TEXT, signal_id TEXT, " +
            "subject TEXT, intelligence_summary TEXT, recommended_action TEXT, confidence_band TEXT, " +
            "confidence_score REAL, evidence_refs_json TEXT, source_ids_json TEXT, status TEXT, outcome_notes TEXT, " +
            "data_classification TEXT, created_by TEXT, created_at TEXT, acknowledged_at TEXT, handoff_json TEXT",
        "orion_executive_run" to
            "run_id TEXT PRIMARY KEY, tenant_id TEXT, executive_id TEXT, trigger_type TEXT, tool_name TEXT, " +
            "research_domain TEXT, data_mode TEXT, sources_inspected INTEGER, claims_evaluated INTEGER, " +
            "contradictions_detected INTEGER, signals_detected INTEGER, recommendations_produced INTEGER, " +
            "handoffs_created INTEGER, decision_outcome TEXT, approval_state TEXT, duration_ms INTEGER, " +
            "provider TEXT, model_id TEXT, input_tokens INTEGER, output_tokens INTEGER, estimated_cost_usd REAL, " +
            "evidence_refs_json TEXT, correlation_id TEXT, actor_id TEXT, summary TEXT, started_at TEXT, " +
            "completed_at TEXT, run_json TEXT",
        "orion_explain_why" to
            "explain_id TEXT PRIMARY KEY, recommendation_ref TEXT, observation TEXT, supporting_evidence_json TEXT, " +
            "reasoning TEXT, alternatives_json TEXT, rejected_options_json TEXT, confidence_score REAL, " +
            "confidence_band TEXT, confidence_explanation TEXT, risk TEXT, unknowns_json TEXT, why_now TEXT, " +
            "assumptions_json TEXT, retrieval_receipt_ref TEXT, created_at TEXT, explain_json TEXT",
        "orion_intelligence_claim" to
            "claim_id TEXT PRIMARY KEY, tenant_id TEXT, canonical_code TEXT, domain TEXT, entity_id TEXT, " +
            "title TEXT, claim_statement TEXT, fact_kind TEXT, confidence_band TEXT, confidence_score REAL, " +
            "confidence_rationale TEXT, freshness_state TEXT, is_self_observed INTEGER, has_contradiction INTEGER, " +
            "contradiction_summary TEXT, supporting_evidence_ids_json TEXT, contradicting_evidence_ids_json TEXT, " +
            "source_ids_json TEXT, status TEXT, superseded_by TEXT, data_classification TEXT, created_by TEXT, " +
            "created_at TEXT, updated_at TEXT, claim_json TEXT",
        "orion_intelligence_record" to
            "record_id TEXT PRIMARY KEY, intelligence_type TEXT, fact_kind TEXT, observation TEXT, " +
            "supporting_evidence_json TEXT, contradicting_evidence_json TEXT, unknowns_json TEXT, " +
            "confidence_score REAL, confidence_band TEXT, confidence_explanation TEXT, confidence_factors_json TEXT, " +
            "freshness TEXT, source_attribution_json TEXT, affected_executives_json TEXT, " +
            "related_objectives_json TEXT, related_decisions_json TEXT, recommended_action TEXT, risk TEXT, " +
            "related_topics_json TEXT, owner TEXT, lineage_json TEXT, status TEXT, created_at TEXT, updated_at TEXT, " +
            "version INTEGER, superseded_by TEXT, record_json TEXT",
        "orion_intelligence_signal" to
            "signal_id TEXT PRIMARY KEY, tenant_id TEXT, signal_direction TEXT, signal_category TEXT, domain TEXT, " +
            "entity_id TEXT, entity_name TEXT, severity TEXT, confidence_band TEXT, confidence_score REAL, " +
            "title TEXT, what_happened TEXT, why_it_matters TEXT, recommended_next_step TEXT, " +
            "target_executives_json TEXT, evidence_refs_json TEXT, source_ids_json TEXT, status TEXT, " +
            "data_classification TEXT, detected_at TEXT, updated_at TEXT, signal_json TEXT",
        "orion_intelligence_source" to
            "source_id TEXT PRIMARY KEY, tenant_id TEXT, canonical_source_code TEXT, display_name TEXT, " +
            "source_type TEXT, trust_level TEXT, rights_posture TEXT, collection_method TEXT, locator TEXT, " +
            "cost_category REAL, freshness_state TEXT, refresh_frequency_hours INTEGER, last_validated_at TEXT, " +
            "status TEXT, data_classification TEXT, created_by TEXT, created_at TEXT, updated_at TEXT, " +
            "source_json TEXT",
        "orion_proof_objective" to
            "objective_id TEXT PRIMARY KEY, title TEXT, description TEXT, bounded_scope TEXT, " +
            "is_real_objective INTEGER, assigned_by TEXT, created_at TEXT, objective_json TEXT",
        "orion_real_objective" to
            "objective_id TEXT PRIMARY KEY, title TEXT, description TEXT, objective_scope TEXT, " +
            "acceptance_criteria_json TEXT, research_questions_json TEXT, assigned_by TEXT, status TEXT, " +
            "is_real_objective INTEGER, created_at TEXT, updated_at TEXT, completed_at TEXT, objective_json TEXT",
        "orion_recommendation" to
            "recommendation_id TEXT PRIMARY KEY, type TEXT, description TEXT, evidence_refs_json TEXT, " +
            "confidence_score REAL, confidence_band TEXT, confidence_explanation TEXT, confidence_factors_json TEXT, " +
            "priority TEXT, owner TEXT, state TEXT, affected_executives_json TEXT, expected_benefit TEXT, " +
            "expected_risk TEXT, estimated_cost TEXT, required_approvals_json TEXT, required_evidence_json TEXT, " +
            "review_date TEXT, explain_why_ref TEXT, intelligence_refs_json TEXT, created_at TEXT, updated_at TEXT, " +
            "version INTEGER, recommendation_json TEXT",
        "orion_reuse_matrix" to
            "matrix_id TEXT PRIMARY KEY, capabilities_json TEXT, reused_as_is_json TEXT, extended_json TEXT, " +
            "new_built_json TEXT, duplicates_avoided_json TEXT, do_not_touch_json TEXT, published_at TEXT, " +
            "matrix_json TEXT",
        "orion_source" to
            "source_id TEXT PRIMARY KEY, owner TEXT, source_type TEXT, trust_level TEXT, collection_method TEXT, " +
            "refresh_frequency_hours INTEGER, terms_of_use TEXT, last_validated_at TEXT, lineage_json TEXT, " +
            "confidence TEXT, display_name TEXT, locator TEXT, cost_category TEXT, access_credentials_ref TEXT, " +
            "status TEXT, created_at TEXT, updated_at TEXT, version INTEGER, superseded_by TEXT, source_json TEXT",
        "orion_strategic_recommendation" to
            "recommendation_id TEXT PRIMARY KEY, tenant_id TEXT, canonical_code TEXT, target_executive TEXT, " +
            "recommendation_type TEXT, priority TEXT, confidence_band TEXT, confidence_score REAL, title TEXT, " +
            "summary TEXT, what_is_happening TEXT, why_it_is_happening TEXT, what_colter_should_do TEXT, " +
            "options_considered_json TEXT, risks_and_tradeoffs_json TEXT, what_would_change_view TEXT, " +
            "approval_required INTEGER, approval_state TEXT, status TEXT, explain_why_id TEXT, " +
            "evidence_refs_json TEXT, source_ids_json TEXT, data_classification TEXT, created_by TEXT, " +
            "created_at TEXT, updated_at TEXT, recommendation_json TEXT",
        "orion_tracked_entity" to
            "entity_id TEXT PRIMARY KEY, tenant_id TEXT, canonical_code TEXT, entity_category TEXT, name TEXT, " +
            "vendor_or_authority TEXT, relationship_classification TEXT, positioning_or_scope TEXT, " +
            "pricing_model_summary TEXT, price_range_summary TEXT, strengths_json TEXT, weaknesses_json TEXT, " +
            "strategic_implication REAL, confidence_band REAL, confidence_score REAL, freshness_state TEXT, " +
            "fact_kind TEXT, is_self_observed INTEGER, evidence_refs_json TEXT, source_ids_json TEXT, status TEXT, " +
            "data_classification TEXT, last_reviewed_at TEXT, created_at TEXT, updated_at TEXT, entity_json TEXT",
        "outbound_action" to
            "action_id TEXT PRIMARY KEY, tenant_id TEXT, prospect_id TEXT, recipient TEXT, status TEXT, " +
            "thread_id TEXT, provider_message_id TEXT, body_hash TEXT, purpose TEXT, created_at TEXT, " +
            "action_json TEXT",
        "outreach_intent_record" to
            "outreach_intent_id TEXT PRIMARY KEY, company TEXT, status TEXT, mission_cell_id TEXT, " +
            "content_hash TEXT, created_at TEXT, record_json TEXT",
        "outreach_record" to
            "outreach_id TEXT PRIMARY KEY, prospect_id TEXT, channel TEXT, sent INTEGER, created_at TEXT, " +
            "outreach_json TEXT",
        "pending_approval" to
            "approval_id TEXT PRIMARY KEY, objective_id TEXT, status TEXT, created_at TEXT, approval_json TEXT",
        "pending_task" to
            "task_id TEXT PRIMARY KEY, objective_id TEXT, status TEXT, created_at TEXT, task_json TEXT",
        "pipeline_transition" to
            "transition_id TEXT PRIMARY KEY, prospect_id TEXT, from_stage TEXT, to_stage TEXT, actor TEXT, " +
            "occurred_at TEXT, transition_json TEXT",
        "portfolio_priority" to
            "priority_id TEXT PRIMARY KEY, objective_id TEXT NOT NULL, \"rank\" INTEGER NOT NULL, " +
            "created_at TEXT NOT NULL, priority_json TEXT NOT NULL",
        "prepared_outbound_message" to
            "prepared_message_id TEXT PRIMARY KEY, outreach_intent_id TEXT, subject_hash TEXT, plain_text_hash TEXT, " +
            "html_hash TEXT, prepared_at TEXT, record_json TEXT",
        "pricing_experiment" to
            "experiment_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL, " +
            "offer TEXT NOT NULL, list_price REAL NOT NULL, currency TEXT NOT NULL, created_at TEXT NOT NULL, " +
            "experiment_json TEXT NOT NULL",
        "processed_event" to
            "event_id TEXT PRIMARY KEY, event_type TEXT, processed_by_session_id TEXT, processed_at TEXT, " +
            "trace_id TEXT",
        "prompt_execution_receipt" to
            "receipt_id TEXT PRIMARY KEY, prompt_id TEXT NOT NULL, prompt_number INTEGER NOT NULL, " +
            "prompt_version INTEGER NOT NULL, content_hash TEXT NOT NULL, authority_valid INTEGER NOT NULL, " +
            "dependency_valid INTEGER NOT NULL, invoking_identity TEXT NOT NULL, issue_id TEXT, branch TEXT, " +
            "base_commit TEXT, start_timestamp TEXT NOT NULL, completion_timestamp TEXT, repository TEXT, " +
            "executive_association TEXT, final_classification TEXT NOT NULL, next_allowed_prompt TEXT, " +
            "trace_id TEXT NOT NULL, receipt_json TEXT NOT NULL, content_hash_payload TEXT NOT NULL",
        "prompt_registry" to
            "prompt_id TEXT NOT NULL, prompt_number INTEGER NOT NULL, canonical_title TEXT NOT NULL, " +
            "short_purpose TEXT NOT NULL, full_content_reference TEXT NOT NULL, version INTEGER NOT NULL, " +
            "content_hash TEXT NOT NULL, authority_status TEXT NOT NULL, execution_status TEXT NOT NULL, " +
            "related_executive TEXT, category TEXT NOT NULL, runtime_proof_required INTEGER NOT NULL DEFAULT 0, " +
            "approved_by TEXT, approval_date TEXT, effective_date TEXT, supersedes TEXT, superseded_by TEXT, " +
            "created_at TEXT NOT NULL, updated_at TEXT NOT NULL, review_date TEXT, " +
            "retention_status TEXT NOT NULL DEFAULT 'ACTIVE', schema_version INTEGER NOT NULL DEFAULT 1, " +
            "definition_json TEXT NOT NULL, PRIMARY KEY (prompt_id, version)",
        "prompt_roadmap" to
            "roadmap_item_id TEXT PRIMARY KEY, prompt_id TEXT NOT NULL, sequence_position INTEGER NOT NULL, " +
            "executive TEXT, phase TEXT NOT NULL, status TEXT NOT NULL, dependencies TEXT NOT NULL DEFAULT '', " +
            "required_approvals TEXT NOT NULL DEFAULT '', evidence TEXT NOT NULL DEFAULT '', blocked_reason TEXT, " +
            "next_permitted_entries TEXT NOT NULL DEFAULT '', created_at TEXT NOT NULL",
        "proof_idempotency" to "idem_key TEXT PRIMARY KEY, result TEXT",
        "prospect" to
            "prospect_id TEXT PRIMARY KEY, domain TEXT, company_name TEXT, stage TEXT, outreach_status TEXT, " +
            "outreach_eligibility TEXT, independence TEXT, created_at TEXT, updated_at TEXT, prospect_json TEXT",
        "prospect_consent_evidence" to
            "evidence_id TEXT PRIMARY KEY, prospect_id TEXT, recipient_address TEXT, consent_type TEXT, status TEXT, " +
            "eligibility TEXT, verified_at TEXT, evidence_json TEXT",
        "provider_action" to
            "idempotency_key TEXT PRIMARY KEY, action_type TEXT, fingerprint TEXT, provider_id TEXT, " +
            "result_json TEXT, created_at TEXT",
        "provider_config" to
            "id TEXT PRIMARY KEY, type TEXT NOT NULL, label TEXT NOT NULL, endpoint TEXT, " +
            "execution_location TEXT NOT NULL, privacy_classification TEXT NOT NULL, " +
            "enabled INTEGER NOT NULL DEFAULT 1, health_status TEXT NOT NULL DEFAULT 'UNAVAILABLE', " +
            "last_health_check TEXT, failure_reason TEXT, credential_ref TEXT, deployment_name TEXT, " +
            "revision INTEGER NOT NULL DEFAULT 1, created_at TEXT NOT NULL, updated_at TEXT NOT NULL",
        "provider_credential_removal" to "storage_key TEXT PRIMARY KEY, credential_ref TEXT, completed_at TEXT",
        "provisioned_tenant" to
            "tenant_id TEXT PRIMARY KEY, display_name TEXT, entra_tenant_id TEXT, created_at TEXT, status TEXT",
        "provisioning_transition" to
            "transition_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, executive_id TEXT NOT NULL, from_state TEXT, " +
            "to_state TEXT NOT NULL, actor TEXT NOT NULL, occurred_at TEXT NOT NULL, transition_json TEXT NOT NULL",
        "quick_chat_run" to "run_json TEXT, id TEXT PRIMARY KEY",
        "reality_merge_request" to
            "merge_request_id TEXT PRIMARY KEY, branch_id TEXT, claim_class TEXT, evidence_tier TEXT, decision TEXT, " +
            "requested_at TEXT, request_json TEXT",
        "reassignment_history" to
            "id TEXT PRIMARY KEY, agent_run_id TEXT, from_agent_id TEXT, to_agent_id TEXT, reason TEXT, " +
            "occurred_at TEXT",
        "reinvestment_entry" to
            "entry_id TEXT PRIMARY KEY, tenant_id TEXT, decision TEXT, recorded_at TEXT, entry_json TEXT",
        "remote_conversation_scope" to
            "conversation_id TEXT PRIMARY KEY, account_id TEXT, tenant_id TEXT, host_id TEXT, workspace_id TEXT, " +
            "creation_fingerprint TEXT, created_at TEXT",
        "remote_device_action" to
            "\"key\" TEXT PRIMARY KEY, request_fingerprint TEXT, device_id TEXT, \"action\" TEXT, result_state TEXT, " +
            "result_revision INTEGER, result_changed INTEGER, result_updated_at TEXT, error_code TEXT, " +
            "error_message TEXT, created_at TEXT",
        "remote_device_trust" to
            "device_id TEXT PRIMARY KEY, host_id TEXT, display_name TEXT, lan_allowed INTEGER, " +
            "remote_allowed INTEGER, remote_approvals INTEGER, remote_attachments INTEGER, " +
            "biometric_required INTEGER, credential_state TEXT, device_public_key_b64 TEXT, device_fingerprint TEXT, " +
            "device_credential_version INTEGER, paired_at TEXT, updated_at TEXT, revision INTEGER DEFAULT 1, " +
            "suspended_at TEXT, revoked_at TEXT, active_remote_session TEXT, last_remote_connection TEXT, " +
            "last_lan_connection TEXT",
        "remote_host_identity" to
            "host_id TEXT PRIMARY KEY, id TEXT, public_identity_key TEXT, signature_algorithm TEXT, " +
            "key_version INTEGER, fingerprint TEXT, secure_store_ref TEXT, created_at TEXT, rotated_at TEXT, " +
            "updated_at TEXT",
        "remote_host_registration" to
            "id TEXT PRIMARY KEY, host_id TEXT, enabled INTEGER, relay_endpoint TEXT, allowed_device_ids TEXT, " +
            "protocol_version INTEGER, credential_state TEXT, registered_at TEXT, updated_at TEXT, " +
            "last_credential_rotation TEXT, rotation_due_at TEXT, last_remote_connection TEXT, last_lan_connection TEXT",
        "rendered_artifact" to
            "rendered_artifact_id TEXT PRIMARY KEY, specification_id TEXT, tenant_id TEXT, renderer_id TEXT, " +
            "content_hash TEXT, created_at TEXT, rendered_json TEXT",
        "repository_registry" to
            "id TEXT PRIMARY KEY, canonical_path TEXT, display_name TEXT, remote_url TEXT, registered_at TEXT, " +
            "updated_at TEXT, default_branch TEXT, last_head_sha TEXT, last_branch TEXT, last_clean INTEGER, " +
            "last_synced_at TEXT",
        "rhys_commercial_account" to
            "account_id TEXT PRIMARY KEY, tenant_id TEXT, customer_id TEXT, legal_name TEXT, display_name TEXT, " +
            "segment TEXT, industry TEXT, country TEXT, website TEXT, account_status TEXT, icp_fit_score INTEGER, " +
            "readiness_score INTEGER, relationship_warmth TEXT, current_footprint_summary TEXT, " +
            "expansion_potential_minor INTEGER, currency TEXT, owner_id TEXT, data_classification TEXT, " +
            "source_ref TEXT, created_at TEXT, updated_at TEXT, account_json TEXT",
        "rhys_executive_run" to
            "run_id TEXT PRIMARY KEY, tenant_id TEXT, trigger_type TEXT, data_mode TEXT, accounts_analysed INTEGER, " +
            "opportunities_analysed INTEGER, signals_generated INTEGER, recommendations_produced INTEGER, " +
            "approvals_requested INTEGER, run_outcome TEXT, duration_ms INTEGER, correlation_id TEXT, actor_id TEXT, " +
            "summary TEXT, started_at TEXT, completed_at TEXT, run_json TEXT",
        "rhys_forecast_snapshot" to
            "snapshot_id TEXT PRIMARY KEY, tenant_id TEXT, data_mode TEXT, currency TEXT, " +
            "verified_contracted_revenue_minor INTEGER, invoiced_revenue_minor INTEGER, " +
            "collected_revenue_minor INTEGER, committed_pipeline_minor INTEGER, weighted_pipeline_minor INTEGER, " +
            "unweighted_pipeline_minor INTEGER, upside_pipeline_minor INTEGER, at_risk_revenue_minor INTEGER, " +
            "renewal_exposure_minor INTEGER, truthfulness_note TEXT, assumptions_json TEXT, evidence_refs_json TEXT, " +
            "captured_at TEXT, snapshot_json TEXT",
        "rhys_inbound_lead" to
            "lead_id TEXT PRIMARY KEY, tenant_id TEXT, account_id TEXT, company_name TEXT, contact_name TEXT, " +
            "contact_email TEXT, source_channel TEXT, intent_signal TEXT, recommended_offer_key TEXT, " +
            "qualification_score INTEGER, status TEXT, converted_opportunity_id TEXT, data_classification TEXT, " +
            "captured_at TEXT, updated_at TEXT, lead_json TEXT",
        "rhys_next_best_action" to
            "action_id TEXT PRIMARY KEY, tenant_id TEXT, account_id TEXT, opportunity_id TEXT, signal_id TEXT, " +
            "title TEXT, action_type TEXT, urgency TEXT, priority_rank INTEGER, " +
            "expected_revenue_impact_minor INTEGER, currency TEXT, confidence_score REAL, evidence_refs_json TEXT, " +
            "why_now TEXT, recommended_owner TEXT, suggested_message_or_step TEXT, approval_required INTEGER, " +
            "approval_status TEXT, approved_by TEXT, status TEXT, data_classification TEXT, created_at TEXT, " +
            "updated_at TEXT, action_json TEXT",
        "rhys_opportunity" to
            "opportunity_id TEXT PRIMARY KEY, tenant_id TEXT, account_id TEXT, name TEXT, stage TEXT, " +
            "recommended_offer_key TEXT, recommended_offer_name TEXT, pricing_tier TEXT, amount_minor INTEGER, " +
            "currency TEXT, billing_interval TEXT, probability_pct INTEGER, expected_close_date TEXT, " +
            "qualification_score INTEGER, risk_score INTEGER, momentum_score INTEGER, next_step TEXT, " +
            "next_step_due_at TEXT, owner_id TEXT, economic_buyer_contact_id TEXT, champion_contact_id TEXT, " +
            "stage_entered_at TEXT, last_activity_at TEXT, win_loss_reason TEXT, competitor TEXT, " +
            "lesson_learned TEXT, data_classification TEXT, created_at TEXT, updated_at TEXT, opportunity_json TEXT",
        "rhys_opportunity_stage_history" to
            "transition_id TEXT PRIMARY KEY, tenant_id TEXT, opportunity_id TEXT, from_stage TEXT, to_stage TEXT, " +
            "actor_id TEXT, reason TEXT, criteria_verified_json TEXT, transitioned_at TEXT",
        "rhys_proposal" to
            "proposal_id TEXT PRIMARY KEY, tenant_id TEXT, account_id TEXT, opportunity_id TEXT, title TEXT, " +
            "offer_key TEXT, offer_name TEXT, pricing_tier TEXT, status TEXT, subtotal_minor INTEGER, " +
            "discount_pct REAL, total_excl_gst_minor INTEGER, gst_minor INTEGER, total_incl_gst_minor INTEGER, " +
            "currency TEXT, billing_interval TEXT, scope_summary TEXT, commercial_terms TEXT, " +
            "approval_required INTEGER, approved_by TEXT, approved_at TEXT, sent_at TEXT, expires_at TEXT, " +
            "data_classification TEXT, created_by TEXT, created_at TEXT, updated_at TEXT, proposal_json TEXT",
        "rhys_revenue_signal" to
            "signal_id TEXT PRIMARY KEY, tenant_id TEXT, account_id TEXT, opportunity_id TEXT, proposal_id TEXT, " +
            "signal_type TEXT, severity TEXT, title TEXT, summary TEXT, evidence_refs_json TEXT, " +
            "recommended_action_type TEXT, status TEXT, data_classification TEXT, detected_at TEXT, " +
            "resolved_at TEXT, signal_json TEXT",
        "rhys_stakeholder_contact" to
            "contact_id TEXT PRIMARY KEY, tenant_id TEXT, account_id TEXT, full_name TEXT, title TEXT, email TEXT, " +
            "stakeholder_role TEXT, influence_level TEXT, engagement_status TEXT, last_contacted_at TEXT, " +
            "data_classification TEXT, created_at TEXT, updated_at TEXT, contact_json TEXT",
        "roi_cost_entry" to
            "entry_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, category TEXT NOT NULL, amount REAL NOT NULL, " +
            "currency TEXT NOT NULL, recorded_at TEXT NOT NULL, entry_json TEXT NOT NULL",
        "roi_value_entry" to
            "entry_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, category TEXT NOT NULL, " +
            "classification TEXT NOT NULL, amount REAL NOT NULL, currency TEXT NOT NULL, recorded_at TEXT NOT NULL, " +
            "entry_json TEXT NOT NULL",
        "schedule_definition" to
            "schedule_id TEXT PRIMARY KEY, name TEXT, cadence_type TEXT, status TEXT, enabled INTEGER, " +
            "created_at TEXT, schedule_json TEXT",
        "schedule_event" to
            "event_id TEXT PRIMARY KEY, event_type TEXT, schedule_id TEXT, created_at TEXT, payload_json TEXT",
        "schedule_run" to
            "run_id TEXT PRIMARY KEY, schedule_id TEXT, status TEXT, scheduled_at TEXT, created_at TEXT, " +
            "run_json TEXT",
        "scope_claim" to
            "id TEXT PRIMARY KEY, agent_run_id TEXT, session_id TEXT, repository_id TEXT, worktree_id TEXT, " +
            "claim_type TEXT, claim_mode TEXT, canonical_path TEXT, resolved_paths TEXT, reason TEXT, status TEXT, " +
            "created_at TEXT, last_heartbeat_at TEXT, expires_at TEXT",
        "security_audit_event" to
            "seq INTEGER PRIMARY KEY AUTOINCREMENT, event_type TEXT, tenant_id TEXT, user_id TEXT, " +
            "executive_id TEXT, action_type TEXT, target TEXT, policy_version TEXT, result TEXT, evidence_refs TEXT, " +
            "detail TEXT, prev_hash TEXT, row_hash TEXT, recorded_at TEXT",
        "session" to
            "id TEXT PRIMARY KEY, conversation_id TEXT, instruction_id TEXT, owner_agent_id TEXT, status TEXT, " +
            "repository_id TEXT, branch TEXT, worktree_id TEXT, objective TEXT, created_at TEXT, updated_at TEXT, " +
            "version INTEGER DEFAULT 1",
        "skill" to
            "id TEXT PRIMARY KEY, workspace_id TEXT, name TEXT, purpose TEXT, category TEXT, owner TEXT, scope TEXT, " +
            "status TEXT, visibility TEXT, current_published_version_id TEXT, draft_version_id TEXT, " +
            "created_at TEXT, updated_at TEXT, retired_at TEXT",
        "skill_approval" to
            "id TEXT PRIMARY KEY, skill_id TEXT, version_id TEXT, approver TEXT, approval_token TEXT, used_at TEXT, " +
            "created_at TEXT",
        "skill_assignment" to
            "id TEXT PRIMARY KEY, agent_id TEXT, skill_id TEXT, skill_version_id TEXT, skill_version TEXT, " +
            "enabled INTEGER, priority INTEGER, agent_config TEXT, assigned_by TEXT, assigned_at TEXT, " +
            "last_used_at TEXT, usage_count INTEGER, success_count INTEGER, failure_count INTEGER, retired INTEGER",
        "skill_rollback" to
            "id TEXT PRIMARY KEY, skill_id TEXT, from_version_id TEXT, to_version_id TEXT, reason TEXT, " +
            "reassigned_agent_ids TEXT, created_at TEXT",
        "skill_test_run" to
            "id TEXT PRIMARY KEY, skill_version_id TEXT, agent_id TEXT, model_id TEXT, provider_id TEXT, " +
            "execution_location TEXT, success INTEGER, response_preview TEXT, passed_assertions TEXT, " +
            "failed_assertions TEXT, safety_violations TEXT, latency_ms INTEGER, failure_reason TEXT, created_at TEXT",
        "skill_usage_evidence" to
            "id TEXT PRIMARY KEY, skill_version_id TEXT, agent_id TEXT, instruction_ref TEXT, test_ref TEXT, " +
            "model_id TEXT, provider_id TEXT, start_time TEXT, end_time TEXT, outcome TEXT, assertions TEXT, " +
            "user_correction TEXT, error_category TEXT, evidence_references TEXT",
        "skill_version" to
            "id TEXT PRIMARY KEY, skill_id TEXT, version TEXT, lifecycle TEXT, instructions TEXT, input_schema TEXT, " +
            "output_schema TEXT, required_model_capabilities TEXT, required_tools TEXT, required_permissions TEXT, " +
            "preconditions TEXT, guardrails TEXT, validation_rules TEXT, examples TEXT, evaluation_scenarios TEXT, " +
            "expected_evidence TEXT, changelog TEXT, created_by TEXT, created_at TEXT, published_at TEXT, " +
            "supersedes_version_id TEXT, content_hash TEXT, revision INTEGER DEFAULT 1",
        // The columns of SorenSecurityExecutiveService.applySchema, which then finds its tables in place.
        "temporary_restriction" to
            "restriction_id TEXT PRIMARY KEY, authority_type TEXT, status TEXT, superseded_by TEXT, issued_at TEXT, " +
            "restriction_json TEXT",
        "tenant_connection_action" to
            "tenant_id TEXT, idempotency_key TEXT, action_type TEXT, request_fingerprint TEXT, connection_id TEXT, " +
            "created_at TEXT, response_json TEXT, completed_at TEXT, PRIMARY KEY (tenant_id, idempotency_key)",
        "tenant_entitlement_source" to
            "id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, module_id TEXT NOT NULL, source_type TEXT NOT NULL, " +
            "source_id TEXT NOT NULL, subscription_id TEXT, status TEXT NOT NULL DEFAULT 'ACTIVE', " +
            "starts_at TEXT NOT NULL, expires_at TEXT, limits TEXT, created_at TEXT NOT NULL, " +
            "updated_at TEXT NOT NULL",
        "tenant_membership" to
            "user_id TEXT, tenant_external_id TEXT, status TEXT, membership_json TEXT, " +
            "PRIMARY KEY (user_id, tenant_external_id)",
        "tenant_module_connection" to
            "id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, module_id TEXT NOT NULL, provider_identity TEXT NOT NULL, " +
            "secret_ref TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'NOT_CONNECTED', " +
            "health_status TEXT NOT NULL DEFAULT 'NOT_CONNECTED', health_message TEXT, health_checked_at TEXT, " +
            "auth_type TEXT, display_name TEXT, provider_account_id TEXT, provider_account_name TEXT, " +
            "provider_environment TEXT, scope_summary TEXT, credential_expires_at TEXT, " +
            "reauthorization_required INTEGER NOT NULL DEFAULT 0, last_connected_at TEXT, last_successful_at TEXT, " +
            "last_error_code TEXT, execution_mode TEXT NOT NULL DEFAULT 'LOCAL_MANAGED', created_at TEXT NOT NULL, " +
            "updated_at TEXT NOT NULL",
        "tenant_module_entitlement" to
            "id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, module_id TEXT NOT NULL, entitlement_mode TEXT NOT NULL, " +
            "status TEXT NOT NULL DEFAULT 'ACTIVE', limits TEXT, valid_from TEXT NOT NULL, valid_until TEXT, " +
            "created_at TEXT NOT NULL, updated_at TEXT NOT NULL",
        "tenant_subscription" to
            "id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, plan_id TEXT, offer_id TEXT, bundle_id TEXT, " +
            "status TEXT NOT NULL DEFAULT 'PENDING', starts_at TEXT NOT NULL, trial_ends_at TEXT, " +
            "current_period_start TEXT, current_period_end TEXT, cancel_at_period_end INTEGER NOT NULL DEFAULT 0, " +
            "cancelled_at TEXT, external_billing_ref TEXT, metadata TEXT, created_at TEXT NOT NULL, " +
            "updated_at TEXT NOT NULL",
        "tool_definition" to
            "id TEXT PRIMARY KEY, name TEXT, category TEXT, description TEXT, requires_approval INTEGER, " +
            "destructive TEXT, redaction_policy TEXT, enabled INTEGER",
        "tool_execution" to
            "id TEXT PRIMARY KEY, tool_id TEXT, tool_name TEXT, agent_run_id TEXT, session_id TEXT, " +
            "worktree_id TEXT, inputs_json TEXT, permission TEXT, state TEXT, started_at TEXT, completed_at TEXT, " +
            "output_json TEXT, error_category TEXT, error_message TEXT, approved_by TEXT, " +
            "duration_ms INTEGER DEFAULT 0",
        "trial_history" to
            "id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, offer_id TEXT, module_id TEXT NOT NULL, " +
            "subscription_id TEXT NOT NULL, started_at TEXT NOT NULL, trial_ends_at TEXT NOT NULL, " +
            "status TEXT NOT NULL DEFAULT 'ACTIVE'",
        "ui_preference_action" to
            "idempotency_key TEXT PRIMARY KEY, fingerprint TEXT, operation_revision INTEGER, changed INTEGER",
        "ui_preferences" to
            "singleton_id INTEGER PRIMARY KEY, appearance TEXT, textsize TEXT, welcome_seen INTEGER, revision INTEGER",
        "unsubscribe_token" to
            "token TEXT PRIMARY KEY, action_id TEXT, recipient TEXT, created_at TEXT, used_at TEXT",
        "user_answer" to
            "id TEXT PRIMARY KEY, question_id TEXT, answer TEXT, selected_options TEXT, idempotency_key TEXT, " +
            "answered_at TEXT",
        "value_classification_transition" to
            "transition_id TEXT PRIMARY KEY, tenant_id TEXT, value_entry_id TEXT, from_class TEXT, to_class TEXT, " +
            "accepted INTEGER, actor TEXT, occurred_at TEXT, transition_json TEXT",
        "webhook_receipt" to
            "receipt_id TEXT PRIMARY KEY, provider TEXT, event_type TEXT, payload_hash TEXT, verification TEXT, " +
            "received_at TEXT, receipt_json TEXT",
        "workspace" to "id TEXT PRIMARY KEY, name TEXT, root_path TEXT, created_at TEXT",
        "worktree" to
            "id TEXT PRIMARY KEY, repository_id TEXT, session_id TEXT, agent_run_id TEXT, branch TEXT, " +
            "canonical_path TEXT, base_branch TEXT, status TEXT, retention TEXT, created_at TEXT, updated_at TEXT, " +
            "base_sha TEXT, current_head TEXT, dirty INTEGER DEFAULT 0, untracked_file_count INTEGER DEFAULT 0, " +
            "modified_file_count INTEGER DEFAULT 0, active_claim_count INTEGER DEFAULT 0",
    )
}
