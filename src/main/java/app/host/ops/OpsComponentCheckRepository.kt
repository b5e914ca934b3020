/*
 * Stores one health-check result per component and tenant in ops_component_check and reads all
 * stored results back. upsert picks SQL for the host dialect: SQLite uses INSERT ... ON CONFLICT,
 * and T-SQL uses MERGE. Both statements take the same nine parameters in the same order, so one
 * binding block serves either. A later check for the same component and tenant replaces the
 * earlier row. Timestamps are stored as Instant text and parsed back by toCheck, and readiness is
 * stored as 1 or 0.
 */
package app.host.ops

import app.host.persistence.Database
import app.host.persistence.Dialect
import java.sql.ResultSet
import kotlinx.datetime.Instant

class OpsComponentCheckRepository(
    private val db: Database,
) {
    /**
     * Every column is overwritten on a match, including the nullable timestamps, so passing a null
     * lastSuccessAt clears a stored value instead of keeping it.
     */
    fun upsert(row: OpsComponentCheckRow) {
        db.withConnection { c ->
            val sql = when (db.hostDialect) {
                // ON CONFLICT(component, tenant_id) needs a unique index or key on that pair, and
                // excluded refers to the values of the rejected insert.
                Dialect.SQLITE -> """INSERT INTO ops_component_check(
                    component, tenant_id, state, readiness, latency_ms, detail,
                    last_success_at, last_failure_at, checked_at
                ) VALUES(?,?,?,?,?,?,?,?,?)
                ON CONFLICT(component, tenant_id) DO UPDATE SET
                    state = excluded.state,
                    readiness = excluded.readiness,
                    latency_ms = excluded.latency_ms,
                    detail = excluded.detail,
                    last_success_at = excluded.last_success_at,
                    last_failure_at = excluded.last_failure_at,
                    checked_at = excluded.checked_at"""

                // HOLDLOCK holds the key-range lock for the whole MERGE, so two concurrent upserts
                // of the same key cannot both take the insert branch; T-SQL also requires the
                // trailing semicolon after MERGE.
                Dialect.HOSTED_TSQL -> """MERGE INTO ops_component_check WITH (HOLDLOCK) AS target
                   USING (VALUES (?,?,?,?,?,?,?,?,?)) AS source(
                       component, tenant_id, state, readiness, latency_ms, detail,
                       last_success_at, last_failure_at, checked_at
                   )
                   ON target.component = source.component AND target.tenant_id = source.tenant_id
                   WHEN MATCHED THEN UPDATE SET
                       state = source.state,
                       readiness = source.readiness,
                       latency_ms = source.latency_ms,
                       detail = source.detail,
                       last_success_at = source.last_success_at,
                       last_failure_at = source.last_failure_at,
                       checked_at = source.checked_at
                   WHEN NOT MATCHED THEN INSERT (
                       component, tenant_id, state, readiness, latency_ms, detail,
                       last_success_at, last_failure_at, checked_at
                   ) VALUES (
                       source.component, source.tenant_id, source.state, source.readiness,
                       source.latency_ms, source.detail, source.last_success_at,
                       source.last_failure_at, source.checked_at
                   );"""
            }
            // Indexes 1 to 9 follow the column order shared by both statements, so reordering
            // columns in either SQL text means renumbering these calls.
            c.prepareStatement(sql).use { ps ->
                ps.setString(1, row.component)
                ps.setString(2, row.tenantId)
                ps.setString(3, row.state)
                // Only 1 is read back as true by toCheck.
                ps.setInt(4, if (row.readiness) 1 else 0)
                ps.setLong(5, row.latencyMs)
                ps.setString(6, row.detail)
                // A null Instant is bound as a null string, and a present one as the ISO-8601 text
                // that Instant.parse accepts.
                ps.setString(7, row.lastSuccessAt?.toString())
                ps.setString(8, row.lastFailureAt?.toString())
                ps.setString(9, row.checkedAt.toString())
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns rows for every tenant sorted by component only, so rows with the same component come
     * back in no guaranteed order; an empty table gives an empty list.
     */
    fun all(): List<OpsComponentCheckRow> =
        db.withConnection { c ->
            c.prepareStatement(
                """SELECT component, tenant_id, state, readiness, latency_ms, detail,
                      last_success_at, last_failure_at, checked_at
               FROM ops_component_check ORDER BY component ASC""",
            ).use { ps ->
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toCheck()) } }
            }
        }

    /**
     * Any readiness value other than 1 maps to false, and null success or failure columns stay
     * null. checked_at is parsed without a null guard, so that column must hold a value.
     */
    private fun ResultSet.toCheck() = OpsComponentCheckRow(
        component = getString("component"),
        tenantId = getString("tenant_id"),
        state = getString("state"),
        readiness = getInt("readiness") == 1,
        latencyMs = getLong("latency_ms"),
        detail = getString("detail"),
        lastSuccessAt = getString("last_success_at")?.let { Instant.parse(it) },
        lastFailureAt = getString("last_failure_at")?.let { Instant.parse(it) },
        checkedAt = Instant.parse(getString("checked_at")),
    )
}
