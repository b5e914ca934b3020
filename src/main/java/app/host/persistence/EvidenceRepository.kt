/*
 * Stores and reads operation evidence records in the module_operation_evidence table over JDBC,
 * with each call working inside db.withConnection. insert writes an EvidenceRow as twelve string
 * parameters. findById and listByTenant read rows back through the shared toRow mapper, so the
 * column lists, the comma-joined refs encoding and the Instant text must stay in step between
 * writing and reading. toDto then copies a row field for field into the HTTP contract type.
 */
package app.host.persistence

import app.shared.contracts.http.CapabilityEvidenceDto
import java.sql.ResultSet
import kotlinx.datetime.Instant

class EvidenceRepository(private val db: Database) {

    /**
     * Parameters are bound by position, so each index must match its column's place in the INSERT
     * list; adding a column means renumbering here and extending the VALUES placeholders.
     */
    fun insert(row: EvidenceRow): Unit = db.withConnection { c ->
        c.prepareStatement(
            """
            INSERT INTO module_operation_evidence(
                evidence_id, tenant_id, module_id, connection_id, capability_key, operation_key,
                correlation_id, caller_id, provider_entity_refs, result_summary, result_hash,
                occurred_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, row.evidenceId)
            ps.setString(2, row.tenantId)
            ps.setString(3, row.moduleId)
            ps.setString(4, row.connectionId)
            ps.setString(5, row.capabilityKey)
            ps.setString(6, row.operationKey)
            ps.setString(7, row.correlationId)
            ps.setString(8, row.callerId)
            // Refs are stored as one comma-joined string, and toRow splits on commas and drops
            // blanks. An empty list therefore reads back empty, and a ref that contains a comma
            // reads back as several refs.
            ps.setString(9, row.providerEntityRefs.joinToString(","))
            ps.setString(10, row.resultSummary)
            ps.setString(11, row.resultHash)
            // Stored as Instant text, which toRow turns back into an Instant with Instant.parse.
            ps.setString(12, row.occurredAt.toString())
            ps.executeUpdate()
        }
    }

    fun findById(tenantId: String, evidenceId: String): EvidenceRow? = db.withConnection { c ->
        c.prepareStatement(
            """
            SELECT evidence_id, tenant_id, module_id, connection_id, capability_key, operation_key,
                   correlation_id, caller_id, provider_entity_refs, result_summary, result_hash,
                   occurred_at
            FROM module_operation_evidence
            WHERE tenant_id = ? AND evidence_id = ?
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, evidenceId)
            // Returns only the first matching row, or null when no row matches both the tenant and
            // the evidence id.
            ps.executeQuery().use { rs -> if (rs.next()) rs.toRow() else null }
        }
    }

    fun listByTenant(tenantId: String, moduleId: String? = null, limit: Int = 50): List<EvidenceRow> =
        db.withConnection { c ->
            val sql = """
            SELECT evidence_id, tenant_id, module_id, connection_id, capability_key, operation_key,
                   correlation_id, caller_id, provider_entity_refs, result_summary, result_hash,
                   occurred_at
            FROM module_operation_evidence
            WHERE tenant_id = ? ${if (moduleId != null) "AND module_id = ?" else ""}
            ORDER BY occurred_at DESC
        """.trimIndent()
            // A limit of zero or less leaves maxRows unset, so every matching row is returned; the
            // default of 50 keeps the newest 50.
            c.prepareStatement(sql).use { ps ->
                if (limit > 0) ps.maxRows = limit
                ps.setString(1, tenantId)
                // The module placeholder is in the SQL only when moduleId is non-null, so index 2
                // is bound only then; listByTenant("t1") binds a single parameter.
                if (moduleId != null) ps.setString(2, moduleId)
                ps.executeQuery().use { rs ->
                    buildList { while (rs.next()) add(rs.toRow()) }
                }
            }
        }

    fun toDto(row: EvidenceRow): CapabilityEvidenceDto = CapabilityEvidenceDto(
        evidenceId = row.evidenceId,
        tenantId = row.tenantId,
        moduleId = row.moduleId,
        connectionId = row.connectionId,
        capabilityKey = row.capabilityKey,
        operationKey = row.operationKey,
        correlationId = row.correlationId,
        occurredAt = row.occurredAt,
        providerEntityRefs = row.providerEntityRefs,
        resultSummary = row.resultSummary,
        resultHash = row.resultHash,
        callerId = row.callerId,
    )

    /**
     * Reads columns by name, so the order of columns in the SELECT lists does not matter here.
     */
    private fun ResultSet.toRow(): EvidenceRow = EvidenceRow(
        evidenceId = getString("evidence_id"),
        tenantId = getString("tenant_id"),
        moduleId = getString("module_id"),
        connectionId = getString("connection_id"),
        capabilityKey = getString("capability_key"),
        operationKey = getString("operation_key"),
        correlationId = getString("correlation_id"),
        callerId = getString("caller_id"),
        providerEntityRefs = getString("provider_entity_refs")
            ?.split(",")
            ?.filter { it.isNotBlank() }
            ?: emptyList(),
        resultSummary = getString("result_summary"),
        resultHash = getString("result_hash"),
        occurredAt = Instant.parse(getString("occurred_at")),
    )
}
