/*
 * Keeps a tamper-evident security audit trail in one table. Every record overload maps its
 * caller's field names onto the same eleven inputs of append. append reads the newest sealed hash
 * with tailHash, hashes the new row with hashOf and inserts it, all under appendLock and inside
 * one database.transaction call. reconcileAtStartup seals rows that arrived without a hash and
 * relinks the intact sealed rows after them, then writes a marker through append. verifyChain and
 * listForTenant see only rows with a non-null row_hash, and both parse rows through readRaw.
 */
package app.host.security

import app.host.persistence.Database
import app.host.persistence.Dialect
import java.security.MessageDigest
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement
import java.time.Instant

/**
 * Append-only, hash-chained security audit log in `security_audit_event`. Each row's hash covers
 * the previous row's hash and every stored field, so [verifyChain] detects edits, deletions and
 * reordering. Callers name the fields in several ways; every `record` maps onto the same columns.
 */
class SecurityAuditService(private val database: Database) {
    /**
     * Serialises append and reconcileAtStartup within this service instance so two callers cannot
     * read the same tail hash; JVM monitors are reentrant, which lets reconcileAtStartup call
     * append while holding it.
     */
    private val appendLock = Any()

    /**
     * General form: each argument goes to the column of the same meaning, and a null artifactRefs
     * is stored as no evidence references.
     */
    fun record(
        type: SecurityAuditType,
        tenantId: String,
        actor: String? = null,
        executive: String? = null,
        action: String? = null,
        target: String? = null,
        policyVersion: String? = null,
        result: AuditResult,
        artifactRefs: List<String>? = null,
        reason: String? = null,
        at: Instant = Instant.now(),
    ): Long = append(type, tenantId, actor, executive, action, target, policyVersion, result, artifactRefs.orEmpty(), reason, at)

    /**
     * Trace ids become the evidence references, executive_id is left null, and the JvmName gives
     * this overload its own JVM method name.
     */
    @JvmName("recordGovernance")
    fun record(
        type: SecurityAuditType,
        tenantId: String,
        actorId: String? = null,
        actionType: String,
        targetId: String? = null,
        auditResult: AuditResult,
        policyVersion: String,
        traceIds: List<String> = emptyList(),
        reason: String?,
        occurredAt: Instant = Instant.now(),
    ): Long = append(type, tenantId, actorId, null, actionType, targetId, policyVersion, auditResult, traceIds, reason, occurredAt)

    /**
     * The tenant segment is stored as tenant_id and the diagnostics text as detail; executive,
     * action, target and evidence are left empty.
     */
    @JvmName("recordLogin")
    fun record(
        eventType: SecurityAuditType,
        tenantSegment: String,
        userId: String? = null,
        policyVersion: String,
        result: AuditResult,
        diagnostics: String,
        occurredAt: Instant = Instant.now(),
    ): Long = append(eventType, tenantSegment, userId, null, null, null, policyVersion, result, emptyList(), diagnostics, occurredAt)

    /**
     * The HTTP method is stored as action_type, the path as target and the reason code as detail.
     */
    @JvmName("recordToolCall")
    fun record(
        eventType: SecurityAuditType,
        tenantId: String,
        principal: String,
        method: String,
        path: String,
        policyVersion: String? = null,
        result: AuditResult,
        reasonCode: String,
        now: Instant = Instant.now(),
    ): Long = append(eventType, tenantId, principal, null, method, path, policyVersion, result, emptyList(), reasonCode, now)

    /**
     * The subject goes to the target column and the message to detail; the time is always the
     * current instant.
     */
    @JvmName("recordSubjectAccess")
    fun record(
        type: SecurityAuditType,
        tenantId: String,
        userId: String,
        result: AuditResult,
        subject: String,
        policyVersion: String? = null,
        message: String,
    ): Long = append(type, tenantId, userId, null, null, subject, policyVersion, result, emptyList(), message, Instant.now())

    /**
     * No policy version is recorded; executiveId fills executive_id and may be null.
     */
    @JvmName("recordExecutiveChange")
    fun record(
        type: SecurityAuditType,
        tenantId: String,
        userId: String,
        executiveId: String?,
        actionType: String,
        target: String,
        result: AuditResult,
        reason: String,
        at: Instant = Instant.now(),
    ): Long = append(type, tenantId, userId, executiveId, actionType, target, null, result, emptyList(), reason, at)

    /**
     * The resource name is stored in action_type, not in target.
     */
    @JvmName("recordResourceAction")
    fun record(
        type: SecurityAuditType,
        tenantId: String,
        userId: String,
        resource: String,
        target: String? = null,
        result: AuditResult,
        reason: String,
        occurredAt: Instant = Instant.now(),
    ): Long = append(type, tenantId, userId, null, resource, target, null, result, emptyList(), reason, occurredAt)

    /**
     * The permission is stored as action_type and the resource id as target.
     */
    @JvmName("recordPermissionUse")
    fun record(
        type: SecurityAuditType,
        tenantId: String,
        actorUserId: String,
        permission: String,
        resourceId: String,
        result: AuditResult,
        detail: String,
        createdAt: Instant = Instant.now(),
    ): Long = append(type, tenantId, actorUserId, null, permission, resourceId, null, result, emptyList(), detail, createdAt)

    /**
     * The grant source is stored as action_type and the approval references as evidence; target
     * and policy version stay null.
     */
    @JvmName("recordGrant")
    fun record(
        type: SecurityAuditType,
        tenantId: String,
        actorUserId: String,
        source: String,
        result: AuditResult,
        approvalRefs: List<String> = emptyList(),
        detail: String,
        at: Instant = Instant.now(),
    ): Long = append(type, tenantId, actorUserId, null, source, null, null, result, approvalRefs, detail, at)

    /**
     * The risk tier is stored in the policy_version column, and the policy references become
     * evidence.
     */
    @JvmName("recordShadowAction")
    fun record(
        eventType: SecurityAuditType,
        tenantId: String,
        userId: String,
        executiveId: String? = null,
        actionType: String,
        target: String,
        riskTier: String,
        result: AuditResult,
        policyRefs: List<String> = emptyList(),
        reason: String,
        timestamp: Instant = Instant.now(),
    ): Long = append(eventType, tenantId, userId, executiveId, actionType, target, riskTier, result, policyRefs, reason, timestamp)

    /**
     * The operation id is stored in the policy_version column and the action as action_type; the
     * time is always now.
     */
    @JvmName("recordDeliveryOperation")
    fun record(
        type: SecurityAuditType,
        tenantId: String,
        actorId: String,
        targetId: String? = null,
        action: String,
        operationId: String,
        result: AuditResult,
        evidenceReferenceIds: List<String> = emptyList(),
        detail: String,
    ): Long = append(type, tenantId, actorId, null, action, targetId, operationId, result, evidenceReferenceIds, detail, Instant.now())

    /**
     * The caller id is stored in the executive_id column and the action key as action_type.
     */
    @JvmName("recordDelegation")
    fun record(
        type: SecurityAuditType,
        tenantId: String,
        actorId: String,
        actionKey: String,
        callerId: String,
        result: AuditResult,
        evidenceRefs: List<String> = emptyList(),
        reason: String,
    ): Long = append(type, tenantId, actorId, callerId, actionKey, null, null, result, evidenceRefs, reason, Instant.now())

    /** The tenant's most recent events, newest first. */
    fun listForTenant(tenantId: String, limit: Int = 100): List<AuditRow> = database.withConnection { c ->
        val sql = if (database.hostDialect == Dialect.HOSTED_TSQL) {
            "SELECT TOP (?) $COLUMNS FROM security_audit_event WHERE tenant_id = ? AND row_hash IS NOT NULL ORDER BY seq DESC"
        } else {
            "SELECT $COLUMNS FROM security_audit_event WHERE tenant_id = ? AND row_hash IS NOT NULL ORDER BY seq DESC LIMIT ?"
        }
        // T-SQL puts the TOP placeholder before the tenant one, so the order swaps: for T-SQL the
        // limit is parameter 1 and the tenant parameter 2, otherwise the tenant is 1 and the limit
        // 2.
        val tsql = database.hostDialect == Dialect.HOSTED_TSQL
        c.prepareStatement(sql).use { ps ->
            ps.setInt(if (tsql) 1 else 2, limit)
            ps.setString(if (tsql) 2 else 1, tenantId)
            // Rows that readRaw cannot parse are skipped, so fewer than limit rows can come back
            // even when more exist.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) readRaw(rs)?.let(::add) } }
        }
    }

    /**
     * Links rows written without a hash (by direct SQL or an older build) into the chain in sequence
     * order, relinking the intact sealed rows that follow the first of them, then appends a start-up
     * marker. Throws when a row cannot be read back as an event.
     */
    fun reconcileAtStartup(env: Map<String, String> = System.getenv()) {
        // Takes the same lock as append, so no new row can read the tail while rows are being
        // relinked.
        synchronized(appendLock) {
            // When no row lacks a hash, MIN(seq) is NULL, the seq comparison matches nothing, and
            // only the marker is written.
            database.transaction { c ->
                val unsealed = c.prepareStatement(
                    "SELECT $COLUMNS FROM security_audit_event " +
                        "WHERE seq >= (SELECT MIN(seq) FROM security_audit_event WHERE row_hash IS NULL) ORDER BY seq",
                ).use { ps ->
                    ps.executeQuery().use { rs ->
                        buildList {
                            // Every row from the first unhashed one onward is loaded, sealed or
                            // not; an unreadable row aborts the whole reconciliation and reports
                            // its seq in the safe detail.
                            while (rs.next()) {
                                add(
                                    readRaw(rs) ?: throw HostedIdentityConfigurationException(
                                        code = "SECURITY_AUDIT_ROW_INVALID",
                                        message = "Hosted security audit contains an unreadable event",
                                        safeDetail = "seq=${rs.getLong("seq")}",
                                    ),
                                )
                            }
                        }
                    }
                }
                // The rebuilt chain resumes from the newest sealed hash before the first unhashed
                // row, or GENESIS if there is none; with an empty list prev stays empty and is
                // never used.
                var prev = unsealed.firstOrNull()?.let { tailHash(c, it.seq) }.orEmpty()
                // sealedPrev tracks the stored hash of the last sealed row seen, which is what a
                // later sealed row's prev_hash was written against, since the tail lookup in
                // append skips unhashed rows.
                var sealedPrev = prev
                unsealed.forEach { row ->
                    // A sealed row is relinked only while it still links to the sealed row before it
                    // and matches its own hash, so an edit or deletion stays visible to verifyChain.
                    val intact = row.rowHash.isEmpty() || (row.prevHash == sealedPrev && hashOf(row.prevHash, row) == row.rowHash)
                    // Worked case: seq 1 is sealed as H1, seq 2 is unhashed, and seq 3 is sealed
                    // with prev H1 and hash H3. Seq 2 gets hashOf(H1, row2) = H2, then seq 3
                    // passes the check against H1 and is rehashed on H2, so verifyChain sees H1,
                    // H2 and the new seq 3 hash in order.
                    if (row.rowHash.isNotEmpty()) sealedPrev = row.rowHash
                    // A row that fails the check keeps its stored hashes; continuing from its
                    // stored row hash lets the following rows link to it rather than to a rebuilt
                    // value.
                    if (!intact) { prev = row.rowHash; return@forEach }
                    // Unhashed rows and intact sealed ones are both rehashed, since a changed
                    // predecessor hash changes every later hash.
                    val hash = hashOf(prev, row)
                    c.prepareStatement(
                        "UPDATE security_audit_event SET prev_hash = ?, row_hash = ? WHERE seq = ?",
                    ).use { ps ->
                        ps.setString(1, prev); ps.setString(2, hash); ps.setLong(3, row.seq)
                        ps.executeUpdate()
                    }
                    prev = hash
                }
                // A missing or blank deployment id is recorded as unspecified in the marker's
                // target.
                val deployment = env["COLTER_DEPLOYMENT_ID"]?.takeIf { it.isNotBlank() } ?: "unspecified"
                // The marker goes to the _platform tenant, and its count includes only rows that
                // had no hash, not the relinked sealed ones.
                append(
                    SecurityAuditType.SECURITY_EVENT, "_platform", null, null, "audit.reconcile", deployment, null,
                    AuditResult.INFO, emptyList(), "start-up reconciliation sealed ${unsealed.count { it.rowHash.isEmpty() }} event(s)", Instant.now(),
                )
            }
        }
    }

    /** True when every sealed row links to its predecessor and its stored hash matches its fields. */
    fun verifyChain(): Boolean = database.withConnection { c ->
        c.prepareStatement("SELECT $COLUMNS FROM security_audit_event WHERE row_hash IS NOT NULL ORDER BY seq").use { ps ->
            ps.executeQuery().use { rs ->
                var expectedPrev = GENESIS
                // An empty or wholly unhashed table verifies as true; the first sealed row must
                // carry GENESIS as its prev_hash.
                while (rs.next()) {
                    // A row whose type, result, tenant or timestamp cannot be read fails
                    // verification rather than being skipped.
                    val row = readRaw(rs) ?: return@withConnection false
                    if (row.prevHash != expectedPrev || hashOf(row.prevHash, row) != row.rowHash) return@withConnection false
                    expectedPrev = row.rowHash
                }
                true
            }
        }
    }

    /**
     * Builds the row as it will be stored, hashes it and inserts it; the result is the generated
     * seq, or -1 when the driver returns no key.
     */
    private fun append(
        type: SecurityAuditType,
        tenantId: String,
        userId: String?,
        executiveId: String?,
        actionType: String?,
        target: String?,
        policyVersion: String?,
        result: AuditResult,
        evidenceRefs: List<String>,
        detail: String?,
        at: Instant,
    ): Long = synchronized(appendLock) {
        // Reading the tail and inserting happen in the same database.transaction call, on the same
        // connection.
        database.transaction { c ->
            val prev = tailHash(c)
            // seq is 0 and rowHash is empty here because hashOf reads neither. Commas inside
            // evidence references become spaces and blank references are dropped, because the list
            // is stored comma-joined and split on read. For example, ["a,b", " "] is stored as "a
            // b" and reads back as ["a b"], so the hash computed now matches the one verifyChain
            // recomputes.
            val row = AuditRow(
                seq = 0, type = type, tenantId = tenantId, userId = userId, executiveId = executiveId,
                actionType = actionType, target = target, policyVersion = policyVersion, result = result,
                evidenceRefs = evidenceRefs.map { it.replace(",", " ") }.filter(String::isNotBlank),
                detail = detail, prevHash = prev, rowHash = "", recordedAtIso = at.toString(),
            )
            // RETURN_GENERATED_KEYS lets the insert hand back the seq the database assigns.
            c.prepareStatement(
                "INSERT INTO security_audit_event(event_type, tenant_id, user_id, executive_id, action_type, target, " +
                    "policy_version, result, evidence_refs, detail, prev_hash, row_hash, recorded_at) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS,
            ).use { ps ->
                ps.setString(1, type.name); ps.setString(2, tenantId); ps.setString(3, userId)
                ps.setString(4, executiveId); ps.setString(5, actionType); ps.setString(6, target)
                ps.setString(7, policyVersion); ps.setString(8, result.name)
                // The sanitised references are stored, not the caller's list, so the stored field
                // matches the hashed one.
                ps.setString(9, row.evidenceRefs.joinToString(",")); ps.setString(10, detail)
                // The row hash is computed from the same values bound above, with recorded_at as
                // the ISO-8601 text of the instant.
                ps.setString(11, prev); ps.setString(12, hashOf(prev, row)); ps.setString(13, row.recordedAtIso)
                ps.executeUpdate()
                ps.generatedKeys.use { keys -> if (keys.next()) keys.getLong(1) else -1L }
            }
        }
    }

    // The newest sealed hash before [beforeSeq]; T-SQL takes an update lock so concurrent hosts cannot fork the chain.
    private fun tailHash(c: Connection, beforeSeq: Long = Long.MAX_VALUE): String {
        // With beforeSeq left at Long.MAX_VALUE this returns the hash of the newest sealed row in
        // the table.
        val sql = if (database.hostDialect == Dialect.HOSTED_TSQL) {
            "SELECT TOP 1 row_hash FROM security_audit_event WITH (UPDLOCK, HOLDLOCK) WHERE row_hash IS NOT NULL AND seq < ? ORDER BY seq DESC"
        } else {
            "SELECT row_hash FROM security_audit_event WHERE row_hash IS NOT NULL AND seq < ? ORDER BY seq DESC LIMIT 1"
        }
        return c.prepareStatement(sql).use { ps ->
            ps.setLong(1, beforeSeq)
            // GENESIS marks the start of the chain when no sealed row precedes beforeSeq.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else GENESIS }
        }
    }

    /**
     * Returns null when event_type or result is null or not a known enum name, or when tenant_id
     * or recorded_at is null. listForTenant skips such a row, reconcileAtStartup throws, and
     * verifyChain returns false.
     */
    private fun readRaw(rs: ResultSet): AuditRow? {
        val type = runCatching { SecurityAuditType.valueOf(rs.getString("event_type")) }.getOrNull() ?: return null
        val result = runCatching { AuditResult.valueOf(rs.getString("result")) }.getOrNull() ?: return null
        // A missing prev_hash or row_hash reads as empty, and a null or empty evidence_refs reads
        // as an empty list, matching how append hashes an empty list.
        return AuditRow(
            seq = rs.getLong("seq"),
            type = type,
            tenantId = rs.getString("tenant_id") ?: return null,
            userId = rs.getString("user_id"),
            executiveId = rs.getString("executive_id"),
            actionType = rs.getString("action_type"),
            target = rs.getString("target"),
            policyVersion = rs.getString("policy_version"),
            result = result,
            evidenceRefs = rs.getString("evidence_refs")?.split(",")?.filter(String::isNotBlank).orEmpty(),
            detail = rs.getString("detail"),
            prevHash = rs.getString("prev_hash").orEmpty(),
            rowHash = rs.getString("row_hash").orEmpty(),
            recordedAtIso = rs.getString("recorded_at") ?: return null,
        )
    }

    /**
     * Fields are joined in a fixed order with a control-character separator, nulls as empty
     * strings, and the SHA-256 digest is returned as 64 lowercase hex characters. seq is not
     * hashed, so the hash can be computed before insert, and a null and an empty optional field
     * give the same hash.
     */
    private fun hashOf(prev: String, row: AuditRow): String {
        val canonical = listOf(
            prev, row.type.name, row.tenantId, row.userId.orEmpty(), row.executiveId.orEmpty(), row.actionType.orEmpty(),
            row.target.orEmpty(), row.policyVersion.orEmpty(), row.result.name, row.evidenceRefs.joinToString(","),
            row.detail.orEmpty(), row.recordedAtIso,
        ).joinToString("\u001F")
        return MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * GENESIS is the prev_hash of the first sealed row; COLUMNS is the select list whose names
     * readRaw reads.
     */
    private companion object {
        const val GENESIS = "GENESIS"
        const val COLUMNS = "seq, event_type, tenant_id, user_id, executive_id, action_type, target, policy_version, " +
            "result, evidence_refs, detail, prev_hash, row_hash, recorded_at"
    }
}
