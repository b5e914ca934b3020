/*
 * Stores and reads module operation records in the module_operation table through plain JDBC, with
 * each call borrowing a connection from db.withConnection and closing its statement and result
 * set. insert writes a full row and reports a constraint rejection as false instead of throwing.
 * The read methods select the same column list and map each row through toRow, which turns stored
 * text back into enums, Instants and nullable longs. updateStatus rewrites the outcome columns,
 * while transitionWaitingApproval changes a row only while it is still WAITING_APPROVAL under the
 * given approval id. Timestamps are stored as ISO-8601 text from Instant.toString.
 */
package app.host.persistence

import app.shared.contracts.http.CapabilityErrorDto
import app.shared.contracts.http.OperationStatusDto
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLIntegrityConstraintViolationException
import java.sql.Types
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class OperationRepository(private val db: Database) {
    /**
     * Returns true once executeUpdate finishes and false when the driver raises
     * SQLIntegrityConstraintViolationException for a row the table's constraints reject; any other
     * SQLException reaches the caller.
     */
    fun insert(row: ModuleOperationRow): Boolean = db.withConnection { c ->
        try {
            c.prepareStatement(
                """INSERT INTO module_operation(
    operation_id, tenant_id, module_id, connection_id, capability_key, operation_key,
    caller_id, caller_type, status, error, error_message, idempotency_key,
    correlation_id, approval_id, evidence_id, retry_after_millis, result_summary,
    input_json, created_at, updated_at
) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
            ).use { ps ->
                ps.setString(1, row.operationId)
                ps.setString(2, row.tenantId)
                ps.setString(3, row.moduleId)
                ps.setString(4, row.connectionId)
                ps.setString(5, row.capabilityKey)
                ps.setNullableString(6, row.operationKey)
                ps.setString(7, row.callerId)
                ps.setString(8, row.callerType)
                // The status is stored by enum name, and toRow reads it back with valueOf, so
                // renaming an OperationStatusDto constant makes rows stored under the old name
                // unreadable.
                ps.setString(9, row.status.name)
                ps.setNullableString(10, row.error?.name)
                ps.setNullableString(11, row.errorMessage)
                ps.setString(12, row.idempotencyKey)
                ps.setString(13, row.correlationId)
                ps.setNullableString(14, row.approvalId)
                ps.setNullableString(15, row.evidenceId)
                // setLong takes a primitive, so a null retry delay has to be bound explicitly with
                // setNull.
                if (row.retryAfterMillis != null) ps.setLong(16, row.retryAfterMillis) else ps.setNull(16, Types.INTEGER)
                ps.setNullableString(17, row.resultSummary)
                ps.setNullableString(18, row.inputJson)
                // listByTenant sorts on this text, so the order it returns is the order of these
                // stored strings.
                ps.setString(19, row.createdAt.toString())
                ps.setString(20, row.updatedAt.toString())
                ps.executeUpdate()
            }
            true
        } catch (e: SQLIntegrityConstraintViolationException) {
            false
        }
    }

    /**
     * The idempotency key is scoped to tenant and module; if several rows match, only the first
     * one the database returns is mapped.
     */
    fun findByIdempotencyKey(tenantId: String, moduleId: String, idempotencyKey: String): ModuleOperationRow? =
        db.withConnection { c ->
            c.prepareStatement(
                """SELECT operation_id, tenant_id, module_id, connection_id, capability_key, operation_key,
       caller_id, caller_type, status, error, error_message, idempotency_key,
       correlation_id, approval_id, evidence_id, retry_after_millis, result_summary,
       input_json, created_at, updated_at
FROM module_operation
WHERE tenant_id = ? AND module_id = ? AND idempotency_key = ?"""
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, moduleId)
                ps.setString(3, idempotencyKey)
                ps.executeQuery().use { rs ->
                    if (rs.next()) toRow(rs) else null
                }
            }
        }

    /**
     * The tenant is part of the filter, so an operation id that belongs to another tenant yields
     * null.
     */
    fun findById(tenantId: String, operationId: String): ModuleOperationRow? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT operation_id, tenant_id, module_id, connection_id, capability_key, operation_key,
       caller_id, caller_type, status, error, error_message, idempotency_key,
       correlation_id, approval_id, evidence_id, retry_after_millis, result_summary,
       input_json, created_at, updated_at
FROM module_operation
WHERE tenant_id = ? AND operation_id = ?"""
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, operationId)
            ps.executeQuery().use { rs ->
                if (rs.next()) toRow(rs) else null
            }
        }
    }

    /**
     * Every listed column is overwritten with the given value, so passing null clears error,
     * error_message, evidence_id, retry_after_millis and result_summary. The affected row count is
     * ignored, so an unknown id changes nothing and raises no error.
     */
    fun updateStatus(
        tenantId: String,
        operationId: String,
        status: OperationStatusDto,
        error: CapabilityErrorDto?,
        errorMessage: String?,
        approvalId: String?,
        evidenceId: String?,
        retryAfterMillis: Long?,
        resultSummary: String?
    ) {
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            c.prepareStatement(
                """UPDATE module_operation
SET status = ?, error = ?, error_message = ?, approval_id = COALESCE(?, approval_id), evidence_id = ?,
    retry_after_millis = ?, result_summary = ?, updated_at = ?
WHERE tenant_id = ? AND operation_id = ?"""
            ).use { ps ->
                ps.setString(1, status.name)
                ps.setNullableString(2, error?.name)
                ps.setNullableString(3, errorMessage)
                // COALESCE keeps the stored approval id when null is passed: with approval_id "a1"
                // stored and approvalId null, the column stays "a1"; passing "a2" replaces it.
                ps.setNullableString(4, approvalId)
                ps.setNullableString(5, evidenceId)
                if (retryAfterMillis != null) ps.setLong(6, retryAfterMillis) else ps.setNull(6, Types.INTEGER)
                ps.setNullableString(7, resultSummary)
                ps.setString(8, now)
                ps.setString(9, tenantId)
                ps.setString(10, operationId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * The WHERE clause works as a compare-and-set, so once one call has moved the row out of
     * WAITING_APPROVAL, a repeat call for the same approval matches nothing and returns false.
     * evidence_id, retry_after_millis and result_summary are left untouched.
     */
    fun transitionWaitingApproval(
        tenantId: String,
        operationId: String,
        approvalId: String,
        status: OperationStatusDto,
        error: CapabilityErrorDto? = null,
        message: String? = null,
    ): Boolean {
        // Any status other than PENDING or APPROVAL_REJECTED throws IllegalArgumentException
        // before a connection is taken.
        require(status == OperationStatusDto.PENDING || status == OperationStatusDto.APPROVAL_REJECTED)
        return db.withConnection { connection ->
            connection.prepareStatement("""UPDATE module_operation SET status=?, error=?, error_message=?, updated_at=?
                   WHERE tenant_id=? AND operation_id=? AND approval_id=? AND status='WAITING_APPROVAL'""").use { statement ->
                statement.setString(1, status.name)
                statement.setNullableString(2, error?.name)
                statement.setNullableString(3, message)
                statement.setString(4, Clock.System.now().toString())
                statement.setString(5, tenantId)
                statement.setString(6, operationId)
                statement.setString(7, approvalId)
                // Only exactly one changed row counts as success.
                statement.executeUpdate() == 1
            }
        }
    }

    fun findWaitingForApproval(tenantId: String, approvalId: String): ModuleOperationRow? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT operation_id, tenant_id, module_id, connection_id, capability_key, operation_key,
       caller_id, caller_type, status, error, error_message, idempotency_key,
       correlation_id, approval_id, evidence_id, retry_after_millis, result_summary,
       input_json, created_at, updated_at
FROM module_operation
WHERE tenant_id = ? AND approval_id = ? AND status = ?"""
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, approvalId)
            // The literal must match the enum name that insert and updateStatus store for the
            // waiting status.
            ps.setString(3, "WAITING_APPROVAL")
            ps.executeQuery().use { rs ->
                if (rs.next()) toRow(rs) else null
            }
        }
    }

    /**
     * Rows come back newest first; a limit of zero or less applies no cap, so limit 0 returns
     * every row for the tenant.
     */
    fun listByTenant(tenantId: String, limit: Int = 50): List<ModuleOperationRow> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT operation_id, tenant_id, module_id, connection_id, capability_key, operation_key,
       caller_id, caller_type, status, error, error_message, idempotency_key,
       correlation_id, approval_id, evidence_id, retry_after_millis, result_summary,
       input_json, created_at, updated_at
FROM module_operation
WHERE tenant_id = ?
ORDER BY created_at DESC"""
        ).use { ps ->
            if (limit > 0) ps.setMaxRows(limit)
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(toRow(rs)) }
            }
        }
    }

    /**
     * Maps the current result set row by column name, so it works with any query that selects the
     * full column list.
     */
    private fun toRow(rs: ResultSet) = ModuleOperationRow(
        operationId = rs.getString("operation_id"),
        tenantId = rs.getString("tenant_id"),
        moduleId = rs.getString("module_id"),
        connectionId = rs.getString("connection_id"),
        capabilityKey = rs.getString("capability_key"),
        operationKey = rs.getString("operation_key"),
        callerId = rs.getString("caller_id"),
        callerType = rs.getString("caller_type"),
        status = OperationStatusDto.valueOf(rs.getString("status")),
        // Unknown stored error names are read as no error
        error = rs.getString("error")?.let { runCatching { CapabilityErrorDto.valueOf(it) }.getOrNull() },
        errorMessage = rs.getString("error_message"),
        idempotencyKey = rs.getString("idempotency_key"),
        correlationId = rs.getString("correlation_id"),
        approvalId = rs.getString("approval_id"),
        evidenceId = rs.getString("evidence_id"),
        retryAfterMillis = rs.getLong("retry_after_millis").let { if (rs.wasNull()) null else it },
        resultSummary = rs.getString("result_summary"),
        inputJson = rs.getString("input_json"),
        createdAt = Instant.parse(rs.getString("created_at")),
        updatedAt = Instant.parse(rs.getString("updated_at")),
    )

    /**
     * Binds SQL NULL typed as VARCHAR for a null value, so nullable text columns store NULL.
     */
    private fun PreparedStatement.setNullableString(idx: Int, value: String?) {
        if (value == null) setNull(idx, Types.VARCHAR) else setString(idx, value)
    }
}
