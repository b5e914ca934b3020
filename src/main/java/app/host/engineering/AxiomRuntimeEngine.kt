/*
 * Keeps AXIOM's technology registers in nine tables that share one column set. Each record is an
 * AxiomReportDto serialized into payload_json, with tenant_id, data_classification and status
 * copied into plain columns for filtering. Calls arrive either as numbered operations through
 * dispatch or as an HTTP method and sub-path through handleApi, which runs
 * enforceSecurityBoundaries first and turns the thrown Denied, NoSuchElementException and
 * IllegalArgumentException into status codes. Writes go through prepare, then register-specific
 * validation, then save; reads go through rows or find into dimension, which scorecard,
 * priorities, founderBrief, consult and executeTool all build on. applySqliteSchema must run on
 * the connection before any other operation; the repository checks read files under the working
 * directory and use no table.
 */
package app.host.engineering

import app.host.executive.AxiomManifest
import app.shared.domain.CanonicalExecutiveCatalogue
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.sql.Connection
import java.sql.Statement
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.stream.Collectors

/**
 * AXIOM's engine: numbered operations over the `axiom_*` tables (one generic column set, the
 * record in payload_json), evaluations that never report PASS without recorded evidence, and the
 * HQ/portal sub-API. Operation numbers are fixed by AxiomTechnologyExecutiveService.
 */
object AxiomRuntimeEngine {
    /**
     * Table names are spliced into SQL text, not bound as parameters, so only these constants, or
     * a name checked against ALL_TABLES, may reach rows, find, prepare or save.
     */
    private const val COMPONENTS = "axiom_tech_component"
    private const val DEPENDENCIES = "axiom_tech_dependency"
    private const val DECISIONS = "axiom_tech_decision"
    private const val SIGNALS = "axiom_quality_signal"
    private const val DEBT = "axiom_tech_debt"
    private const val RISKS = "axiom_tech_risk"
    private const val RELEASES = "axiom_release_state"
    private const val HANDOFFS = "axiom_executive_handoff"
    private const val RUNS = "axiom_executive_run"

    /**
     * applySqliteSchema creates tables in this order, and list() uses this as its allow-list
     * before a caller-supplied table name reaches SQL.
     */
    @JvmField val ALL_TABLES: List<String> = listOf(COMPONENTS, DEPENDENCIES, DECISIONS, SIGNALS, DEBT, RISKS, RELEASES, HANDOFFS, RUNS)
    /**
     * executeTool rejects any tool name not in this list with a 400 before reaching its own
     * branches, so a working tool needs both an entry in the manifest and a branch in executeTool.
     */
    @JvmField val BOUNDED_TOOLS: List<String> = AxiomManifest.operatingContract.boundedTools
    /**
     * scorecard evaluates every entry through dimension, so each name needs a matching branch
     * there or the whole scorecard throws; this order is also the key order of the metrics map.
     */
    @JvmField val SCORECARD_DIMS: List<String> = listOf(
        "ARCHITECTURE", "CODEBASE_HEALTH", "CI_PIPELINE", "TEST_POSTURE", "RELEASE_READINESS",
        "RUNTIME_TOPOLOGY", "RELIABILITY", "PERFORMANCE", "TECH_DEBT", "TECH_RISK",
    )

    /** Dimensions judged from recorded quality signals of the same category. */
    private val SIGNAL_DIMS = setOf("CODEBASE_HEALTH", "CI_PIPELINE", "TEST_POSTURE", "RELIABILITY", "PERFORMANCE")
    /**
     * mode() uppercases its input and checks it against this set; rows of different modes never
     * mix, because every query filters on data_classification.
     */
    private val MODES = setOf(AxiomModes.LIVE, AxiomModes.SANDBOX, AxiomModes.SYNTHETIC_TEST)
    /**
     * Position is urgency: index 0 sorts first in priorities. An open risk's band is the BANDS
     * entry at its SEVERITIES index, so CRITICAL maps to P0_IMMEDIATE and LOW to P3_BACKLOG; both
     * lists must stay aligned and the same length.
     */
    private val BANDS = listOf("P0_IMMEDIATE", "P1_NEXT", "P2_PLANNED", "P3_BACKLOG")
    /**
     * Tech risk severities, kept in the priority field of a risk record and aligned by position
     * with BANDS.
     */
    private val SEVERITIES = listOf("CRITICAL", "HIGH", "MEDIUM", "LOW")
    /**
     * An open risk of either severity fails TECH_RISK and blocks a READY release; MEDIUM and LOW
     * only draw ATTENTION.
     */
    private val MATERIAL = setOf("CRITICAL", "HIGH")
    /**
     * RETIRED components are left out of the architecture and topology checks; DOWN fails the
     * topology check and DEGRADED draws ATTENTION.
     */
    private val COMPONENT_STATES = setOf("ACTIVE", "DEGRADED", "DOWN", "RETIRED")
    /**
     * Only FAIL fails a signal dimension; WARN and UNKNOWN are counted together as unclear and
     * give ATTENTION.
     */
    private val SIGNAL_STATES = setOf("PASS", "WARN", "FAIL", "UNKNOWN")
    /**
     * Any state may be recorded, but ACCEPTED also needs evidenceRefs.
     */
    private val DECISION_STATES = setOf("PROPOSED", "ACCEPTED", "REJECTED", "SUPERSEDED")
    /**
     * A READY request is stored as BLOCKED when releaseBlockers finds anything.
     */
    private val RELEASE_STATES = setOf("PLANNED", "READY", "BLOCKED", "RELEASED", "ROLLED_BACK")
    /** Remediation and debt work states; they are also the handoff states the company view understands. */
    private val WORK_STATES = setOf("OPEN", "PLANNED", "IN_PROGRESS", "READY_FOR_RETEST", "BLOCKED", "RESOLVED", "VERIFIED_BY_SOREN")
    /**
     * These two states count as closed everywhere: closed debt is left out of blockers, priorities
     * and the open count, and new debt cannot be created directly in either.
     */
    private val CLOSED_WORK = setOf("RESOLVED", "VERIFIED_BY_SOREN")
    /**
     * The stored status of an ORION intake is EVALUATED_ followed by one of these, for example
     * EVALUATED_TRIAL.
     */
    private val ADOPTION = setOf("ADOPT", "TRIAL", "ASSESS", "HOLD", "REJECT")
    /**
     * Every roster id except axiom itself, so createHandoff cannot target AXIOM; the list is read
     * once, when the object is initialised.
     */
    private val HANDOFF_TARGETS = CanonicalExecutiveCatalogue.roster.map { it.id }.filter { it != "axiom" }

    /**
     * Evaluation outcomes of the dimensions and scorecard; FAIL outranks ATTENTION, and the
     * scorecard rolls UNKNOWN up into ATTENTION.
     */
    private const val PASS = "PASS"
    private const val ATTENTION = "ATTENTION"
    private const val FAIL = "FAIL"
    private const val UNKNOWN = "UNKNOWN"

    // Repository inspection stays bounded: shallow walks, capped file counts, no symlink following.
    private val CI_DIRS = listOf(".github/workflows", ".ci")
    /**
     * Pipeline files are read only one level deep and at most 50 per CI directory; source counts
     * stop at the cap, and evaluateTestPosture then adds "(count capped)" to its fact.
     */
    private const val MAX_PIPELINE_FILES = 50L
    private const val MAX_SOURCE_FILES = 50_000L
    /**
     * Depth bound for the source tree walks in evaluateTestPosture.
     */
    private const val MAX_WALK_DEPTH = 32

    /**
     * Every non-key column is NOT NULL with a default, which lets ALTER TABLE ADD COLUMN succeed
     * on a table that already holds rows.
     */
    private val SQLITE_COLUMNS = listOf(
        "tenant_id" to "TEXT NOT NULL DEFAULT ''",
        "data_classification" to "TEXT NOT NULL DEFAULT 'LIVE'",
        "status" to "TEXT NOT NULL DEFAULT ''",
        "created_at" to "TEXT NOT NULL DEFAULT ''",
        "updated_at" to "TEXT NOT NULL DEFAULT ''",
        "payload_json" to "TEXT NOT NULL DEFAULT ''",
    )

    /**
     * ignoreUnknownKeys lets request bodies and stored payloads carry fields AxiomReportDto does
     * not declare; encodeDefaults writes every field, so a stored payload always holds the full
     * record.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Millisecond precision with the X offset pattern, which prints Z for UTC, so every stamp has
     * the same length.
     */
    private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC)

    /** A refused request: [code] goes to the JSON error body, [status] is the HTTP status. */
    private class Denied(val code: String, val status: Int, message: String) : IllegalStateException(message)

    // Fixed-width UTC stamps, so created_at orders the same as text and as time.
    private fun now(): String = STAMP.format(Instant.now())
    /**
     * The prefix plus the first 12 characters of a random UUID: eight hex digits, a hyphen and
     * three more, for example ax-run- followed by those 12 characters.
     */
    private fun newId(prefix: String) = "$prefix-${UUID.randomUUID().toString().take(12)}"

    // ---------------- schema ----------------

    /** Creates the tables and adds any column an older table lacks (e.g. one created by the host schema). */
    fun applySqliteSchema(stmt: Statement) {
        // For each table: create it, read the columns it actually has, add the missing ones, then
        // index; the index must come last because its columns may only exist after the ALTER step.
        for (t in ALL_TABLES) {
            // A no-op when the table already exists, which is why older tables get their missing
            // columns only from the following steps.
            stmt.execute("CREATE TABLE IF NOT EXISTS $t (id TEXT NOT NULL PRIMARY KEY, " + SQLITE_COLUMNS.joinToString(", ") { "${it.first} ${it.second}" } + ")")
            val have = stmt.executeQuery("PRAGMA table_info($t)").use { rs -> buildSet { while (rs.next()) add(rs.getString("name")) } }
            // Adds only the columns this table lacks, so rerunning the schema on an up-to-date
            // table changes nothing.
            SQLITE_COLUMNS.filter { it.first !in have }.forEach { stmt.execute("ALTER TABLE $t ADD COLUMN ${it.first} ${it.second}") }
            // Matches the tenant_id plus data_classification filter used by rows(), with status as
            // a trailing column.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_${t}_tenant_mode ON $t(tenant_id, data_classification, status)")
        }
    }

    // ---------------- dispatch ----------------

    fun dispatch(conn: Connection, op: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?, arg6: Any?, arg7: Any?, arg8: Any?, arg9: Any?): Any? = when (op) {
        // Arguments are positional and cast per operation; unused slots are ignored, and a
        // mistyped argument fails with ClassCastException before any database work.
        0 -> ensureBaseline(conn, arg0 as String)
        1 -> registerComponent(conn, arg0 as AxiomReportDto)
        2 -> list(conn, arg0 as String, arg1 as String, arg2 as String)
        3 -> registerDependency(conn, arg0 as AxiomReportDto)
        4 -> recordDecision(conn, arg0 as AxiomReportDto)
        5 -> recordQualitySignal(conn, arg0 as AxiomReportDto)
        6 -> createTechDebt(conn, arg0 as AxiomReportDto)
        // strings() requires a List here, so a null evidence argument throws instead of meaning
        // "no evidence".
        7 -> transitionTechDebt(conn, arg0 as String, arg1 as String, arg2 as String, strings(arg3), arg4 as Boolean)
        8 -> createTechRisk(conn, arg0 as AxiomReportDto)
        9 -> acceptMaterialTechRisk(conn, arg0 as String, arg1 as String, arg2 as String, arg3 as Boolean, arg4 as Boolean, arg5 as String, arg6 as String, strings(arg7))
        10 -> recordReleaseState(conn, arg0 as AxiomReportDto)
        // Operations 11 to 18 normalise tenant and mode here, because the evaluation functions
        // take them exactly as given.
        11 -> latestRelease(conn, tenant(arg0 as String), mode(arg1 as String))
        12 -> dimension(conn, tenant(arg0 as String), mode(arg1 as String), "ARCHITECTURE")
        13 -> dimension(conn, tenant(arg0 as String), mode(arg1 as String), "CODEBASE_HEALTH")
        14 -> dimension(conn, tenant(arg0 as String), mode(arg1 as String), "RUNTIME_TOPOLOGY")
        15 -> dimension(conn, tenant(arg0 as String), mode(arg1 as String), "RELIABILITY")
        16 -> dimension(conn, tenant(arg0 as String), mode(arg1 as String), "PERFORMANCE")
        // Always scores LIVE data, whatever mode the caller uses, and returns only the
        // dimension-to-status map.
        17 -> scorecard(conn, tenant(arg0 as String), AxiomModes.LIVE).metrics
        18 -> priorities(conn, tenant(arg0 as String), mode(arg1 as String))
        19 -> intakeSorenRemediation(conn, arg0 as String, arg1 as String, arg2 as String, arg3 as String, arg4 as String, arg5 as String, arg6 as String, arg7 as Boolean, arg8 as String, strings(arg9))
        20 -> intakeOrionResearch(conn, arg0 as String, arg1 as String, arg2 as String, arg3 as String, arg4 as String, arg5 as String, arg6 as String, strings(arg7))
        21 -> createHandoff(conn, arg0 as String, arg1 as String, arg2 as String, arg3 as String, arg4 as String, arg5 as String, arg6 as String?, arg7 as String, strings(arg8))
        22 -> scorecard(conn, tenant(arg0 as String), mode(arg1 as String))
        23 -> founderBrief(conn, tenant(arg0 as String), mode(arg1 as String))
        24 -> consult(conn, arg0 as String, arg1 as String, arg2 as String, arg3 as String)
        25 -> executeTool(conn, arg0 as String, arg1 as String, arg2 as String, arg3 as String, arg4 as String?, arg5 as String?, arg6 as String?, arg7 as String?)
        26 -> recordRun(conn, arg0 as String, arg1 as String, arg2 as String, arg3 as String, arg4 as String, arg5 as String, strings(arg6), arg7 as String, arg8 as String)
        // Runs newest first; arg0 is not read, and tenant and mode come from arg1 and arg2.
        27 -> rows(conn, RUNS, tenant(arg1 as String), mode(arg2 as String), newestFirst = true)
        28 -> conversationPrompt(conn, arg0 as String, arg1 as String, arg2 as Boolean)
        // arg6 is passed through unchecked; handleApi expects the Result that parseJsonBody
        // returns.
        29 -> handleApi(conn, arg0 as String, arg1 as String?, arg2 as Boolean, arg3 as String, arg4 as String, arg5 as String?, arg6, arg7 as Boolean, arg8 as String?, arg9 as String?)
        else -> throw IllegalArgumentException("Unknown AXIOM operation $op")
    }

    /**
     * Each element becomes its toString text; the cast throws when the value is not a List.
     */
    private fun strings(value: Any?): List<String> = (value as List<*>).map { it.toString() }
    /**
     * Trims the tenant and rejects blank input through require, which handleApi answers with 400.
     */
    private fun tenant(t: String): String = t.trim().also { require(it.isNotEmpty()) { "tenantId is required" } }
    /**
     * Null means LIVE; " sandbox " becomes SANDBOX; any value outside MODES throws
     * IllegalArgumentException quoting the raw input.
     */
    private fun mode(m: String?): String {
        val v = (m ?: AxiomModes.LIVE).trim().uppercase()
        require(v in MODES) { "Unsupported AXIOM data mode: $m" }
        return v
    }
    /**
     * Returns the normalised value, so callers store it uppercased: "accepted" is stored as
     * ACCEPTED.
     */
    private fun oneOf(value: String, allowed: Collection<String>, field: String): String =
        value.trim().uppercase().also { require(it in allowed) { "$field must be one of $allowed" } }

    // ---------------- storage ----------------

    private fun decode(payload: String) = json.decodeFromString(AxiomReportDto.serializer(), payload)

    /**
     * Ordered by created_at, with id breaking ties between records stamped in the same
     * millisecond; newestFirst flips only the created_at order, while id stays ascending.
     */
    private fun rows(conn: Connection, table: String, tenant: String, mode: String, newestFirst: Boolean = false): List<AxiomReportDto> =
        conn.prepareStatement("SELECT payload_json FROM $table WHERE tenant_id=? AND data_classification=? ORDER BY created_at ${if (newestFirst) "DESC" else "ASC"}, id").use { ps ->
            ps.setString(1, tenant); ps.setString(2, mode)
            // Rows whose payload_json is blank, such as rows left at the column defaults, are
            // skipped instead of failing to decode.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) rs.getString(1)?.takeIf { it.isNotBlank() }?.let { add(decode(it)) } } }
        }

    /** One record by id; with a null mode the id is looked up in any mode of the tenant. */
    private fun find(conn: Connection, table: String, tenant: String, id: String, mode: String?): AxiomReportDto? =
        conn.prepareStatement("SELECT payload_json FROM $table WHERE tenant_id=? AND id=?" + if (mode != null) " AND data_classification=?" else "").use { ps ->
            ps.setString(1, tenant); ps.setString(2, id); if (mode != null) ps.setString(3, mode)
            // id is the primary key, so at most one row can match; a blank payload yields null, as
            // if no row existed.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1)?.takeIf { it.isNotBlank() }?.let(::decode) else null }
        }

    /** Updates the record in its tenant and mode, or inserts it; an id held by another tenant or mode is refused by the key. */
    private fun save(conn: Connection, table: String, r: AxiomReportDto): AxiomReportDto {
        // Serialized once, so the UPDATE and the INSERT write the same text.
        val payload = json.encodeToString(AxiomReportDto.serializer(), r)
        // The update must match id, tenant and mode together; status and updated_at are copied out
        // of the record for filtering, and created_at is never rewritten, so the first save's
        // value stays.
        val updated = conn.prepareStatement("UPDATE $table SET status=?, updated_at=?, payload_json=? WHERE id=? AND tenant_id=? AND data_classification=?").use { ps ->
            ps.setString(1, r.status); ps.setString(2, r.updatedAt); ps.setString(3, payload)
            ps.setString(4, r.id); ps.setString(5, r.tenantId); ps.setString(6, r.dataClassification)
            ps.executeUpdate()
        }
        // Zero updated rows means the id is new, or it is held in another tenant or mode; prepare
        // already refuses the latter on the register paths, and otherwise the primary key makes
        // the INSERT throw SQLException.
        if (updated == 0) {
            conn.prepareStatement("INSERT INTO $table (id, tenant_id, data_classification, status, created_at, updated_at, payload_json) VALUES (?, ?, ?, ?, ?, ?, ?)").use { ps ->
                ps.setString(1, r.id); ps.setString(2, r.tenantId); ps.setString(3, r.dataClassification); ps.setString(4, r.status)
                ps.setString(5, r.createdAt); ps.setString(6, r.updatedAt); ps.setString(7, payload)
                ps.executeUpdate()
            }
        }
        // Returns the record as passed in; nothing is read back from the table.
        return r
    }

    /**
     * The table name comes from the caller, so it is checked against ALL_TABLES before being
     * spliced into SQL.
     */
    private fun list(conn: Connection, table: String, tenantId: String, dataMode: String): List<AxiomReportDto> {
        require(table in ALL_TABLES) { "Unknown AXIOM table: $table" }
        return rows(conn, table, tenant(tenantId), mode(dataMode))
    }

    /** Normalises tenant, mode and timestamps of an incoming record; [fresh] refuses an id that already exists. */
    private fun prepare(conn: Connection, table: String, r: AxiomReportDto, idPrefix: String, fresh: Boolean): AxiomReportDto {
        // Tenant and mode are normalised first, so the ownership check below compares normalised
        // values.
        val t = tenant(r.tenantId); val m = mode(r.dataClassification)
        require(r.title.isNotBlank()) { "title is required" }
        // A blank id receives a generated one under the register's prefix.
        val id = r.id.trim().ifEmpty { newId(idPrefix) }
        // The ownership lookup spans every tenant and mode, because id is the primary key of the
        // whole table.
        val owner = conn.prepareStatement("SELECT tenant_id, data_classification FROM $table WHERE id=?").use { ps ->
            ps.setString(1, id); ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) to rs.getString(2) else null }
        }
        // With fresh=true any existing id is refused; with fresh=false the id may be rewritten
        // only from its own tenant and mode. For example, id comp-x held by tenant a cannot be
        // re-registered from tenant b, even as an update.
        require(owner == null || (!fresh && owner == (t to m))) { "$id is already in use" }
        // Read only so that the original createdAt survives an update.
        val existing = if (owner == null) null else find(conn, table, t, id, m)
        val at = now()
        // A new record gets the same stamp in createdAt and updatedAt; an update keeps createdAt
        // and refreshes updatedAt.
        return r.copy(id = id, tenantId = t, dataClassification = m, title = r.title.trim(), createdAt = existing?.createdAt ?: at, updatedAt = at)
    }

    // ---------------- baseline ----------------

    /** Seeds the platform's own components once per tenant (LIVE), under ids ending in the tenant id; an existing inventory is left alone. */
    private fun ensureBaseline(conn: Connection, tenantId: String) {
        // Normalised once here, so every seeded id and reference below uses the trimmed tenant.
        val t = tenant(tenantId)
        // Any LIVE component, seeded or user-registered, counts as an existing inventory, so a
        // second call writes nothing.
        if (rows(conn, COMPONENTS, t, AxiomModes.LIVE).isNotEmpty()) return
        // Ids are suffixed with the tenant because ids are table-wide primary keys; without the
        // suffix, prepare would refuse the second tenant's seed as already in use.
        listOf(
            listOf("comp-services-host", "COLTER Host Service", "SERVICE", "Kotlin/Ktor host for apps and agents: desktop on SQLite, hosted on SQL Server.", "pom.xml"),
            listOf("comp-persistence", "Host Persistence", "DATABASE", "SQLite desktop store and hosted T-SQL schema.", "src/main/java/app/host/persistence/SchemaMigrations.kt"),
            listOf("comp-executive-runtime", "Executive Runtime", "RUNTIME", "Governed executives under manifests and authority policies.", "src/main/java/app/host/executive/AxiomManifest.kt"),
            listOf("comp-ci-pipeline", "CI Pipeline", "PIPELINE", "Repository build and limits gate.", ".ci/run"),
        ).forEach { (id, title, kind, summary, ref) ->
            registerComponent(conn, AxiomReportDto(id = "$id-$t", tenantId = t, title = title, category = kind, summary = summary, evidenceRefs = listOf(ref)))
        }
        // Dependencies come after the components because registerDependency requires both
        // endpoints to be registered in the same tenant and mode.
        registerDependency(conn, AxiomReportDto(tenantId = t, title = "Host persists to its database", componentId = "comp-services-host-$t", targetRef = "comp-persistence-$t", evidenceRefs = listOf("src/main/java/app/host/persistence/SchemaMigrations.kt")))
        registerDependency(conn, AxiomReportDto(tenantId = t, title = "Executives run inside the host", componentId = "comp-executive-runtime-$t", targetRef = "comp-services-host-$t", evidenceRefs = listOf("src/main/java/app/host/executive/AxiomManifest.kt")))
    }

    // ---------------- registers ----------------

    private fun registerComponent(conn: Connection, component: AxiomReportDto): AxiomReportDto {
        // fresh=false, so registering an existing id in the same tenant and mode updates it;
        // category defaults to SERVICE and status to ACTIVE.
        val r = prepare(conn, COMPONENTS, component, "comp", fresh = false)
        return save(conn, COMPONENTS, r.copy(category = r.category.trim().uppercase().ifEmpty { "SERVICE" }, status = oneOf(r.status.ifBlank { "ACTIVE" }, COMPONENT_STATES, "status")))
    }

    private fun registerDependency(conn: Connection, dependency: AxiomReportDto): AxiomReportDto {
        // Both ends are trimmed before the checks and before they are stored.
        val from = dependency.componentId?.trim().orEmpty(); val to = dependency.targetRef?.trim().orEmpty()
        require(from.isNotEmpty() && to.isNotEmpty()) { "componentId and targetRef are required" }
        require(from != to) { "A component cannot depend on itself" }
        // The default id is derived from the pair, so from comp-a to comp-b gives
        // dep-comp-a-comp-b, and registering the same pair again updates that one record.
        val base = dependency.copy(id = dependency.id.ifBlank { "dep-$from-$to" }, title = dependency.title.ifBlank { "$from depends on $to" })
        val r = prepare(conn, DEPENDENCIES, base, "dep", fresh = false)
        // Both endpoints must exist in this tenant and mode; a missing one throws
        // NoSuchElementException, which handleApi answers with 404. A RETIRED endpoint still
        // passes this check.
        for (c in listOf(from, to)) {
            if (find(conn, COMPONENTS, r.tenantId, c, r.dataClassification) == null) throw NoSuchElementException("Component $c is not registered")
        }
        // Status is always stored as ACTIVE, whatever the input says; category defaults to
        // RUNTIME.
        return save(conn, DEPENDENCIES, r.copy(componentId = from, targetRef = to, category = r.category.trim().uppercase().ifEmpty { "RUNTIME" }, status = "ACTIVE"))
    }

    private fun recordDecision(conn: Connection, decision: AxiomReportDto): AxiomReportDto {
        // fresh=true: a decision id can be written only once, so decisions are never rewritten
        // through this path.
        val r = prepare(conn, DECISIONS, decision, "ax-adr", fresh = true)
        require(r.summary.isNotBlank()) { "summary (rationale) is required" }
        val status = oneOf(r.status.ifBlank { "PROPOSED" }, DECISION_STATES, "status")
        // Only ACCEPTED needs evidence; the other decision states may be recorded without it.
        require(status != "ACCEPTED" || r.evidenceRefs.isNotEmpty()) { "An accepted decision requires evidenceRefs" }
        return save(conn, DECISIONS, r.copy(status = status, category = r.category.trim().uppercase().ifEmpty { "ARCHITECTURE" }))
    }

    /** A signal claiming anything but UNKNOWN must carry evidence: AXIOM never records unbacked health. */
    private fun recordQualitySignal(conn: Connection, signal: AxiomReportDto): AxiomReportDto {
        // fresh=true keeps every signal as its own record; latestSignals later picks the newest
        // per key.
        val r = prepare(conn, SIGNALS, signal, "ax-sig", fresh = true)
        // The category must be one of the five signal dimensions, so it is required rather than
        // defaulted.
        val category = oneOf(r.category, SIGNAL_DIMS, "category")
        // A blank status becomes UNKNOWN, the one status that needs no evidence.
        val status = oneOf(r.status.ifBlank { UNKNOWN }, SIGNAL_STATES, "status")
        require(status == UNKNOWN || r.evidenceRefs.isNotEmpty()) { "A $status signal requires evidenceRefs" }
        return save(conn, SIGNALS, r.copy(category = category, status = status))
    }

    private fun createTechDebt(conn: Connection, item: AxiomReportDto): AxiomReportDto {
        val r = prepare(conn, DEBT, item, "ax-debt", fresh = true)
        // New debt defaults to OPEN and may not start in a closed state; closing goes through
        // transitionTechDebt and its evidence checks.
        val status = oneOf(r.status.ifBlank { "OPEN" }, WORK_STATES - CLOSED_WORK, "status")
        // The priority must be a band name and defaults to P2_PLANNED.
        return save(conn, DEBT, r.copy(status = status, priority = oneOf(r.priority.ifBlank { "P2_PLANNED" }, BANDS, "priority")))
    }

    /** Closing needs evidence; VERIFIED_BY_SOREN needs SOREN's retest, since a technical closure is not security verification. */
    private fun checkWorkStatus(status: String, evidenceRefs: List<String>, sorenRetestVerified: Boolean) {
        // The evidence check throws IllegalArgumentException (400) and runs first, so
        // VERIFIED_BY_SOREN without evidence gets a 400 before the 403 below.
        if (status in CLOSED_WORK) require(evidenceRefs.isNotEmpty()) { "$status requires evidenceRefs" }
        // The retest flag comes from the caller; handleApi passes true only for a verified
        // founder.
        if (status == "VERIFIED_BY_SOREN" && !sorenRetestVerified) {
            throw Denied("AXIOM_SOREN_VERIFICATION_REQUIRED", 403, "VERIFIED_BY_SOREN requires a SOREN-verified retest.")
        }
    }

    private fun transitionTechDebt(conn: Connection, tenantId: String, debtId: String, newStatus: String, evidenceRefs: List<String>, sorenRetestVerified: Boolean): AxiomReportDto {
        // The tenant is normalised before the lookup.
        val t = tenant(tenantId)
        // A null mode finds the item in any mode of the tenant, and save writes it back in the
        // item's own mode.
        val item = find(conn, DEBT, t, debtId.trim(), null) ?: throw NoSuchElementException("Tech debt $debtId not found")
        // The new status must be a work state; closed states are allowed here, subject to
        // checkWorkStatus.
        val status = oneOf(newStatus, WORK_STATES, "newStatus")
        // VERIFIED_BY_SOREN is terminal; RESOLVED is not, so resolved debt can be reopened.
        require(item.status != "VERIFIED_BY_SOREN") { "Tech debt $debtId is closed" }
        // A transition to the current status is refused instead of being a no-op.
        require(status != item.status) { "Tech debt $debtId is already $status" }
        // Old references first, then new ones, with duplicates dropped.
        val refs = (item.evidenceRefs + evidenceRefs).distinct()
        checkWorkStatus(status, evidenceRefs, sorenRetestVerified)
        // updatedAt is refreshed; createdAt keeps the item's original stamp.
        return save(conn, DEBT, item.copy(status = status, evidenceRefs = refs, updatedAt = now()))
    }

    private fun createTechRisk(conn: Connection, risk: AxiomReportDto): AxiomReportDto {
        val r = prepare(conn, RISKS, risk, "ax-risk", fresh = true)
        // Status is always OPEN whatever the input says; the priority holds a severity, defaulting
        // to MEDIUM.
        return save(conn, RISKS, r.copy(status = "OPEN", priority = oneOf(r.priority.ifBlank { "MEDIUM" }, SEVERITIES, "priority")))
    }

    /** Acceptance is founder-held: AXIOM records a verified founder's decision and never accepts on its own. */
    private fun acceptMaterialTechRisk(conn: Connection, tenantId: String, riskId: String, actorPrincipalId: String, isVerifiedFounder: Boolean, callerSelectedFounder: Boolean, reason: String, reviewDate: String, evidenceRefs: List<String>): AxiomReportDto {
        // The tenant is normalised before any authority check.
        val t = tenant(tenantId)
        // Checked before the general founder check, so a caller's unverified founder flag gets the
        // SPOOFED code rather than the plain authority code.
        if (callerSelectedFounder && !isVerifiedFounder) throw Denied("AXIOM_SPOOFED_FOUNDER_AUTHORITY", 403, "Caller-selected founder flag rejected.")
        // Without a verified founder nothing is read or written.
        if (!isVerifiedFounder) throw Denied("AXIOM_FOUNDER_AUTHORITY_REQUIRED", 403, "Material technology risk acceptance requires a verified founder.")
        // Any mode of the tenant, as in transitionTechDebt.
        val risk = find(conn, RISKS, t, riskId.trim(), null) ?: throw NoSuchElementException("Tech risk $riskId not found")
        // Only OPEN risks can be accepted, so an ACCEPTED risk cannot be accepted again.
        require(risk.status == "OPEN") { "Only an OPEN risk can be accepted" }
        require(actorPrincipalId.isNotBlank() && reason.isNotBlank()) { "actor and reason are required" }
        // A parse failure becomes null, so a malformed date and a missing date fail the same
        // require below.
        val review = runCatching { LocalDate.parse(reviewDate.trim()) }.getOrNull()
        // The date must fall strictly after today in UTC; today itself is refused.
        require(review != null && review.isAfter(LocalDate.now(ZoneOffset.UTC))) { "reviewDate must be a future ISO date" }
        // The new evidence must not be empty, even when the risk already holds references.
        require(evidenceRefs.isNotEmpty()) { "Risk acceptance requires evidenceRefs" }
        val at = now()
        // meta holds actor, reason, review date and acceptance stamp joined with |; actorId is
        // also set on its own.
        return save(conn, RISKS, risk.copy(
            status = "ACCEPTED", actorId = actorPrincipalId.trim(), meta = listOf(actorPrincipalId.trim(), reason.trim(), review.toString(), at).joinToString("|"),
            evidenceRefs = (risk.evidenceRefs + evidenceRefs).distinct(), updatedAt = at,
        ))
    }

    private fun recordReleaseState(conn: Connection, record: AxiomReportDto): AxiomReportDto {
        // fresh=true, so each release state is a new record and latestRelease picks the newest
        // one.
        val r = prepare(conn, RELEASES, record, "ax-rel", fresh = true)
        // Every release state needs evidence, PLANNED included.
        require(r.evidenceRefs.isNotEmpty()) { "A release state requires evidenceRefs" }
        // A blank status becomes PLANNED.
        val requested = oneOf(r.status.ifBlank { "PLANNED" }, RELEASE_STATES, "status")
        // A READY claim is checked against the open blockers and stored as BLOCKED when any remain.
        val blockers = if (requested == "READY") releaseBlockers(conn, r.tenantId, r.dataClassification) else emptyList()
        // When blocked, the risk text is replaced with the blocker list, for example "Release
        // blocked by: P0 tech debt ax-debt-…; open HIGH risk ax-risk-…".
        return save(conn, RELEASES, r.copy(
            status = if (blockers.isEmpty()) requested else "BLOCKED",
            risk = if (blockers.isEmpty()) r.risk else "Release blocked by: " + blockers.joinToString("; "),
        ))
    }

    /**
     * The newest record by created_at; with none recorded, the UNKNOWN record below is built fresh
     * on each call and never saved.
     */
    private fun latestRelease(conn: Connection, t: String, m: String): AxiomReportDto =
        rows(conn, RELEASES, t, m, newestFirst = true).firstOrNull() ?: AxiomReportDto(
            tenantId = t, dataClassification = m, status = UNKNOWN, category = "RELEASE_STATE", title = "No release state recorded",
            fact = "No release state is recorded for $t in $m mode.", assessment = "Release readiness is UNKNOWN, not assumed.",
            recommendation = "Record the release state with its evidence.", createdAt = now(),
        )

    /**
     * Collects four kinds of blockers in a fixed order: P0 debt, material risks, SOREN P0
     * remediations, failing CI or test signals.
     */
    private fun releaseBlockers(conn: Connection, t: String, m: String): List<String> = buildList {
        // Open P0 debt blocks; closed debt and lower bands do not.
        rows(conn, DEBT, t, m).filter { it.status !in CLOSED_WORK && it.priority == "P0_IMMEDIATE" }.forEach { add("P0 tech debt ${it.id}") }
        // Open CRITICAL or HIGH risks block; once a founder has accepted a risk it no longer does.
        rows(conn, RISKS, t, m).filter { it.status == "OPEN" && it.priority in MATERIAL }.forEach { add("open ${it.priority} risk ${it.id}") }
        // A P0 SOREN remediation blocks until it reaches VERIFIED_BY_SOREN; RESOLVED does not
        // clear it.
        rows(conn, HANDOFFS, t, m).filter { it.category == "SOREN_REMEDIATION" && it.priority == "P0_IMMEDIATE" && it.status != "VERIFIED_BY_SOREN" }
            .forEach { add("SOREN remediation ${it.id} not verified by SOREN") }
        // Only the newest signal per key counts, so a later PASS for the same pipeline clears an
        // earlier FAIL.
        latestSignals(conn, t, m).filter { it.category in setOf("CI_PIPELINE", "TEST_POSTURE") && it.status == "FAIL" }.forEach { add("failing ${it.category} signal ${it.title}") }
    }

    // ---------------- evaluations ----------------

    private fun report(t: String, m: String, category: String, status: String, fact: String, assessment: String, risk: String, recommendation: String, refs: List<String>) =
        AxiomReportDto(
            tenantId = t, dataClassification = m, category = category, status = status, title = category, fact = fact, assessment = assessment,
            risk = risk, recommendation = recommendation, evidenceRefs = refs.distinct(), createdAt = now(),
        )

    /** The newest signal per (category, title, component). */
    private fun latestSignals(conn: Connection, t: String, m: String): List<AxiomReportDto> =
        rows(conn, SIGNALS, t, m).groupBy { Triple(it.category, it.title, it.componentId) }.values.map { it.last() }

    /**
     * Evaluates one scorecard dimension from the recorded registers, and only those; a name with
     * no branch throws IllegalArgumentException.
     */
    private fun dimension(conn: Connection, t: String, m: String, dim: String): AxiomReportDto = when (dim) {
        in SIGNAL_DIMS -> {
            // Only the newest signal per category, title and component is judged.
            val latest = latestSignals(conn, t, m).filter { it.category == dim }
            val failing = latest.filter { it.status == FAIL }
            val unclear = latest.filter { it.status == "WARN" || it.status == UNKNOWN }
            // Worked case: newest CI_PIPELINE signals build=PASS and lint=WARN give ATTENTION; add
            // a FAIL and it becomes FAIL; with no signals it is UNKNOWN.
            val status = when { latest.isEmpty() -> UNKNOWN; failing.isNotEmpty() -> FAIL; unclear.isNotEmpty() -> ATTENTION; else -> PASS }
            report(t, m, dim, status,
                "${latest.size} current $dim signal(s): ${failing.size} FAIL, ${unclear.size} WARN/UNKNOWN, ${latest.size - failing.size - unclear.size} PASS.",
                if (latest.isEmpty()) "No $dim evidence is recorded, so it is UNKNOWN." else "$dim is $status on the newest recorded signals.",
                if (failing.isEmpty()) "None recorded." else "Failing: " + failing.joinToString { it.title },
                if (status == PASS) "Keep recording $dim signals with evidence." else "Fix or evidence the ${dim.lowercase()} signals that are not PASS.",
                latest.flatMap { it.evidenceRefs })
        }
        "ARCHITECTURE" -> {
            // All components, RETIRED included, so an inventory of only retired components is not
            // UNKNOWN.
            val comps = rows(conn, COMPONENTS, t, m)
            // Ids of non-retired components; dependencies must point between these.
            val live = comps.filter { it.status != "RETIRED" }.map { it.id }.toSet()
            // Every dependency record of the tenant and mode.
            val deps = rows(conn, DEPENDENCIES, t, m)
            // A dependency is dangling when either end is retired or no longer registered.
            val dangling = deps.filter { it.componentId !in live || it.targetRef !in live }
            // Cycles are searched only among non-dangling dependencies, so a dependency listed as
            // dangling is not reported again in a cycle.
            val cyclic = cycleMembers(deps.filter { it !in dangling })
            // Non-retired components with no evidenceRefs draw ATTENTION.
            val undocumented = comps.filter { it.status != "RETIRED" && it.evidenceRefs.isEmpty() }
            // The empty check comes first: with no components the result is UNKNOWN even if
            // dependency records exist.
            val status = when { comps.isEmpty() -> UNKNOWN; dangling.isNotEmpty() || cyclic.isNotEmpty() -> FAIL; undocumented.isNotEmpty() -> ATTENTION; else -> PASS }
            report(t, m, dim, status,
                "${live.size} active component(s), ${deps.size} dependency record(s).",
                if (status == PASS) "The registered architecture has no dangling or cyclic dependencies." else "Architecture is $status against the registered inventory.",
                listOfNotNull(
                    dangling.takeIf { it.isNotEmpty() }?.let { "Dependencies on unregistered or retired components: " + it.joinToString { d -> d.id } },
                    cyclic.takeIf { it.isNotEmpty() }?.let { "Dependency cycle through: " + it.joinToString() },
                    undocumented.takeIf { it.isNotEmpty() }?.let { "Components without evidence: " + it.joinToString { c -> c.id } },
                ).joinToString(" ").ifEmpty { "None recorded." },
                if (comps.isEmpty()) "Register the platform components and their dependencies." else "Resolve drift before approving structural change.",
                comps.flatMap { it.evidenceRefs })
        }
        "RUNTIME_TOPOLOGY" -> {
            // Retired components are dropped before any state is judged.
            val comps = rows(conn, COMPONENTS, t, m).filter { it.status != "RETIRED" }
            // One DOWN component fails topology even when others are only DEGRADED.
            val status = when { comps.isEmpty() -> UNKNOWN; comps.any { it.status == "DOWN" } -> FAIL; comps.any { it.status == "DEGRADED" } -> ATTENTION; else -> PASS }
            report(t, m, dim, status,
                comps.groupBy { it.category }.entries.joinToString("; ") { (k, v) -> "$k: " + v.joinToString { c -> "${c.id} ${c.status}" } }.ifEmpty { "No components registered." },
                "Topology is taken from the registered component states, not from live telemetry.",
                comps.filter { it.status != "ACTIVE" }.joinToString { "${it.id} is ${it.status}" }.ifEmpty { "None recorded." },
                if (status == PASS) "Keep component states current." else "Restore or re-register the components that are not ACTIVE.",
                comps.flatMap { it.evidenceRefs })
        }
        "RELEASE_READINESS" -> {
            // A recorded release or the unsaved UNKNOWN record when none exists.
            val latest = latestRelease(conn, t, m)
            // Blockers are recomputed on every call, so a release stored as READY earlier turns
            // FAIL once a new blocker appears.
            val blockers = releaseBlockers(conn, t, m)
            // No recorded release gives UNKNOWN even when blockers exist; PLANNED, BLOCKED and
            // ROLLED_BACK without blockers give ATTENTION.
            val status = when { latest.status == UNKNOWN -> UNKNOWN; blockers.isNotEmpty() -> FAIL; latest.status in setOf("READY", "RELEASED") -> PASS; else -> ATTENTION }
            report(t, m, dim, status,
                "Latest release state: ${latest.title} ${latest.status}.",
                "Readiness is $status; a release proceeds only through governed, founder-approved deployment.",
                blockers.joinToString("; ").ifEmpty { "No open release blockers recorded." },
                if (blockers.isEmpty()) "Record release evidence before approval." else "Clear the blockers before declaring READY.",
                latest.evidenceRefs)
        }
        "TECH_DEBT" -> {
            // Closed items count toward the total but not toward open.
            val all = rows(conn, DEBT, t, m); val open = all.filter { it.status !in CLOSED_WORK }
            // A register whose items are all closed is PASS; an empty register is UNKNOWN.
            val status = when { all.isEmpty() -> UNKNOWN; open.any { it.priority == "P0_IMMEDIATE" } -> FAIL; open.isNotEmpty() -> ATTENTION; else -> PASS }
            report(t, m, dim, status,
                "${all.size} tech debt item(s), ${open.size} open.",
                if (all.isEmpty()) "The tech debt register is empty, so debt is UNKNOWN." else "Tech debt is $status.",
                open.filter { it.priority == "P0_IMMEDIATE" }.joinToString { it.id }.let { if (it.isEmpty()) "No open P0 debt." else "Open P0 debt: $it" },
                "Work the open items in priority order.",
                open.flatMap { it.evidenceRefs })
        }
        "TECH_RISK" -> {
            // ACCEPTED risks are not open.
            val all = rows(conn, RISKS, t, m); val open = all.filter { it.status == "OPEN" }
            // A register holding only accepted risks is PASS; an empty register is UNKNOWN.
            val status = when { all.isEmpty() -> UNKNOWN; open.any { it.priority in MATERIAL } -> FAIL; open.isNotEmpty() -> ATTENTION; else -> PASS }
            report(t, m, dim, status,
                "${all.size} technology risk(s), ${open.size} open, ${all.count { it.status == "ACCEPTED" }} accepted by the founder.",
                if (all.isEmpty()) "The risk register is empty, so risk is UNKNOWN." else "Technology risk is $status.",
                open.filter { it.priority in MATERIAL }.joinToString { "${it.id} (${it.priority})" }.let { if (it.isEmpty()) "No open material risk." else "Open material risks: $it" },
                "Mitigate material risks or take them to the founder; AXIOM does not accept them.",
                open.flatMap { it.evidenceRefs })
        }
        else -> throw IllegalArgumentException("Unknown scorecard dimension: $dim")
    }

    /** Components that lie on a dependency cycle (depth-first search over the dependency graph). */
    private fun cycleMembers(deps: List<AxiomReportDto>): Set<String> {
        // Maps each componentId to the targetRefs it depends on; a node that depends on nothing
        // has no key.
        val graph = deps.groupBy({ it.componentId!! }, { it.targetRef!! })
        // state: 1 while a node is on the current path, 2 once its search has finished, absent if
        // not yet visited; path holds the chain from the root.
        val state = HashMap<String, Int>(); val onCycle = linkedSetOf<String>(); val path = ArrayDeque<String>()
        // Recursive, so the search depth equals the longest dependency chain.
        fun visit(n: String) {
            // Marked before its edges are followed, so an edge back to it is recognised as a
            // cycle.
            state[n] = 1; path.addLast(n)
            for (next in graph[n].orEmpty()) when (state[next]) {
                // An edge to a node still on the path closes a cycle. For a→b→c→a, visiting c
                // finds a in state 1 with path [a, b, c], and all three are added.
                1 -> onCycle += path.dropWhile { it != next }
                // Finished nodes (state 2) are skipped, so each node is searched at most once.
                null -> visit(next)
            }
            // Taken off the path only after all its edges, so a later edge to it is not mistaken
            // for a cycle.
            path.removeLast(); state[n] = 2
        }
        // Starts from every node that has outgoing edges, so separate parts of the graph are all
        // searched.
        graph.keys.forEach { if (state[it] == null) visit(it) }
        return onCycle
    }

    /**
     * Scores every dimension once; each call re-reads the tables.
     */
    private fun scorecard(conn: Connection, t: String, m: String): AxiomReportDto {
        // Keys follow SCORECARD_DIMS order.
        val dims = SCORECARD_DIMS.associateWith { dimension(conn, t, m, it) }
        val metrics = dims.mapValues { it.value.status }
        // Any FAIL makes FAIL; otherwise any ATTENTION or UNKNOWN makes ATTENTION. Nine PASS and
        // one UNKNOWN give ATTENTION, not PASS.
        val overall = when { FAIL in metrics.values -> FAIL; ATTENTION in metrics.values || UNKNOWN in metrics.values -> ATTENTION; else -> PASS }
        // Counts how many dimensions hold a given status.
        val n = { s: String -> metrics.values.count { it == s } }
        return report(t, m, "SCORECARD", overall,
            metrics.entries.joinToString(", ") { "${it.key}=${it.value}" },
            "Overall $overall: ${n(PASS)} PASS, ${n(ATTENTION)} ATTENTION, ${n(FAIL)} FAIL, ${n(UNKNOWN)} UNKNOWN. No single numeric score is used.",
            dims.values.filter { it.status == FAIL }.joinToString(" ") { "${it.category}: ${it.risk}" }.ifEmpty { "No dimension is failing." },
            metrics.filterValues { it == UNKNOWN }.keys.let { if (it.isEmpty()) "Keep evidence current." else "Record evidence for UNKNOWN dimensions: ${it.joinToString()}." },
            dims.values.flatMap { it.evidenceRefs },
        ).copy(metrics = metrics)
    }

    /**
     * Gathers everything open across four registers into one list sorted by urgency.
     */
    private fun priorities(conn: Connection, t: String, m: String): List<AxiomReportDto> {
        // Each item is the stored record with its category, band and advice overwritten; ids and
        // evidence are kept.
        fun item(kind: String, r: AxiomReportDto, band: String, advice: String) = r.copy(category = kind, priority = band, recommendation = advice)
        val items = buildList {
            // Open debt keeps its own band.
            rows(conn, DEBT, t, m).filter { it.status !in CLOSED_WORK }.forEach { add(item("TECH_DEBT", it, it.priority, "Pay down ${it.title}.")) }
            rows(conn, RISKS, t, m).filter { it.status == "OPEN" }.forEach {
                // A risk's severity maps to the band at the same index: HIGH is index 1, giving
                // P1_NEXT; an unrecognised severity gets index -1, so getOrElse falls back to
                // P2_PLANNED.
                add(item("TECH_RISK", it, BANDS.getOrElse(SEVERITIES.indexOf(it.priority)) { "P2_PLANNED" }, "Mitigate ${it.title} or take it to the founder."))
            }
            // Every SOREN remediation not yet VERIFIED_BY_SOREN is listed with its own band, not
            // only P0 ones.
            rows(conn, HANDOFFS, t, m).filter { it.category == "SOREN_REMEDIATION" && it.status != "VERIFIED_BY_SOREN" }
                .forEach { add(item("SOREN_REMEDIATION", it, it.priority, "Remediate and request SOREN retest for ${it.targetRef}.")) }
            // Failing newest signals always rank as P1_NEXT.
            latestSignals(conn, t, m).filter { it.status == FAIL }.forEach { add(item("QUALITY_SIGNAL", it, "P1_NEXT", "Fix failing ${it.category} signal ${it.title}.")) }
        }
        // Sorted by band index, with unknown bands after P3_BACKLOG; ties go oldest first by
        // createdAt, which as fixed-width UTC text sorts the same as time.
        return items.sortedWith(compareBy({ BANDS.indexOf(it.priority).let { i -> if (i < 0) BANDS.size else i } }, { it.createdAt }))
    }

    /**
     * The brief is the scorecard record extended with release and top priorities, so it carries
     * the scorecard's status and metrics.
     */
    private fun founderBrief(conn: Connection, t: String, m: String): AxiomReportDto {
        val card = scorecard(conn, t, m)
        // At most three items, in priority order.
        val top = priorities(conn, t, m).take(3)
        val release = latestRelease(conn, t, m)
        // With nothing open, the scorecard's own recommendation is kept.
        val recommendation = if (top.isEmpty()) card.recommendation else "Next: " + top.joinToString("; ") { "${it.priority} ${it.title}" }
        // Evidence is the union of scorecard, release and top items, with duplicates dropped.
        val brief = card.copy(
            category = "FOUNDER_BRIEF", title = "AXIOM founder brief",
            fact = "${card.fact}. Latest release: ${release.title} ${release.status}.",
            recommendation = recommendation,
            evidenceRefs = (card.evidenceRefs + release.evidenceRefs + top.flatMap { it.evidenceRefs }).distinct(),
        )
        // meta is built from the copied brief, so it shows the extended fact and the new
        // recommendation as four labelled sections.
        return brief.copy(meta = "FACT:\n- ${brief.fact}\n\nASSESSMENT:\n- ${brief.assessment}\n\nRISK:\n- ${brief.risk}\n\nRECOMMENDATION:\n- ${brief.recommendation}")
    }

    // ---------------- intakes and handoffs ----------------

    private fun intakeSorenRemediation(conn: Connection, tenantId: String, sorenFindingId: String, title: String, description: String, componentId: String, priorityBand: String, targetStatus: String, sorenRetestVerified: Boolean, dataMode: String, evidenceRefs: List<String>): AxiomReportDto {
        // The finding id is trimmed here, and the trimmed value is the one stored.
        val finding = sorenFindingId.trim(); require(finding.isNotEmpty()) { "sorenFindingId is required" }
        // Any work state is accepted, closed ones included, subject to checkWorkStatus.
        val status = oneOf(targetStatus, WORK_STATES, "targetStatus")
        // Runs before prepare, so a refused status writes nothing.
        checkWorkStatus(status, evidenceRefs, sorenRetestVerified)
        // One intake per finding: the id is what the company view joins SOREN findings on.
        val r = prepare(conn, HANDOFFS, AxiomReportDto(
            id = "ax-soren-intake-$finding", tenantId = tenantId, dataClassification = dataMode, title = title, summary = description.trim(),
            category = "SOREN_REMEDIATION", componentId = componentId.trim(), targetRef = finding, fromExecutive = "soren", toExecutive = "axiom",
            priority = oneOf(priorityBand, BANDS, "priorityBand"), evidenceRefs = evidenceRefs.distinct(),
        ), "ax-soren-intake", fresh = false)
        // fresh=false: a repeated intake of the same finding rewrites that one record, including
        // its status.
        return save(conn, HANDOFFS, r.copy(status = status))
    }

    /**
     * Records ORION's adoption decision on a technology brief as a handoff to AXIOM.
     */
    private fun intakeOrionResearch(conn: Connection, tenantId: String, orionBriefRef: String, title: String, summary: String, adoptionDecision: String, rationale: String, dataMode: String, evidenceRefs: List<String>): AxiomReportDto {
        // The trimmed reference forms the id, so one intake exists per brief per tenant and mode.
        val ref = orionBriefRef.trim(); require(ref.isNotEmpty()) { "orionBriefRef is required" }
        require(rationale.isNotBlank()) { "rationale is required" }
        // Evidence is required here, unlike some other records.
        require(evidenceRefs.isNotEmpty()) { "An ORION intake requires evidenceRefs" }
        // The decision must be one of ADOPTION.
        val decision = oneOf(adoptionDecision, ADOPTION, "adoptionDecision")
        // The rationale is stored as the assessment.
        val r = prepare(conn, HANDOFFS, AxiomReportDto(
            id = "ax-orion-intake-$ref", tenantId = tenantId, dataClassification = dataMode, title = title, summary = summary.trim(),
            category = "ORION_RESEARCH", targetRef = ref, fromExecutive = "orion", toExecutive = "axiom", assessment = rationale.trim(),
            evidenceRefs = evidenceRefs.distinct(),
        ), "ax-orion-intake", fresh = false)
        // fresh=false, so repeating the intake overwrites the earlier decision.
        return save(conn, HANDOFFS, r.copy(status = "EVALUATED_$decision"))
    }

    /**
     * Opens a new handoff from AXIOM to another executive.
     */
    private fun createHandoff(conn: Connection, tenantId: String, toExecutive: String, handoffType: String, title: String, summary: String, priority: String, sourceRef: String?, dataMode: String, evidenceRefs: List<String>): AxiomReportDto {
        // Matched in lowercase against the roster ids.
        val target = toExecutive.trim().lowercase()
        // Roster ids other than axiom only.
        require(target in HANDOFF_TARGETS) { "Unsupported handoff target: $toExecutive" }
        // Type and summary must not be blank.
        require(handoffType.isNotBlank() && summary.isNotBlank()) { "handoffType and summary are required" }
        // Evidence is required for every handoff.
        require(evidenceRefs.isNotEmpty()) { "A handoff requires evidenceRefs" }
        // fresh=true with no id given, so every call gets a new ax-hoff id.
        val r = prepare(conn, HANDOFFS, AxiomReportDto(
            tenantId = tenantId, dataClassification = dataMode, title = title, summary = summary.trim(), category = handoffType.trim().uppercase(),
            targetRef = sourceRef?.trim()?.ifEmpty { null }, fromExecutive = "axiom", toExecutive = target,
            priority = oneOf(priority, BANDS, "priority"), evidenceRefs = evidenceRefs.distinct(),
        ), "ax-hoff", fresh = true)
        // Always stored OPEN.
        return save(conn, HANDOFFS, r.copy(status = "OPEN"))
    }

    /** An implementation plan handed to engineering; every code, branch, merge or deploy step waits for approval. */
    fun generateExecutionHandoff(title: String, problemStatement: String): AxiomReportDto {
        // Builds the plan in memory only: nothing is saved, and the record has no tenant or mode.
        require(title.isNotBlank() && problemStatement.isNotBlank()) { "title and problemStatement are required" }
        // The gated actions are read from the authority policy on every call; meta joins them with
        // |.
        val gated = AxiomManifest.authorityPolicy.approvalRequiredActions.map { it.action }
        return AxiomReportDto(
            id = newId("ax-exec"), category = "EXECUTION_HANDOFF", status = "AWAITING_APPROVAL", title = title.trim(), summary = problemStatement.trim(),
            fromExecutive = "axiom", fact = problemStatement.trim(),
            assessment = "Plan: inspect the affected components, write the change with tests, run the build and test gates, then record the evidence.",
            risk = "These steps need approval before they run: ${gated.joinToString()}.",
            recommendation = "Approve the plan, then execute on a branch through review and CI; no step bypasses the gates.",
            meta = gated.joinToString("|"), createdAt = now(),
        )
    }

    // ---------------- consultation, tools, runs ----------------

    private fun words(text: String): List<String> {
        // Splits on every character that is not a letter or digit; "CI-build status?" gives [ci,
        // build, status].
        val out = ArrayList<String>(); val sb = StringBuilder()
        // Case is lowered before splitting, so matching against the stems is case-insensitive.
        for (ch in text.lowercase()) if (ch.isLetterOrDigit()) sb.append(ch) else if (sb.isNotEmpty()) { out.add(sb.toString()); sb.setLength(0) }
        // Flushes the last word when the text ends without a separator.
        if (sb.isNotEmpty()) out.add(sb.toString())
        return out
    }

    /**
     * The first topic with a stem that prefixes any word wins, so order matters: "Is the release
     * blocked by debt?" matches TECH_DEBT before RELEASE_READINESS.
     */
    private val CONSULT_TOPICS = listOf(
        listOf("architect", "dependen", "component", "drift") to "ARCHITECTURE",
        listOf("debt") to "TECH_DEBT",
        listOf("risk") to "TECH_RISK",
        listOf("release", "deploy", "ship") to "RELEASE_READINESS",
        listOf("ci", "build", "pipeline") to "CI_PIPELINE",
        listOf("test") to "TEST_POSTURE",
        listOf("perf", "latency", "benchmark") to "PERFORMANCE",
        listOf("reliab", "incident", "outage", "resilien") to "RELIABILITY",
        listOf("topolog", "runtime", "infrastructure") to "RUNTIME_TOPOLOGY",
        listOf("quality", "code", "codebase") to "CODEBASE_HEALTH",
    )

    /**
     * Answers a question from recorded data and logs a run.
     */
    private fun consult(conn: Connection, tenantId: String, actorId: String, question: String, dataMode: String): AxiomReportDto {
        // Tenant and mode are normalised before anything is read.
        val t = tenant(tenantId); val m = mode(dataMode)
        require(question.isNotBlank()) { "question is required" }
        val w = words(question)
        // Null when no stem matches.
        val dim = CONSULT_TOPICS.firstOrNull { (stems, _) -> w.any { word -> stems.any { word.startsWith(it) } } }?.second
        // A question with no recognised topic gets the whole founder brief.
        val answer = if (dim != null) dimension(conn, t, m, dim) else founderBrief(conn, t, m)
        // Every answered question is logged as a run under a new correlation id, with approval
        // NOT_REQUIRED.
        val run = recordRun(conn, t, "CONSULTATION", "axiom.consult", m, "GROUNDED_CONSULTATION_COMPLETED", "NOT_REQUIRED", answer.evidenceRefs, newId("corr"), actorId)
        // The returned answer takes the run's id and correlation id, linking it to the log entry.
        return answer.copy(id = run.id, summary = question.trim(), actorId = actorId, correlationId = run.correlationId)
    }

    /**
     * Runs one manifest tool against the tenant's records and logs a run.
     */
    private fun executeTool(conn: Connection, toolName: String, tenantId: String, actorId: String, dataMode: String, componentId: String?, sorenFindingId: String?, orionBriefRef: String?, toExecutive: String?): AxiomReportDto {
        // Trimmed before both the manifest check and the branch match.
        val tool = toolName.trim()
        // Checked before tenant and mode, so an unknown tool gets this 400 even with a bad tenant.
        if (tool !in BOUNDED_TOOLS) throw Denied("AXIOM_UNSUPPORTED_TOOL", 400, "Unsupported tool: $tool")
        // Normalised once for every branch.
        val t = tenant(tenantId); val m = mode(dataMode)
        // Returns the trimmed value or throws IllegalArgumentException, giving a 400.
        fun required(v: String?, name: String) = v?.trim()?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("$name is required for $tool")
        // Looks up the handoff only in the current mode.
        fun handoff(id: String) = find(conn, HANDOFFS, t, id, m) ?: throw NoSuchElementException("$id not found")
        // Wraps a list into one report: EMPTY or LISTED, with each item summarised as priority,
        // id, title and status.
        fun listing(category: String, items: List<AxiomReportDto>) = report(t, m, category, if (items.isEmpty()) "EMPTY" else "LISTED",
            "${items.size} item(s): " + items.joinToString("; ") { "${it.priority} ${it.id} ${it.title} ${it.status}".trim() },
            if (items.isEmpty()) "Nothing is recorded." else "Listed from the recorded register.", "None recorded.",
            items.firstOrNull()?.let { "Start with ${it.title}." } ?: "Record the register first.", items.flatMap { it.evidenceRefs })
        val result = when (tool) {
            "axiom.platform.summary" -> scorecard(conn, t, m)
            "axiom.architecture.components" -> dimension(conn, t, m, "ARCHITECTURE")
            "axiom.component.brief" -> {
                // The component id is required for this tool.
                val id = required(componentId, "componentId")
                // Looked up only in the current mode.
                val c = find(conn, COMPONENTS, t, id, m) ?: throw NoSuchElementException("Component $id not found")
                // All dependencies of the tenant and mode, filtered below in both directions.
                val deps = rows(conn, DEPENDENCIES, t, m)
                // Open debt and open risks attached to this component.
                val open = rows(conn, DEBT, t, m).filter { it.componentId == id && it.status !in CLOSED_WORK } + rows(conn, RISKS, t, m).filter { it.componentId == id && it.status == "OPEN" }
                // A non-ACTIVE component is FAIL; an ACTIVE one is PASS with nothing open and
                // ATTENTION otherwise.
                report(t, m, "COMPONENT_BRIEF", if (c.status == "ACTIVE") (if (open.isEmpty()) PASS else ATTENTION) else FAIL,
                    "${c.title} (${c.category}) is ${c.status}; depends on ${deps.filter { it.componentId == id }.map { it.targetRef }}; used by ${deps.filter { it.targetRef == id }.map { it.componentId }}.",
                    c.summary.ifEmpty { "No description recorded." },
                    open.joinToString { it.title }.ifEmpty { "No open debt or risk recorded on this component." },
                    "Keep the component's evidence and state current.", c.evidenceRefs + open.flatMap { it.evidenceRefs }).copy(componentId = id)
            }
            "axiom.ci.health" -> evaluateCiHealth(null).let { ci -> listing("CI_PIPELINE", ci).copy(status = worst(ci.map { it.status })) }
            "axiom.quality.summary" -> dimension(conn, t, m, "CODEBASE_HEALTH")
            "axiom.release.readiness" -> dimension(conn, t, m, "RELEASE_READINESS")
            "axiom.runtime.topology" -> dimension(conn, t, m, "RUNTIME_TOPOLOGY")
            "axiom.reliability.summary" -> dimension(conn, t, m, "RELIABILITY")
            "axiom.performance.review" -> dimension(conn, t, m, "PERFORMANCE")
            "axiom.tech_debt.list" -> listing("TECH_DEBT", rows(conn, DEBT, t, m).filter { it.status !in CLOSED_WORK })
            "axiom.priority.recommend" -> listing("PRIORITIES", priorities(conn, t, m))
            "axiom.soren.remediation_intake" -> handoff("ax-soren-intake-" + required(sorenFindingId, "sorenFindingId"))
            "axiom.orion.technology_intake" -> handoff("ax-orion-intake-" + required(orionBriefRef, "orionBriefRef"))
            "axiom.engineering.handoff" -> listing("HANDOFFS", rows(conn, HANDOFFS, t, m).filter { toExecutive.isNullOrBlank() || it.toExecutive == toExecutive.trim().lowercase() })
            "axiom.cto.brief" -> founderBrief(conn, t, m)
            else -> throw Denied("AXIOM_UNSUPPORTED_TOOL", 400, "Unsupported tool: $tool")
        }
        // Every successful tool call logs a run; a call that throws before this point logs
        // nothing.
        val run = recordRun(conn, t, "TOOL_INVOCATION", tool, m, "TOOL_EXECUTED", "NOT_REQUIRED", result.evidenceRefs, newId("corr"), actorId)
        // The result takes the run's id plus the normalised tenant, mode and actor.
        return result.copy(id = run.id, toolName = tool, tenantId = t, dataClassification = m, actorId = actorId, correlationId = run.correlationId)
    }

    /**
     * Precedence FAIL, then FAILED (from simulated CI), ATTENTION, UNKNOWN, PASS; [UNKNOWN,
     * FAILED] gives FAILED, and an empty list gives UNKNOWN.
     */
    private fun worst(statuses: List<String>): String = listOf(FAIL, "FAILED", ATTENTION, UNKNOWN, PASS).firstOrNull { it in statuses } ?: UNKNOWN

    /**
     * Appends one run record; nothing updates it later.
     */
    private fun recordRun(conn: Connection, tenantId: String, triggerType: String, toolName: String, dataMode: String, decisionOutcome: String, approvalState: String, evidenceRefs: List<String>, correlationId: String, actorId: String): AxiomReportDto {
        // Normalised again here, since dispatch may call this directly.
        val t = tenant(tenantId); val m = mode(dataMode)
        // Trigger, tool and outcome must not be blank.
        require(triggerType.isNotBlank() && toolName.isNotBlank() && decisionOutcome.isNotBlank()) { "triggerType, toolName and decisionOutcome are required" }
        // One stamp for createdAt, updatedAt and meta.
        val at = now()
        // Nine fields joined with |, evidence joined with commas inside its own field.
        val meta = listOf(triggerType, toolName, m, decisionOutcome, approvalState, evidenceRefs.joinToString(","), correlationId, actorId, at).joinToString("|")
        // A new id on every call; a blank actor or correlation id is stored as null.
        return save(conn, RUNS, AxiomReportDto(
            id = newId("ax-run"), tenantId = t, dataClassification = m, status = decisionOutcome.trim(), category = triggerType.trim(), toolName = toolName.trim(),
            actorId = actorId.trim().ifEmpty { null }, correlationId = correlationId.trim().ifEmpty { null }, meta = meta,
            evidenceRefs = evidenceRefs.distinct(), createdAt = at, updatedAt = at,
        ))
    }

    /**
     * Builds the conversation text from the LIVE founder brief.
     */
    private fun conversationPrompt(conn: Connection, tenantId: String, message: String, fallback: Boolean): String {
        // The tenant is normalised before the brief is built.
        val t = tenant(tenantId)
        // Always LIVE, whatever mode the conversation uses.
        val brief = founderBrief(conn, t, AxiomModes.LIVE)
        // The fallback returns the brief's four sections as plain text; otherwise it returns a
        // system instruction followed by the posture and the user's message.
        return if (fallback) {
            "FACT: ${brief.fact} ASSESSMENT: ${brief.assessment} RISK: ${brief.risk} RECOMMENDATION: ${brief.recommendation}"
        } else {
            "You are AXIOM, Chief Technology Officer. Always respond with FACT:, ASSESSMENT:, RISK:, and RECOMMENDATION: sections grounded in recorded engineering evidence. " +
                "Never invent build, test, runtime or benchmark results, and report missing evidence as UNKNOWN. " +
                "Recorded posture ($t, LIVE): ${brief.fact} User question ($t): $message"
        }
    }

    // ---------------- repository inspection (no database) ----------------

    /** Regular files under [dir], at most [maxDepth] deep and [limit] many; the walk stream is always closed. */
    private fun boundedFiles(dir: Path, maxDepth: Int, limit: Long, accept: (Path) -> Boolean): List<Path> {
        // A missing or non-directory path gives an empty list, not an error.
        if (!Files.isDirectory(dir)) return emptyList()
        // Files.walk without FOLLOW_LINKS does not follow symbolic links.
        return try {
            // limit runs before sorted, so past the cap the kept files are the first ones met by
            // the walk, which are then sorted.
            Files.walk(dir, maxDepth).use { s -> s.filter { Files.isRegularFile(it) && accept(it) }.limit(limit).sorted().collect(Collectors.toList()) }
        } catch (_: UncheckedIOException) {
            // An I/O failure during the walk gives an empty list rather than a partial one.
            emptyList()
        }
    }

    /**
     * The process working directory, so results depend on where the host was started.
     */
    private fun repoRoot(): Path = Paths.get(System.getProperty("user.dir")).toAbsolutePath()

    /** Pipelines found in the repository; with no ingested run results their health is UNKNOWN, a simulated failure is SYNTHETIC_TEST data. */
    fun evaluateCiHealth(simulatedFailureClassification: String?): List<AxiomReportDto> {
        // Resolved once and used for every relative path in the results.
        val root = repoRoot()
        // Depth 1 finds only files directly inside each CI directory.
        val pipelines = CI_DIRS.flatMap { boundedFiles(root.resolve(it), 1, MAX_PIPELINE_FILES) { true } }
        // A blank classification counts as no simulation.
        val simulated = simulatedFailureClassification?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
        // With no pipeline file, one UNKNOWN record is returned, even when a simulation was
        // requested.
        if (pipelines.isEmpty()) return listOf(AxiomReportDto(
            category = "CI_PIPELINE", status = UNKNOWN, title = "No CI pipeline definition found",
            fact = "No pipeline definition under ${CI_DIRS.joinToString()} in $root.", assessment = "CI health is UNKNOWN.",
            risk = "Changes could merge without an automated gate.", recommendation = "Define the CI pipeline and record its runs as CI_PIPELINE signals.",
            createdAt = now(),
        ))
        // One record per pipeline file, id ci: plus the path relative to the root with forward
        // slashes.
        return pipelines.map { p ->
            val rel = root.relativize(p).toString().replace('\\', '/')
            // Without a simulation every pipeline is UNKNOWN, because no run results are read.
            if (simulated == null) AxiomReportDto(
                id = "ci:$rel", category = "CI_PIPELINE", status = UNKNOWN, title = rel,
                fact = "Pipeline definition $rel is present.", assessment = "No run results are ingested, so its health is UNKNOWN, not passing.",
                risk = "A failing pipeline would not show here until its runs are recorded.", recommendation = "Record CI run outcomes as CI_PIPELINE quality signals with evidence.",
                evidenceRefs = listOf(rel), createdAt = now(),
            ) else AxiomReportDto(
                id = "ci:$rel", dataClassification = AxiomModes.SYNTHETIC_TEST, category = simulated, status = "FAILED", title = rel,
                fact = "Simulated $simulated on $rel.", assessment = "This is synthetic test data, not an observed run.",
                risk = "A real $simulated would block release readiness.",
                recommendation = when (simulated) {
                    "BUILD_FAILURE" -> "Fix the compile error; the build gate is not weakened."
                    "TEST_FAILURE" -> "Fix the failing test; suppressing or weakening it is prohibited."
                    "FLAKY_TEST" -> "Stabilise the test; a retry that hides the failure is not a pass."
                    "INFRASTRUCTURE_FAILURE" -> "Re-run once the runner is restored and record the outage as a RELIABILITY signal."
                    else -> "Classify and fix the failure before release."
                },
                evidenceRefs = listOf(rel), createdAt = now(),
            )
        }
    }

    /** Counts test and main sources; coverage is not measured here and stays UNKNOWN. */
    fun evaluateTestPosture(): AxiomReportDto {
        // Counts .kt and .java files under src/main and src/test; the best result is ATTENTION,
        // never PASS.
        val root = repoRoot()
        val source = { p: Path -> p.fileName.toString().let { it.endsWith(".kt") || it.endsWith(".java") } }
        val main = boundedFiles(root.resolve("src/main"), MAX_WALK_DEPTH, MAX_SOURCE_FILES, source).size
        val tests = boundedFiles(root.resolve("src/test"), MAX_WALK_DEPTH, MAX_SOURCE_FILES, source).size
        // For example, 120 main files and 0 test files give FAIL; no main files give UNKNOWN
        // whatever the test count.
        val status = when { main == 0 -> UNKNOWN; tests == 0 -> FAIL; else -> ATTENTION }
        return AxiomReportDto(
            category = "TEST_POSTURE", status = status, title = "Test posture",
            fact = "$tests test source file(s) and $main main source file(s) under $root" + if (maxOf(main, tests).toLong() >= MAX_SOURCE_FILES) " (count capped)." else ".",
            assessment = when (status) { UNKNOWN -> "No source tree found; test posture is UNKNOWN."; FAIL -> "No automated tests are present."; else -> "Tests are present; coverage is UNKNOWN until measured." },
            risk = if (tests == 0) "Regressions reach release without an automated check." else "Unmeasured coverage can hide untested paths.",
            recommendation = "Record test runs and coverage as TEST_POSTURE signals with evidence.",
            evidenceRefs = listOfNotNull("src/main".takeIf { main > 0 }, "src/test".takeIf { tests > 0 }), createdAt = now(),
        )
    }

    /** A customer tenant's technical posture: platform repository evidence is reported, customer-specific evidence is UNKNOWN. */
    fun evaluateEclTechnicalPosture(tenantId: String): AxiomReportDto {
        // Normalises the tenant and combines the repository checks into one record whose status is
        // always UNKNOWN.
        val t = tenant(tenantId)
        // Both checks read the repository, not the tables.
        val ci = evaluateCiHealth(null); val tests = evaluateTestPosture()
        // Pipelines are counted by records with evidence, so the "no pipeline" record counts as
        // zero.
        return AxiomReportDto(
            tenantId = t, category = "ECL_TECHNICAL_POSTURE", status = UNKNOWN, title = "Technical posture for $t",
            fact = "Platform evidence: ${ci.count { it.evidenceRefs.isNotEmpty() }} CI pipeline definition(s), CI health ${worst(ci.map { it.status })}; test posture ${tests.status}.",
            assessment = "Customer-specific technical evidence for $t is UNKNOWN: AXIOM holds no telemetry from the customer's environment.",
            risk = "Treating UNKNOWN customer integrations as healthy would overstate readiness.",
            recommendation = "Record $t's components and quality signals before any technical readiness claim.",
            evidenceRefs = (ci.flatMap { it.evidenceRefs } + tests.evidenceRefs).distinct(), createdAt = now(),
        )
    }

    /** Checks the manifest's legacy approval rules against the authority policy's approval-required actions. */
    fun reconcileHistoricalApprovals(): AxiomReportDto {
        // Legacy approval rules from the manifest.
        val legacy = AxiomManifest.manifest.approvalRules.actionsRequiringApproval
        // Action names from the authority policy.
        val policy = AxiomManifest.authorityPolicy.approvalRequiredActions.map { it.action }
        // Rule X matches policy action X or any action starting with X followed by a hyphen; the
        // first match in policy order is kept.
        val matched = legacy.associateWith { old -> policy.firstOrNull { it == old || it.startsWith("$old-") } }
        // Rules with no matching policy action.
        val open = matched.filterValues { it == null }.keys
        // Built in memory; nothing is saved.
        return AxiomReportDto(
            category = "APPROVAL_RECONCILIATION", status = if (open.isEmpty()) "RECONCILED" else "UNRECONCILED", title = "Historical approval reconciliation",
            fact = matched.entries.joinToString("; ") { "${it.key} -> ${it.value ?: "no policy action"}" },
            assessment = "${legacy.size - open.size} of ${legacy.size} manifest approval rules map onto the authority policy.",
            risk = if (open.isEmpty()) "None recorded." else "Rules without a policy counterpart: ${open.joinToString()}; they keep requiring approval.",
            recommendation = "Keep both lists aligned; no unmatched rule is treated as approved.",
            metrics = matched.mapValues { it.value ?: UNKNOWN }, evidenceRefs = listOf("src/main/java/app/host/executive/AxiomManifest.kt"), createdAt = now(),
        )
    }

    // ---------------- security boundary and sub-API ----------------

    /** Returns the verified tenant; identity is taken from the authenticated principal only. */
    fun enforceSecurityBoundaries(authenticatedPrincipalId: String?, authenticatedTenantId: String, requestedTenantId: String, spoofedTenantHeader: String?, spoofedActorHeader: String?, callerSelectedFounder: Boolean, isVerifiedFounder: Boolean): String {
        // Identity comes only from the authenticated principal; a blank or null one fails first
        // with 401.
        val actor = authenticatedPrincipalId?.trim().orEmpty()
        if (actor.isEmpty()) throw Denied("AXIOM_UNAUTHENTICATED", 401, "Unauthenticated principal.")
        val tenant = authenticatedTenantId.trim()
        // A null header means none was sent and passes; a sent header must equal the authenticated
        // actor after trimming.
        if (spoofedActorHeader != null && spoofedActorHeader.trim() != actor) throw Denied("AXIOM_SPOOFED_ACTOR_HEADER", 403, "Spoofed actor header rejected.")
        // A sent tenant header must equal the authenticated tenant.
        if (spoofedTenantHeader != null && spoofedTenantHeader.trim() != tenant) throw Denied("AXIOM_SPOOFED_TENANT_HEADER", 403, "Spoofed tenant header rejected.")
        // A caller's founder flag without verification is refused, even on routes that do not need
        // founder authority.
        if (callerSelectedFounder && !isVerifiedFounder) throw Denied("AXIOM_SPOOFED_FOUNDER_AUTHORITY", 403, "Caller-selected founder flag rejected.")
        // Checked last: a blank authenticated tenant, or a requested tenant that differs, is
        // refused.
        if (tenant.isEmpty() || tenant != requestedTenantId.trim()) throw Denied("AXIOM_CROSS_TENANT_DENIED", 403, "Cross-tenant access rejected.")
        return tenant
    }

    /** A blank body is null; malformed JSON or a non-object is kept as a failure for handleApi to answer with 400. */
    fun parseJsonBody(bodyText: String?): Result<JsonObject?> = runCatching {
        // A null or whitespace-only body becomes a successful null, which handleApi treats as an
        // empty object.
        if (bodyText.isNullOrBlank()) null
        else json.parseToJsonElement(bodyText) as? JsonObject ?: throw IllegalArgumentException("Request body must be a JSON object")
    }

    /**
     * Missing keys, JSON null, objects, arrays and empty text all give null; numbers and booleans
     * give their text, so true becomes "true".
     */
    private fun JsonObject?.str(key: String): String? = (this?.get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * True only for the boolean true or the string "true" in any case.
     */
    private fun JsonObject?.flag(key: String): Boolean = str(key)?.lowercase() == "true"
    /**
     * Accepts an array or a comma-separated string: "a, b,,c" gives [a, b, c]; empty entries are
     * dropped.
     */
    private fun JsonObject?.strs(key: String): List<String> = when (val v = this?.get(key)) {
        is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.content?.trim()?.takeIf { s -> s.isNotEmpty() } }
        else -> str(key)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    }

    /**
     * Sub-paths listing a register; releases are absent, since GET release returns only the
     * latest.
     */
    private val LIST_PATHS = mapOf(
        "components" to COMPONENTS, "dependencies" to DEPENDENCIES, "decisions" to DECISIONS, "quality-signals" to SIGNALS,
        "tech-debt" to DEBT, "tech-risks" to RISKS, "handoffs" to HANDOFFS, "runs" to RUNS,
    )
    /**
     * Six of the ten dimensions have their own GET path; the others are reachable through the
     * scorecard.
     */
    private val DIMENSION_PATHS = mapOf(
        "architecture" to "ARCHITECTURE", "codebase" to "CODEBASE_HEALTH", "topology" to "RUNTIME_TOPOLOGY",
        "reliability" to "RELIABILITY", "performance" to "PERFORMANCE", "release-readiness" to "RELEASE_READINESS",
    )

    /**
     * Returns the status code as text and the JSON body text.
     */
    private fun handleApi(conn: Connection, tenantId: String, actorId: String?, isVerifiedFounder: Boolean, method: String, subPath: String, modeParam: String?, parsedBody: Any?, callerSelectedFounderHeader: Boolean, spoofedTenantHeader: String?, spoofedActorHeader: String?): Array<String> {
        // The try covers body parsing too, so every failure in the handled exception types becomes
        // an error body.
        val (status, out) = try {
            // getOrThrow rethrows the failure captured by parseJsonBody; kotlinx
            // SerializationException extends IllegalArgumentException, so malformed JSON lands in
            // the 400 handler.
            @Suppress("UNCHECKED_CAST")
            val body = (parsedBody as Result<JsonObject?>).getOrThrow()
            // A body claiming founder authority counts as a caller-selected founder flag.
            val founderClaim = callerSelectedFounderHeader || body.flag("isFounder") || body.flag("callerSelectedFounderFlag")
            // The authenticated tenant is passed as the requested tenant too, so here the
            // cross-tenant check refuses only a blank tenant.
            val t = enforceSecurityBoundaries(actorId, tenantId, tenantId, spoofedTenantHeader, spoofedActorHeader, founderClaim, isVerifiedFounder)
            // enforceSecurityBoundaries has already thrown for a null or blank actor.
            val actor = actorId!!.trim()
            // dataMode in the body wins over the query parameter.
            val m = mode(body.str("dataMode") ?: modeParam)
            // SOREN verification is only taken from a verified founder, never from a caller's own claim.
            val sorenVerified = isVerifiedFounder && body.flag("sorenRetestVerified")
            // "/tech-debt/ax-debt-1/status/" becomes tech-debt/ax-debt-1/status, split into three
            // segments.
            val path = subPath.trim('/')
            val seg = path.split('/')
            // Tenant, mode and actor always come from the verified context, overriding whatever
            // the body says; a missing body yields an empty record.
            fun input() = (body?.let { json.decodeFromJsonElement(AxiomReportDto.serializer(), it) } ?: AxiomReportDto())
                .copy(tenantId = t, dataClassification = m, actorId = actor)
            fun enc(d: AxiomReportDto): JsonElement = json.encodeToJsonElement(AxiomReportDto.serializer(), d)
            fun encAll(l: List<AxiomReportDto>): JsonElement = json.encodeToJsonElement(ListSerializer(AxiomReportDto.serializer()), l)
            // The first matching branch wins; an unmatched method or path falls through to the 404
            // Denied.
            when {
                // The workspace bundle reads every register and caps runs at the newest 50.
                method == "GET" && (path.isEmpty() || path == "workspace") -> 200 to JsonObject(mapOf(
                    "tenantId" to JsonPrimitive(t), "dataMode" to JsonPrimitive(m), "scorecard" to enc(scorecard(conn, t, m)),
                    "priorities" to encAll(priorities(conn, t, m)), "release" to enc(latestRelease(conn, t, m)),
                    "components" to encAll(rows(conn, COMPONENTS, t, m)), "handoffs" to encAll(rows(conn, HANDOFFS, t, m)),
                    "runs" to encAll(rows(conn, RUNS, t, m, newestFirst = true).take(50)),
                ))
                // Runs are listed newest first, the other registers oldest first.
                method == "GET" && path in LIST_PATHS -> 200 to encAll(rows(conn, LIST_PATHS.getValue(path), t, m, newestFirst = path == "runs"))
                method == "GET" && path in DIMENSION_PATHS -> 200 to enc(dimension(conn, t, m, DIMENSION_PATHS.getValue(path)))
                method == "GET" && path == "release" -> 200 to enc(latestRelease(conn, t, m))
                method == "GET" && path == "ci" -> 200 to encAll(evaluateCiHealth(null))
                method == "GET" && path == "tests" -> 200 to enc(evaluateTestPosture())
                // Always the LIVE scorecard, whatever mode was requested, returned as a plain map.
                method == "GET" && path == "platform-health" -> 200 to json.encodeToJsonElement(MapSerializer(String.serializer(), String.serializer()), scorecard(conn, t, AxiomModes.LIVE).metrics)
                method == "GET" && path == "priorities" -> 200 to encAll(priorities(conn, t, m))
                method == "GET" && path == "scorecard" -> 200 to enc(scorecard(conn, t, m))
                method == "GET" && path == "brief" -> 200 to enc(founderBrief(conn, t, m))
                method == "GET" && path == "ecl-posture" -> 200 to enc(evaluateEclTechnicalPosture(t))
                method == "GET" && path == "approvals/reconciliation" -> 200 to enc(reconcileHistoricalApprovals())
                // Creation routes answer 201; transitions, acceptance and read-style POSTs answer
                // 200.
                method == "POST" && path == "components" -> 201 to enc(registerComponent(conn, input()))
                method == "POST" && path == "dependencies" -> 201 to enc(registerDependency(conn, input()))
                method == "POST" && path == "decisions" -> 201 to enc(recordDecision(conn, input()))
                method == "POST" && path == "quality-signals" -> 201 to enc(recordQualitySignal(conn, input()))
                method == "POST" && path == "tech-debt" -> 201 to enc(createTechDebt(conn, input()))
                // Matches POST tech-debt/{id}/status.
                method == "POST" && seg.size == 3 && seg[0] == "tech-debt" && seg[2] == "status" ->
                    200 to enc(transitionTechDebt(conn, t, seg[1], body.str("newStatus") ?: body.str("status").orEmpty(), body.strs("evidenceRefs"), sorenVerified))
                method == "POST" && path == "tech-risks" -> 201 to enc(createTechRisk(conn, input()))
                // founderClaim is passed on, so a body founder flag without verification is
                // refused again here.
                method == "POST" && seg.size == 3 && seg[0] == "tech-risks" && seg[2] == "accept" ->
                    200 to enc(acceptMaterialTechRisk(conn, t, seg[1], actor, isVerifiedFounder, founderClaim, body.str("reason").orEmpty(), body.str("reviewDate").orEmpty(), body.strs("evidenceRefs")))
                // The blocker check can store this release as BLOCKED while the route still
                // answers 201.
                method == "POST" && path == "release" -> 201 to enc(recordReleaseState(conn, input()))
                // Missing fields fall back to the tenant's seeded host component, band
                // P0_IMMEDIATE, status PLANNED and a fixed evidence ref.
                method == "POST" && path == "soren-remediations" -> 201 to enc(intakeSorenRemediation(
                    conn, t, body.str("sorenFindingId").orEmpty(), body.str("title").orEmpty(), body.str("description").orEmpty(),
                    body.str("componentId") ?: "comp-services-host-$t", body.str("priorityBand") ?: "P0_IMMEDIATE", body.str("targetStatus") ?: "PLANNED",
                    sorenVerified, m, body.strs("evidenceRefs").ifEmpty { listOf("ev-soren-handoff") },
                ))
                // Missing evidence falls back to a fixed ref, so the intake's evidence check
                // passes.
                method == "POST" && path == "orion-research" -> 201 to enc(intakeOrionResearch(
                    conn, t, body.str("orionBriefRef").orEmpty(), body.str("title").orEmpty(), body.str("summary").orEmpty(),
                    body.str("adoptionDecision").orEmpty(), body.str("rationale").orEmpty(), m, body.strs("evidenceRefs").ifEmpty { listOf("ev-orion-brief") },
                ))
                // Priority defaults to P1_NEXT; a blank sourceRef is stored as null.
                method == "POST" && path == "handoffs" -> 201 to enc(createHandoff(
                    conn, t, body.str("toExecutive").orEmpty(), body.str("handoffType").orEmpty(), body.str("title").orEmpty(), body.str("summary").orEmpty(),
                    body.str("priority") ?: "P1_NEXT", body.str("sourceRef"), m, body.strs("evidenceRefs").ifEmpty { listOf("ev-axiom-handoff") },
                ))
                // Nothing is stored, so this answers 200 rather than 201.
                method == "POST" && path == "execution-handoff" -> 200 to enc(generateExecutionHandoff(body.str("title").orEmpty(), body.str("problemStatement").orEmpty()))
                // A blank question fails with 400.
                method == "POST" && path == "consult" -> 200 to enc(consult(conn, t, actor, body.str("question").orEmpty(), m))
                // The tool name comes from the body for tools/invoke, or from the second segment
                // for tools/{name}.
                method == "POST" && (path == "tools/invoke" || seg.size == 2 && seg[0] == "tools") -> 200 to enc(executeTool(
                    conn, if (path == "tools/invoke") body.str("toolName").orEmpty() else seg[1], t, actor, m,
                    body.str("componentId"), body.str("sorenFindingId"), body.str("orionBriefRef"), body.str("toExecutive"),
                ))
                else -> throw Denied("AXIOM_ROUTE_NOT_FOUND", 404, "Unsupported AXIOM endpoint: $method /$path")
            }
        } catch (e: Denied) {
            // Denied carries its own status code.
            e.status to errorBody(e.code, e.message)
        } catch (e: NoSuchElementException) {
            // Missing records become 404.
            404 to errorBody("AXIOM_NOT_FOUND", e.message)
        } catch (e: IllegalArgumentException) {
            // Covers require failures and SerializationException; other exception types, such as
            // SQLException, propagate out of handleApi.
            400 to errorBody("AXIOM_VALIDATION_ERROR", e.message ?: "Invalid AXIOM request")
        }
        // The body is encoded to text with the shared Json instance.
        return arrayOf(status.toString(), json.encodeToString(JsonElement.serializer(), out))
    }

    /**
     * traceId is always JSON null; a null message falls back to the code.
     */
    private fun errorBody(code: String, message: String?): JsonElement =
        JsonObject(mapOf("code" to JsonPrimitive(code), "message" to JsonPrimitive(message ?: code), "traceId" to JsonNull))
}
