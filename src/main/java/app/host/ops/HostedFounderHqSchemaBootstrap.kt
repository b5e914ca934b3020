/*
 * Creates the hosted database's tables for operations, model and agent settings, module plans and
 * connections, executive coordination and prompt tracking, then adds columns that older copies of
 * two tables may lack. ensureTables is the entry point: it checks the host dialect and, only for
 * the hosted T-SQL dialect, passes a connection to createTables. createTables sends every
 * statement through one JDBC Statement. It runs a guarded CREATE TABLE per table through
 * ensureTable, then guarded ALTER TABLE ADD statements through ensureCol. Each statement checks
 * the catalog before acting, so a repeated run leaves a current schema as it is. The ALTER steps
 * must follow the CREATE steps, because they skip tables that do not exist.
 */
package app.host.ops

import app.host.persistence.Database
import app.host.persistence.Dialect
import java.sql.Connection
import java.sql.Statement

/**
 * Idempotent T-SQL DDL for Founder HQ tables on the hosted database.
 * Does nothing unless the host dialect is [Dialect.HOSTED_TSQL].
 */
object HostedFounderHqSchemaBootstrap {
    /**
     * Can run on every start. Each generated statement checks the catalog first, so a second call
     * against a current database finds every table and column present and only runs checks.
     * Nothing in this object catches the SQLException that a failing statement throws, so it
     * reaches the caller.
     */
    fun ensureTables(db: Database) {
        // Any other dialect returns before a connection is requested, so no DDL is sent. The
        // statements below depend on T-SQL catalog functions (OBJECT_ID, COL_LENGTH) and the dbo
        // schema.
        if (db.hostDialect != Dialect.HOSTED_TSQL) return
        // All DDL shares the one connection lent for this block. createTables never calls commit
        // or rollback, so whether each statement takes effect on its own follows the connection's
        // auto-commit setting.
        db.withConnection { c -> createTables(c) }
    }

    /**
     * Sends one batch of the form IF OBJECT_ID('dbo.x') IS NULL CREATE TABLE dbo.x (body), with
     * body pasted in verbatim, so it must be a complete T-SQL column and constraint list. If the
     * table already exists, nothing happens, even when its columns differ from body. A column
     * added to a body later reaches existing databases only through a matching ensureCol call.
     */
    private fun Statement.ensureTable(name: String, body: String) {
        // OBJECT_ID without a type argument matches any schema-scoped object of that name. A view
        // named dbo.heartbeat, for example, would also cause the CREATE to be skipped. The name is
        // interpolated without brackets, so it has to be a plain identifier.
        execute("IF OBJECT_ID('dbo.$name') IS NULL CREATE TABLE dbo.$name ($body)")
    }

    /**
     * Adds one column only when both conditions in the single IF hold. If the table is absent, it
     * does nothing, which is why every call comes after the ensureTable calls. If COL_LENGTH finds
     * the column, it also does nothing, so repeated runs never try to add the same column twice.
     */
    private fun Statement.ensureCol(table: String, column: String, definition: String) {
        // Only the column name is bracketed; the table name is not. For example,
        // ("module_operation", "input_json", "NVARCHAR(MAX)") becomes ALTER TABLE
        // dbo.module_operation ADD [input_json] NVARCHAR(MAX), and it runs only where that table
        // lacks the column. A NOT NULL definition needs a DEFAULT. Without one, SQL Server refuses
        // to add the column to a table that has rows; with one, it fills the existing rows with
        // that default.
        execute(
            "IF OBJECT_ID('dbo.$table') IS NOT NULL AND COL_LENGTH('dbo.$table', '$column') IS NULL ALTER TABLE dbo.$table ADD [$column] $definition",
        )
    }

    /**
     * Sends all DDL in a fixed order: one ensureTable per table, then the ensureCol upgrades. No
     * table here declares a foreign key, so the order of the CREATE steps among themselves does
     * not matter. Only the ensureCol calls depend on their position. If one statement throws, the
     * remaining ones are never sent, while earlier ones have already been executed.
     */
    private fun createTables(c: Connection) {
        // use closes the single Statement when the block ends, including when an execute call
        // throws. ops_component_check is keyed on the pair (component, tenant_id). tenant_id
        // defaults to an empty string, so every row written without a tenant shares that key part
        // and needs a distinct component. The *_at columns here and below are NVARCHAR(64) text,
        // not a date type, so sorting and range filters compare strings.
        c.createStatement().use { stmt ->
            stmt.ensureTable(
                "ops_component_check",
                "[component] NVARCHAR(128) NOT NULL, [tenant_id] NVARCHAR(200) NOT NULL DEFAULT '', [state] NVARCHAR(64) NOT NULL DEFAULT 'UNKNOWN', [readiness] INT NOT NULL DEFAULT 0, [latency_ms] BIGINT NOT NULL DEFAULT -1, [detail] NVARCHAR(MAX) NOT NULL DEFAULT '', [last_success_at] NVARCHAR(64), [last_failure_at] NVARCHAR(64), [checked_at] NVARCHAR(64) NOT NULL, PRIMARY KEY ([component], [tenant_id])",
            )
            // Incidents are keyed by incident_id alone, and tenant_id is an ordinary column.
            // affected_components defaults to the text '[]', an empty JSON array, so the component
            // list is stored as serialized text rather than as child rows. Of the three
            // timestamps, only resolved_at may be NULL.
            stmt.ensureTable(
                "ops_incident",
                "[incident_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [severity] NVARCHAR(64) NOT NULL, [title] NVARCHAR(500) NOT NULL, [affected_components] NVARCHAR(MAX) NOT NULL DEFAULT '[]', [state] NVARCHAR(64) NOT NULL DEFAULT 'OPEN', [owner] NVARCHAR(200) NOT NULL DEFAULT '', [containment] NVARCHAR(MAX) NOT NULL DEFAULT '', [root_cause] NVARCHAR(MAX) NOT NULL DEFAULT '', [lesson] NVARCHAR(MAX) NOT NULL DEFAULT '', [detected_at] NVARCHAR(64) NOT NULL, [resolved_at] NVARCHAR(64), [updated_at] NVARCHAR(64) NOT NULL",
            )
            // incident_id is a plain column with no foreign key, so the database does not check
            // that an event's incident exists, and deleting an incident leaves its events in
            // place.
            stmt.ensureTable(
                "ops_incident_event",
                "[event_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [incident_id] NVARCHAR(200) NOT NULL, [tenant_id] NVARCHAR(200) NOT NULL, [event_type] NVARCHAR(128) NOT NULL, [actor] NVARCHAR(200) NOT NULL DEFAULT '', [detail] NVARCHAR(MAX) NOT NULL DEFAULT '', [created_at] NVARCHAR(64) NOT NULL",
            )
            // dedup_key sits beside occurrence_count (starting at 1), first_at and last_at, so one
            // row can stand for repeated occurrences. No unique constraint covers dedup_key, so
            // the writer has to find the existing row itself. delivered_at, acknowledged_at and
            // resolved_at are nullable and have no default.
            stmt.ensureTable(
                "ops_notification",
                "[notification_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [dedup_key] NVARCHAR(450) NOT NULL, [severity] NVARCHAR(64) NOT NULL, [category] NVARCHAR(128) NOT NULL, [subject] NVARCHAR(500) NOT NULL, [body] NVARCHAR(MAX) NOT NULL DEFAULT '', [source_kind] NVARCHAR(128) NOT NULL DEFAULT '', [source_id] NVARCHAR(200) NOT NULL DEFAULT '', [status] NVARCHAR(64) NOT NULL DEFAULT 'OPEN', [occurrence_count] INT NOT NULL DEFAULT 1, [first_at] NVARCHAR(64) NOT NULL, [last_at] NVARCHAR(64) NOT NULL, [delivered_at] NVARCHAR(64), [acknowledged_at] NVARCHAR(64), [resolved_at] NVARCHAR(64)",
            )
            // status defaults to 'DEPLOYED' and health to 'UNKNOWN'. When no rollback is recorded,
            // rolled_back_at stays NULL and rollback_target stays an empty string, so readers see
            // two different empty forms for the same situation.
            stmt.ensureTable(
                "ops_release",
                "[release_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [component] NVARCHAR(200) NOT NULL, [version] NVARCHAR(200) NOT NULL DEFAULT '', [source_sha] NVARCHAR(200) NOT NULL DEFAULT '', [image_digest] NVARCHAR(450) NOT NULL DEFAULT '', [revision] NVARCHAR(200) NOT NULL DEFAULT '', [initiator] NVARCHAR(200) NOT NULL DEFAULT '', [status] NVARCHAR(64) NOT NULL DEFAULT 'DEPLOYED', [health] NVARCHAR(64) NOT NULL DEFAULT 'UNKNOWN', [deployed_at] NVARCHAR(64) NOT NULL, [rolled_back_at] NVARCHAR(64), [rollback_target] NVARCHAR(200) NOT NULL DEFAULT ''",
            )
            // The only columns without a default and not nullable are support_id, tenant_id,
            // title, created_at and updated_at. An insert naming just those gets source
            // 'OPERATOR', category 'GENERAL', priority 'P3', state 'OPEN' and empty strings for
            // the remaining text.
            stmt.ensureTable(
                "ops_support_item",
                "[support_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [source] NVARCHAR(64) NOT NULL DEFAULT 'OPERATOR', [category] NVARCHAR(128) NOT NULL DEFAULT 'GENERAL', [priority] NVARCHAR(32) NOT NULL DEFAULT 'P3', [title] NVARCHAR(500) NOT NULL, [detail] NVARCHAR(MAX) NOT NULL DEFAULT '', [state] NVARCHAR(64) NOT NULL DEFAULT 'OPEN', [owner] NVARCHAR(200) NOT NULL DEFAULT '', [resolution] NVARCHAR(MAX) NOT NULL DEFAULT '', [lesson_ref] NVARCHAR(200) NOT NULL DEFAULT '', [evidence_id] NVARCHAR(200) NOT NULL DEFAULT '', [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL, [resolved_at] NVARCHAR(64)",
            )
            // determined_grant is an INT with no default, so every row must state it.
            // denial_reason is the one nullable column, and the full reconciled state is stored as
            // text in state_json.
            stmt.ensureTable(
                "authority_reconciliation_log",
                "[entry_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [reconciled_at] NVARCHAR(64) NOT NULL, [determined_grant] INT NOT NULL, [denial_reason] NVARCHAR(MAX), [state_json] NVARCHAR(MAX) NOT NULL",
            )
            // stale is an INT flag defaulting to 0. Rows are keyed by id, so one entity can have
            // many heartbeat rows over time.
            stmt.ensureTable(
                "heartbeat",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [session_id] NVARCHAR(200) NOT NULL, [entity_kind] NVARCHAR(64) NOT NULL, [entity_id] NVARCHAR(200) NOT NULL, [at] NVARCHAR(64) NOT NULL, [stale] INT NOT NULL DEFAULT 0",
            )
            // Flags such as enabled are INT rather than BIT, with no CHECK limiting them to 0 and
            // 1; enabled defaults to 1. health_status starts as 'UNAVAILABLE'. revision is a
            // BIGINT starting at 1. The same revision, created_at and updated_at trio appears on
            // model_definition and agent_definition.
            stmt.ensureTable(
                "provider_config",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [type] NVARCHAR(64) NOT NULL, [label] NVARCHAR(255) NOT NULL, [endpoint] NVARCHAR(1000), [execution_location] NVARCHAR(64) NOT NULL, [privacy_classification] NVARCHAR(64) NOT NULL, [enabled] INT NOT NULL DEFAULT 1, [health_status] NVARCHAR(64) NOT NULL DEFAULT 'UNAVAILABLE', [last_health_check] NVARCHAR(64), [failure_reason] NVARCHAR(MAX), [credential_ref] NVARCHAR(450), [deployment_name] NVARCHAR(255), [revision] BIGINT NOT NULL DEFAULT 1, [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // provider_type and provider_label are copied into each model row next to provider_id,
            // so they are not joined from provider_config on read. The six capability flags and
            // available default to 0, while enabled defaults to 1. A model inserted without them
            // is therefore enabled but not available.
            stmt.ensureTable(
                "model_definition",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [provider_id] NVARCHAR(200) NOT NULL, [provider_type] NVARCHAR(64) NOT NULL, [provider_label] NVARCHAR(255) NOT NULL, [model_id] NVARCHAR(255) NOT NULL, [display_name] NVARCHAR(255) NOT NULL, [execution_location] NVARCHAR(64) NOT NULL, [privacy_classification] NVARCHAR(64) NOT NULL, [streaming] INT NOT NULL DEFAULT 0, [tool_call] INT NOT NULL DEFAULT 0, [vision] INT NOT NULL DEFAULT 0, [structured_output] INT NOT NULL DEFAULT 0, [embedding] INT NOT NULL DEFAULT 0, [coding_suitable] INT NOT NULL DEFAULT 0, [context_capacity] BIGINT, [estimated_latency_ms] BIGINT, [cost_metadata] NVARCHAR(MAX), [enabled] INT NOT NULL DEFAULT 1, [available] INT NOT NULL DEFAULT 0, [health_status] NVARCHAR(64) NOT NULL DEFAULT 'UNAVAILABLE', [last_health_check] NVARCHAR(64), [failure_reason] NVARCHAR(MAX), [user_display_name_override] NVARCHAR(255), [revision] BIGINT NOT NULL DEFAULT 1, [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // level sits beside three nullable scope ids (agent, conversation, instruction). The
            // schema does not enforce which of them is set for a given level; only model_id is
            // required.
            stmt.ensureTable(
                "model_assignment",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [level] NVARCHAR(64) NOT NULL, [agent_definition_id] NVARCHAR(200), [conversation_id] NVARCHAR(200), [instruction_id] NVARCHAR(200), [model_id] NVARCHAR(255) NOT NULL, [created_at] NVARCHAR(64) NOT NULL",
            )
            // response_preview is NOT NULL, so a failed test must still write a text preview, for
            // example an empty string. latency_ms and failure_reason may be NULL.
            stmt.ensureTable(
                "model_test_history",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [model_id] NVARCHAR(255) NOT NULL, [success] INT NOT NULL, [response_preview] NVARCHAR(MAX) NOT NULL, [latency_ms] BIGINT, [failure_reason] NVARCHAR(MAX), [created_at] NVARCHAR(64) NOT NULL",
            )
            // Unlike is_local and presence, the columns from concise_responses through enabled
            // have defaults but no NOT NULL. A default applies only when the insert leaves the
            // column out. An explicit NULL, for example for concurrency_limit, is stored as NULL
            // rather than 1, so readers must handle NULL as well.
            stmt.ensureTable(
                "agent_definition",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [workspace_id] NVARCHAR(200) NOT NULL, [name] NVARCHAR(255) NOT NULL, [avatar_path] NVARCHAR(1000), [avatar_color] NVARCHAR(64) NOT NULL, [role] NVARCHAR(255) NOT NULL, [persona] NVARCHAR(MAX) NOT NULL, [default_model_id] NVARCHAR(255), [is_local] INT NOT NULL DEFAULT 1, [presence] NVARCHAR(64) NOT NULL DEFAULT 'OFFLINE', [communication_style] NVARCHAR(MAX), [concise_responses] INT DEFAULT 0, [system_instructions] NVARCHAR(MAX), [status_icon] NVARCHAR(128), [allowed_tools] NVARCHAR(MAX), [repository_permissions] NVARCHAR(MAX), [attachment_access] INT DEFAULT 1, [vision_access] INT DEFAULT 1, [memory_access] INT DEFAULT 0, [mental_thinking_access] INT DEFAULT 0, [max_child_agents] INT DEFAULT 0, [max_delegation_depth] INT DEFAULT 0, [concurrency_limit] INT DEFAULT 1, [worktree_policy] NVARCHAR(128), [commit_policy] NVARCHAR(128), [validation_policy] NVARCHAR(128), [enabled] INT DEFAULT 1, [fallback_model_id] NVARCHAR(255), [offline_model_id] NVARCHAR(255), [revision] BIGINT NOT NULL DEFAULT 1, [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // No unique constraint covers (agent_definition_id, model_id), so the same model can
            // be listed twice for one agent. priority defaults to 0, so rows without one tie.
            stmt.ensureTable(
                "agent_model",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [agent_definition_id] NVARCHAR(200) NOT NULL, [model_id] NVARCHAR(255) NOT NULL, [model_name] NVARCHAR(255) NOT NULL, [priority] INT NOT NULL DEFAULT 0, [is_local] INT NOT NULL DEFAULT 1, [created_at] NVARCHAR(64) NOT NULL",
            )
            // Has the same result columns as model_test_history, plus agent_id, model_name and
            // execution_location copied onto each row.
            stmt.ensureTable(
                "agent_test_history",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [agent_id] NVARCHAR(200) NOT NULL, [model_id] NVARCHAR(255) NOT NULL, [model_name] NVARCHAR(255) NOT NULL, [execution_location] NVARCHAR(64) NOT NULL, [success] INT NOT NULL, [response_preview] NVARCHAR(MAX) NOT NULL, [latency_ms] BIGINT, [failure_reason] NVARCHAR(MAX), [created_at] NVARCHAR(64) NOT NULL",
            )
            // [key] is bracketed because KEY is a reserved word in T-SQL. Besides the id primary
            // key, it is UNIQUE, so no two rows can share a key. is_default has no uniqueness
            // rule, so more than one row can be marked as default.
            stmt.ensureTable(
                "module_tenant",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [key] NVARCHAR(200) NOT NULL UNIQUE, [display_name] NVARCHAR(255) NOT NULL, [workspace_id] NVARCHAR(200) NOT NULL, [is_default] INT NOT NULL DEFAULT 0, [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // Same key pattern as module_tenant. Prices are nullable BIGINT *_amount_minor
            // integers, and currency and trial_days are nullable too. A new bundle starts as
            // 'DRAFT' with visibility 'PUBLIC' and is_public 1.
            stmt.ensureTable(
                "module_bundle",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [key] NVARCHAR(200) NOT NULL UNIQUE, [name] NVARCHAR(255) NOT NULL, [description] NVARCHAR(MAX) NOT NULL DEFAULT '', [status] NVARCHAR(64) NOT NULL DEFAULT 'DRAFT', [visibility] NVARCHAR(64) NOT NULL DEFAULT 'PUBLIC', [currency] NVARCHAR(32), [monthly_amount_minor] BIGINT, [annual_amount_minor] BIGINT, [trial_days] INT, [is_public] INT NOT NULL DEFAULT 1, [sort_order] INT NOT NULL DEFAULT 0, [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // The composite key (bundle_id, module_id) allows a module at most once per bundle but
            // in any number of bundles. sort_order defaults to 0, so members inserted without it
            // tie.
            stmt.ensureTable(
                "module_bundle_member",
                "[bundle_id] NVARCHAR(200) NOT NULL, [module_id] NVARCHAR(200) NOT NULL, [sort_order] INT NOT NULL DEFAULT 0, PRIMARY KEY ([bundle_id], [module_id])",
            )
            // Follows the module_bundle pattern of an id key, a unique [key], nullable prices and
            // a 'DRAFT' status, with a required tier in place of visibility and trial fields.
            stmt.ensureTable(
                "commercial_plan",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [key] NVARCHAR(200) NOT NULL UNIQUE, [tier] NVARCHAR(64) NOT NULL, [name] NVARCHAR(255) NOT NULL, [description] NVARCHAR(MAX) NOT NULL DEFAULT '', [status] NVARCHAR(64) NOT NULL DEFAULT 'DRAFT', [currency] NVARCHAR(32), [monthly_amount_minor] BIGINT, [annual_amount_minor] BIGINT, [is_default] INT NOT NULL DEFAULT 0, [sort_order] INT NOT NULL DEFAULT 0, [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // The composite key allows one row per plan and module. included_quantity is a
            // nullable BIGINT, so a row can exist without stating a quantity.
            stmt.ensureTable(
                "commercial_plan_module",
                "[plan_id] NVARCHAR(200) NOT NULL, [module_id] NVARCHAR(200) NOT NULL, [included_quantity] BIGINT, PRIMARY KEY ([plan_id], [module_id])",
            )
            // plan_id, offer_id and bundle_id are all nullable, so the schema does not require a
            // subscription to name any source. status starts as 'PENDING' and cancel_at_period_end
            // as 0.
            stmt.ensureTable(
                "tenant_subscription",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [plan_id] NVARCHAR(200), [offer_id] NVARCHAR(200), [bundle_id] NVARCHAR(200), [status] NVARCHAR(64) NOT NULL DEFAULT 'PENDING', [starts_at] NVARCHAR(64) NOT NULL, [trial_ends_at] NVARCHAR(64), [current_period_start] NVARCHAR(64), [current_period_end] NVARCHAR(64), [cancel_at_period_end] INT NOT NULL DEFAULT 0, [cancelled_at] NVARCHAR(64), [external_billing_ref] NVARCHAR(450), [metadata] NVARCHAR(MAX), [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // Keyed only by id, with no unique constraint on tenant and module, so each trial is
            // kept as its own row and repeats are not rejected by the database.
            stmt.ensureTable(
                "trial_history",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [offer_id] NVARCHAR(200), [module_id] NVARCHAR(200) NOT NULL, [subscription_id] NVARCHAR(200) NOT NULL, [started_at] NVARCHAR(64) NOT NULL, [trial_ends_at] NVARCHAR(64) NOT NULL, [status] NVARCHAR(64) NOT NULL DEFAULT 'ACTIVE'",
            )
            // valid_until may be NULL, and limits is free NVARCHAR(MAX) text that is also
            // nullable.
            stmt.ensureTable(
                "tenant_module_entitlement",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [module_id] NVARCHAR(200) NOT NULL, [entitlement_mode] NVARCHAR(64) NOT NULL, [status] NVARCHAR(64) NOT NULL DEFAULT 'ACTIVE', [limits] NVARCHAR(MAX), [valid_from] NVARCHAR(64) NOT NULL, [valid_until] NVARCHAR(64), [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // Several source rows can point at the same tenant and module. expires_at and
            // subscription_id are nullable, and status defaults to 'ACTIVE'.
            stmt.ensureTable(
                "tenant_entitlement_source",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [module_id] NVARCHAR(200) NOT NULL, [source_type] NVARCHAR(64) NOT NULL, [source_id] NVARCHAR(200) NOT NULL, [subscription_id] NVARCHAR(200), [status] NVARCHAR(64) NOT NULL DEFAULT 'ACTIVE', [starts_at] NVARCHAR(64) NOT NULL, [expires_at] NVARCHAR(64), [limits] NVARCHAR(MAX), [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // The twelve columns from auth_type to execution_mode also appear in the ensureCol
            // list below with identical definitions. A freshly created table already has them, so
            // those calls only act on older copies. A change to any of these definitions needs
            // editing in both places to keep new and upgraded databases alike.
            stmt.ensureTable(
                "tenant_module_connection",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [module_id] NVARCHAR(200) NOT NULL, [provider_identity] NVARCHAR(450) NOT NULL, [secret_ref] NVARCHAR(450) NOT NULL, [status] NVARCHAR(64) NOT NULL DEFAULT 'NOT_CONNECTED', [health_status] NVARCHAR(64) NOT NULL DEFAULT 'NOT_CONNECTED', [health_message] NVARCHAR(MAX), [health_checked_at] NVARCHAR(64), [auth_type] NVARCHAR(64), [display_name] NVARCHAR(255), [provider_account_id] NVARCHAR(255), [provider_account_name] NVARCHAR(255), [provider_environment] NVARCHAR(128), [scope_summary] NVARCHAR(MAX), [credential_expires_at] NVARCHAR(64), [reauthorization_required] INT NOT NULL DEFAULT 0, [last_connected_at] NVARCHAR(64), [last_successful_at] NVARCHAR(64), [last_error_code] NVARCHAR(128), [execution_mode] NVARCHAR(64) NOT NULL DEFAULT 'LOCAL_MANAGED', [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // connection_id is nullable, so an assignment can exist without a connection. status
            // defaults to 'ACTIVE'.
            stmt.ensureTable(
                "agent_module_assignment",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [agent_id] NVARCHAR(200) NOT NULL, [module_id] NVARCHAR(200) NOT NULL, [connection_id] NVARCHAR(200), [status] NVARCHAR(64) NOT NULL DEFAULT 'ACTIVE', [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // The composite key (assignment_id, capability_key) holds at most one grant per
            // capability for each assignment. A row inserted without grant_mode records 'DENIED'.
            stmt.ensureTable(
                "capability_grant",
                "[assignment_id] NVARCHAR(200) NOT NULL, [capability_key] NVARCHAR(200) NOT NULL, [grant_mode] NVARCHAR(64) NOT NULL DEFAULT 'DENIED', PRIMARY KEY ([assignment_id], [capability_key])",
            )
            // idempotency_key and correlation_id are required on every row, but no unique
            // constraint covers idempotency_key, so the writer has to detect repeated requests.
            // input_json is nullable here and is also added by ensureCol for older copies.
            stmt.ensureTable(
                "module_operation",
                "[operation_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [module_id] NVARCHAR(200) NOT NULL, [connection_id] NVARCHAR(200) NOT NULL, [capability_key] NVARCHAR(200) NOT NULL, [operation_key] NVARCHAR(200), [caller_id] NVARCHAR(200) NOT NULL, [caller_type] NVARCHAR(64) NOT NULL, [status] NVARCHAR(64) NOT NULL, [error] NVARCHAR(128), [error_message] NVARCHAR(MAX), [idempotency_key] NVARCHAR(200) NOT NULL, [correlation_id] NVARCHAR(200) NOT NULL, [approval_id] NVARCHAR(200), [evidence_id] NVARCHAR(200), [retry_after_millis] BIGINT, [result_summary] NVARCHAR(MAX), [input_json] NVARCHAR(MAX), [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL",
            )
            // Unlike module_operation, operation_key and result_summary are NOT NULL here.
            // result_hash is a required NVARCHAR(128) text column.
            stmt.ensureTable(
                "module_operation_evidence",
                "[evidence_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [module_id] NVARCHAR(200) NOT NULL, [connection_id] NVARCHAR(200) NOT NULL, [capability_key] NVARCHAR(200) NOT NULL, [operation_key] NVARCHAR(200) NOT NULL, [correlation_id] NVARCHAR(200) NOT NULL, [caller_id] NVARCHAR(200) NOT NULL, [provider_entity_refs] NVARCHAR(MAX), [result_summary] NVARCHAR(MAX) NOT NULL, [result_hash] NVARCHAR(128) NOT NULL, [occurred_at] NVARCHAR(64) NOT NULL",
            )
            // Every column is required; none has a default.
            stmt.ensureTable(
                "module_audit_record",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [module_id] NVARCHAR(200) NOT NULL, [action] NVARCHAR(128) NOT NULL, [actor] NVARCHAR(200) NOT NULL, [summary] NVARCHAR(MAX) NOT NULL, [recorded_at] NVARCHAR(64) NOT NULL",
            )
            // units defaults to 0 and agent_id may be NULL. connection_id and operation_key are
            // required.
            stmt.ensureTable(
                "module_usage_record",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [connection_id] NVARCHAR(200) NOT NULL, [agent_id] NVARCHAR(200), [operation_key] NVARCHAR(200) NOT NULL, [billing_metric] NVARCHAR(128) NOT NULL, [units] BIGINT NOT NULL DEFAULT 0, [recorded_at] NVARCHAR(64) NOT NULL",
            )
            // version is an INT with no default. No unique constraint covers tenant, executive
            // instance and version, so duplicate versions are not rejected.
            stmt.ensureTable(
                "customer_mandate",
                "[mandate_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [executive_instance_id] NVARCHAR(200) NOT NULL, [version] INT NOT NULL, [mandate_json] NVARCHAR(MAX) NOT NULL",
            )
            // level, granted_by, granted_at and version are required; the whole profile is also
            // stored as text in profile_json.
            stmt.ensureTable(
                "autonomy_profile",
                "[autonomy_profile_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [executive_instance_id] NVARCHAR(200) NOT NULL, [level] NVARCHAR(64) NOT NULL, [granted_by] NVARCHAR(200) NOT NULL, [granted_at] NVARCHAR(64) NOT NULL, [version] INT NOT NULL, [profile_json] NVARCHAR(MAX) NOT NULL",
            )
            // from_state is nullable, so a row can record a transition without a prior state;
            // to_state is required.
            stmt.ensureTable(
                "provisioning_transition",
                "[transition_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [executive_id] NVARCHAR(200) NOT NULL, [from_state] NVARCHAR(64), [to_state] NVARCHAR(64) NOT NULL, [actor] NVARCHAR(200) NOT NULL, [occurred_at] NVARCHAR(64) NOT NULL, [transition_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "design_partner_profile",
                "[profile_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [activated_at] NVARCHAR(64) NOT NULL, [profile_json] NVARCHAR(MAX) NOT NULL",
            )
            // direct_cost_usd is a required FLOAT; every other column apart from the key is text.
            stmt.ensureTable(
                "model_workload",
                "[workload_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [executive_id] NVARCHAR(200) NOT NULL, [task_class] NVARCHAR(128) NOT NULL, [provider] NVARCHAR(128) NOT NULL, [model] NVARCHAR(255) NOT NULL, [quality_result] NVARCHAR(64) NOT NULL, [direct_cost_usd] FLOAT NOT NULL, [occurred_at] NVARCHAR(64) NOT NULL, [workload_json] NVARCHAR(MAX) NOT NULL",
            )
            // input_tokens, output_tokens and total_tokens each default to 0, and the schema does
            // not derive the total. For 120 input and 30 output tokens, the writer must store 150
            // itself.
            stmt.ensureTable(
                "executive_budget_usage",
                "[id] NVARCHAR(200) NOT NULL PRIMARY KEY, [executive_id] NVARCHAR(200) NOT NULL, [objective_id] NVARCHAR(200), [work_item_id] NVARCHAR(200), [level] NVARCHAR(64) NOT NULL, [input_tokens] BIGINT NOT NULL DEFAULT 0, [output_tokens] BIGINT NOT NULL DEFAULT 0, [total_tokens] BIGINT NOT NULL DEFAULT 0, [estimated_cost_usd] FLOAT NOT NULL DEFAULT 0, [recorded_at] NVARCHAR(64) NOT NULL",
            )
            // observed_at is nullable while status is required.
            stmt.ensureTable(
                "commercial_outcome",
                "[outcome_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [decision_id] NVARCHAR(200) NOT NULL, [status] NVARCHAR(64) NOT NULL, [observed_at] NVARCHAR(64), [outcome_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "capability_gap_signal",
                "[signal_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [source] NVARCHAR(128) NOT NULL, [status] NVARCHAR(64) NOT NULL, [created_at] NVARCHAR(64) NOT NULL, [signal_json] NVARCHAR(MAX) NOT NULL",
            )
            // Amounts are FLOAT with a required currency. The cost and value tables differ only by
            // the classification column.
            stmt.ensureTable(
                "roi_cost_entry",
                "[entry_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [category] NVARCHAR(128) NOT NULL, [amount] FLOAT NOT NULL, [currency] NVARCHAR(32) NOT NULL, [recorded_at] NVARCHAR(64) NOT NULL, [entry_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "roi_value_entry",
                "[entry_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [category] NVARCHAR(128) NOT NULL, [classification] NVARCHAR(128) NOT NULL, [amount] FLOAT NOT NULL, [currency] NVARCHAR(32) NOT NULL, [recorded_at] NVARCHAR(64) NOT NULL, [entry_json] NVARCHAR(MAX) NOT NULL",
            )
            // human_minutes is a required INT and hidden_rescue defaults to 0.
            // executive_instance_id may be NULL here and in autonomous_action.
            stmt.ensureTable(
                "human_intervention",
                "[record_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [executive_instance_id] NVARCHAR(200), [kind] NVARCHAR(128) NOT NULL, [human_minutes] INT NOT NULL, [hidden_rescue] INT NOT NULL DEFAULT 0, [occurred_at] NVARCHAR(64) NOT NULL, [record_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "autonomous_action",
                "[record_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [executive_instance_id] NVARCHAR(200), [succeeded] INT NOT NULL, [occurred_at] NVARCHAR(64) NOT NULL, [record_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "pricing_experiment",
                "[experiment_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [tenant_id] NVARCHAR(200) NOT NULL, [executive_id] NVARCHAR(200) NOT NULL, [offer] NVARCHAR(255) NOT NULL, [list_price] FLOAT NOT NULL, [currency] NVARCHAR(32) NOT NULL, [created_at] NVARCHAR(64) NOT NULL, [experiment_json] NVARCHAR(MAX) NOT NULL",
            )
            // objective_id is NOT NULL here, as in executive_dependency and executive_handoff. In
            // executive_conflict, executive_decision and executive_escalation it may be NULL.
            stmt.ensureTable(
                "executive_assignment",
                "[assignment_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [objective_id] NVARCHAR(200) NOT NULL, [executive_id] NVARCHAR(200) NOT NULL, [status] NVARCHAR(64) NOT NULL DEFAULT 'PROPOSED', [created_at] NVARCHAR(64) NOT NULL, [assignment_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "executive_conflict",
                "[conflict_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [objective_id] NVARCHAR(200), [domain] NVARCHAR(128) NOT NULL, [status] NVARCHAR(64) NOT NULL DEFAULT 'OPEN', [created_at] NVARCHAR(64) NOT NULL, [conflict_json] NVARCHAR(MAX) NOT NULL",
            )
            // Cycles carry no objective or executive column. Contributions below link to a cycle
            // only through cycle_id text, with no foreign key.
            stmt.ensureTable(
                "executive_cycle",
                "[cycle_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [type] NVARCHAR(64) NOT NULL, [status] NVARCHAR(64) NOT NULL DEFAULT 'OPEN', [created_at] NVARCHAR(64) NOT NULL, [cycle_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "executive_cycle_contribution",
                "[contribution_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [cycle_id] NVARCHAR(200) NOT NULL, [executive_id] NVARCHAR(200) NOT NULL, [created_at] NVARCHAR(64) NOT NULL, [contribution_json] NVARCHAR(MAX) NOT NULL",
            )
            // outcome defaults to 'PENDING', and decided_by is required.
            stmt.ensureTable(
                "executive_decision",
                "[decision_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [objective_id] NVARCHAR(200), [type] NVARCHAR(64) NOT NULL, [outcome] NVARCHAR(64) NOT NULL DEFAULT 'PENDING', [decided_by] NVARCHAR(200) NOT NULL, [created_at] NVARCHAR(64) NOT NULL, [decision_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "executive_dependency",
                "[dependency_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [objective_id] NVARCHAR(200) NOT NULL, [from_executive] NVARCHAR(200) NOT NULL, [to_executive] NVARCHAR(200) NOT NULL, [status] NVARCHAR(64) NOT NULL DEFAULT 'OPEN', [created_at] NVARCHAR(64) NOT NULL, [dependency_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "executive_escalation",
                "[escalation_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [objective_id] NVARCHAR(200), [escalating_executive] NVARCHAR(200) NOT NULL, [status] NVARCHAR(64) NOT NULL DEFAULT 'PENDING', [created_at] NVARCHAR(64) NOT NULL, [escalation_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "executive_handoff",
                "[handoff_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [objective_id] NVARCHAR(200) NOT NULL, [from_executive] NVARCHAR(200) NOT NULL, [to_executive] NVARCHAR(200) NOT NULL, [status] NVARCHAR(64) NOT NULL DEFAULT 'PROPOSED', [created_at] NVARCHAR(64) NOT NULL, [handoff_json] NVARCHAR(MAX) NOT NULL",
            )
            // [rank] is bracketed because RANK is a T-SQL function name. No unique constraint
            // covers rank, so two priorities can share one.
            stmt.ensureTable(
                "portfolio_priority",
                "[priority_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [objective_id] NVARCHAR(200) NOT NULL, [rank] INT NOT NULL, [created_at] NVARCHAR(64) NOT NULL, [priority_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "company_risk",
                "[risk_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [title] NVARCHAR(500) NOT NULL, [severity] NVARCHAR(64) NOT NULL, [status] NVARCHAR(64) NOT NULL DEFAULT 'IDENTIFIED', [owner] NVARCHAR(200) NOT NULL, [created_at] NVARCHAR(64) NOT NULL, [risk_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "company_metric",
                "[metric_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [name] NVARCHAR(255) NOT NULL, [owner] NVARCHAR(200) NOT NULL, [created_at] NVARCHAR(64) NOT NULL, [metric_json] NVARCHAR(MAX) NOT NULL",
            )
            // version defaults to 1 and has no uniqueness rule, so several rows can hold the same
            // version.
            stmt.ensureTable(
                "company_operating_state",
                "[state_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [version] INT NOT NULL DEFAULT 1, [created_at] NVARCHAR(64) NOT NULL, [state_json] NVARCHAR(MAX) NOT NULL",
            )
            // Both requesting_executive and approver_executive are required, and status starts as
            // 'PENDING'.
            stmt.ensureTable(
                "coordination_approval",
                "[approval_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [objective_id] NVARCHAR(200), [requesting_executive] NVARCHAR(200) NOT NULL, [approver_executive] NVARCHAR(200) NOT NULL, [status] NVARCHAR(64) NOT NULL DEFAULT 'PENDING', [created_at] NVARCHAR(64) NOT NULL, [approval_json] NVARCHAR(MAX) NOT NULL",
            )
            stmt.ensureTable(
                "coordination_event",
                "[event_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [event_type] NVARCHAR(128) NOT NULL, [executive_id] NVARCHAR(200) NOT NULL, [objective_id] NVARCHAR(200), [created_at] NVARCHAR(64) NOT NULL, [payload_json] NVARCHAR(MAX) NOT NULL",
            )
            // The composite key (prompt_id, version) keeps each version of a prompt as its own
            // row. supersedes and superseded_by are nullable text, not foreign keys.
            // retention_status defaults to 'ACTIVE' and schema_version to 1.
            stmt.ensureTable(
                "prompt_registry",
                "[prompt_id] NVARCHAR(200) NOT NULL, [prompt_number] INT NOT NULL, [canonical_title] NVARCHAR(500) NOT NULL, [short_purpose] NVARCHAR(MAX) NOT NULL, [full_content_reference] NVARCHAR(1000) NOT NULL, [version] INT NOT NULL, [content_hash] NVARCHAR(128) NOT NULL, [authority_status] NVARCHAR(64) NOT NULL, [execution_status] NVARCHAR(64) NOT NULL, [related_executive] NVARCHAR(200), [category] NVARCHAR(128) NOT NULL, [runtime_proof_required] INT NOT NULL DEFAULT 0, [approved_by] NVARCHAR(200), [approval_date] NVARCHAR(64), [effective_date] NVARCHAR(64), [supersedes] NVARCHAR(200), [superseded_by] NVARCHAR(200), [created_at] NVARCHAR(64) NOT NULL, [updated_at] NVARCHAR(64) NOT NULL, [review_date] NVARCHAR(64), [retention_status] NVARCHAR(64) NOT NULL DEFAULT 'ACTIVE', [schema_version] INT NOT NULL DEFAULT 1, [definition_json] NVARCHAR(MAX) NOT NULL, PRIMARY KEY ([prompt_id], [version])",
            )
            // authority_valid and dependency_valid are required INT flags with no default. Both
            // receipt_json and content_hash_payload must be supplied on insert.
            stmt.ensureTable(
                "prompt_execution_receipt",
                "[receipt_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [prompt_id] NVARCHAR(200) NOT NULL, [prompt_number] INT NOT NULL, [prompt_version] INT NOT NULL, [content_hash] NVARCHAR(128) NOT NULL, [authority_valid] INT NOT NULL, [dependency_valid] INT NOT NULL, [invoking_identity] NVARCHAR(200) NOT NULL, [issue_id] NVARCHAR(200), [branch] NVARCHAR(255), [base_commit] NVARCHAR(128), [start_timestamp] NVARCHAR(64) NOT NULL, [completion_timestamp] NVARCHAR(64), [repository] NVARCHAR(255), [executive_association] NVARCHAR(200), [final_classification] NVARCHAR(64) NOT NULL, [next_allowed_prompt] NVARCHAR(200), [trace_id] NVARCHAR(200) NOT NULL, [receipt_json] NVARCHAR(MAX) NOT NULL, [content_hash_payload] NVARCHAR(MAX) NOT NULL",
            )
            // dependencies, required_approvals, evidence and next_permitted_entries default to
            // empty strings rather than NULL. Only blocked_reason and executive may be NULL.
            stmt.ensureTable(
                "prompt_roadmap",
                "[roadmap_item_id] NVARCHAR(200) NOT NULL PRIMARY KEY, [prompt_id] NVARCHAR(200) NOT NULL, [sequence_position] INT NOT NULL, [executive] NVARCHAR(200), [phase] NVARCHAR(128) NOT NULL, [status] NVARCHAR(64) NOT NULL, [dependencies] NVARCHAR(MAX) NOT NULL DEFAULT '', [required_approvals] NVARCHAR(MAX) NOT NULL DEFAULT '', [evidence] NVARCHAR(MAX) NOT NULL DEFAULT '', [blocked_reason] NVARCHAR(MAX), [next_permitted_entries] NVARCHAR(MAX) NOT NULL DEFAULT '', [created_at] NVARCHAR(64) NOT NULL",
            )
            // From here on, each call is a no-op on a table created in this run, because the
            // CREATE body already holds the column. On an older copy, it adds the missing column.
            stmt.ensureCol("tenant_module_connection", "auth_type", "NVARCHAR(64)")
            stmt.ensureCol("tenant_module_connection", "display_name", "NVARCHAR(255)")
            stmt.ensureCol("tenant_module_connection", "provider_account_id", "NVARCHAR(255)")
            stmt.ensureCol("tenant_module_connection", "provider_account_name", "NVARCHAR(255)")
            stmt.ensureCol("tenant_module_connection", "provider_environment", "NVARCHAR(128)")
            stmt.ensureCol("tenant_module_connection", "scope_summary", "NVARCHAR(MAX)")
            stmt.ensureCol("tenant_module_connection", "credential_expires_at", "NVARCHAR(64)")
            // Because of NOT NULL with DEFAULT 0, existing rows receive 0 when the column is
            // added.
            stmt.ensureCol("tenant_module_connection", "reauthorization_required", "INT NOT NULL DEFAULT 0")
            stmt.ensureCol("tenant_module_connection", "last_connected_at", "NVARCHAR(64)")
            stmt.ensureCol("tenant_module_connection", "last_successful_at", "NVARCHAR(64)")
            stmt.ensureCol("tenant_module_connection", "last_error_code", "NVARCHAR(128)")
            // Existing rows receive 'LOCAL_MANAGED' when this column is added to an older table.
            stmt.ensureCol("tenant_module_connection", "execution_mode", "NVARCHAR(64) NOT NULL DEFAULT 'LOCAL_MANAGED'")
            // The column is nullable with no default, so rows that existed before it was added
            // read NULL.
            stmt.ensureCol("module_operation", "input_json", "NVARCHAR(MAX)")
        }
    }
}
