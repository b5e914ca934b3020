/*
 * Stores one operating-mode policy per tenant and executive in the executive_operating_mode table
 * and reads rows back into ExecutiveOperatingModePolicy. Writes and reads share one column layout:
 * upsert binds the two key columns itself and passes the other seven to bindMutablePolicy, while
 * the private ResultSet.policy extension maps a selected row back. Timestamps are stored as
 * ISO-8601 text from Instant.toString and read with Instant.parse. The denied-capability list is
 * stored as a JSON string array, and a missing spend limit is stored as SQL NULL.
 */
package app.host.persistence

import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class ExecutiveOperatingModeRepository(private val db: Database) {
    /**
     * ignoreUnknownKeys lets stored JSON carry fields this code does not know, and encodeDefaults
     * writes default values so the stored text is complete.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
    private val stringList = ListSerializer(String.serializer())

    /**
     * Returns the lastChangedAt of the policy it was given, not a value read back from the
     * database. The version is written exactly as supplied, on both insert and update.
     */
    fun upsert(policy: ExecutiveOperatingModePolicy): Instant = db.withConnection { c ->
        (when (db.hostDialect) {
            // The upsert conflicts on (tenant_id, executive_id), so repeated calls for one
            // executive replace that row instead of adding another.
            Dialect.SQLITE -> c.prepareStatement(
                """INSERT INTO executive_operating_mode(
                   tenant_id, executive_id, mode, last_changed_by, last_changed_at,
                   last_change_reason, denied_override, spend_limit_micro_usd, version)
                   VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)
                   ON CONFLICT(tenant_id, executive_id) DO UPDATE SET
                   mode = excluded.mode,
                   last_changed_by = excluded.last_changed_by,
                   last_changed_at = excluded.last_changed_at,
                   last_change_reason = excluded.last_change_reason,
                   denied_override = excluded.denied_override,
                   spend_limit_micro_usd = excluded.spend_limit_micro_usd,
                   version = excluded.version""".trimIndent(),
            )
            // HOLDLOCK keeps the key range locked for the whole MERGE, so two concurrent upserts
            // for a new key cannot both take the insert branch.
            Dialect.HOSTED_TSQL -> c.prepareStatement(
                """MERGE executive_operating_mode WITH (HOLDLOCK) AS target
                   USING (SELECT
                     ? AS tenant_id, ? AS executive_id, ? AS mode, ? AS last_changed_by,
                     ? AS last_changed_at, ? AS last_change_reason, ? AS denied_override,
                     ? AS spend_limit_micro_usd, ? AS version
                   ) AS source
                   ON target.tenant_id = source.tenant_id AND target.executive_id = source.executive_id
                   WHEN MATCHED THEN UPDATE SET
                     mode = source.mode,
                     last_changed_by = source.last_changed_by,
                     last_changed_at = source.last_changed_at,
                     last_change_reason = source.last_change_reason,
                     denied_override = source.denied_override,
                     spend_limit_micro_usd = source.spend_limit_micro_usd,
                     version = source.version
                   WHEN NOT MATCHED THEN INSERT(
                     tenant_id, executive_id, mode, last_changed_by, last_changed_at,
                     last_change_reason, denied_override, spend_limit_micro_usd, version
                   ) VALUES(
                     source.tenant_id, source.executive_id, source.mode, source.last_changed_by,
                     source.last_changed_at, source.last_change_reason, source.denied_override,
                     source.spend_limit_micro_usd, source.version
                   );""".trimIndent(),
            )
        }).use { ps ->
            ps.setString(1, policy.tenantId)
            // Both dialect statements list parameters in the same order, with the two key columns
            // first, so a single binding sequence works for either one.
            ps.setString(2, policy.executiveId)
            // startIndex 3 fills parameters 3 through 9, which are mode through version.
            bindMutablePolicy(ps, policy, startIndex = 3)
            ps.executeUpdate()
        }
        policy.lastChangedAt
    }

    fun load(tenantId: String, executiveId: String): ExecutiveOperatingModePolicy? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT tenant_id, executive_id, mode, last_changed_by, last_changed_at, last_change_reason, denied_override, spend_limit_micro_usd, version FROM executive_operating_mode WHERE tenant_id = ? AND executive_id = ?",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, executiveId)
                // At most the first matching row is mapped; with no row the result is null.
                ps.executeQuery().use { rs ->
                    if (rs.next()) rs.policy() else null
                }
            }
        }

    fun loadForTenant(tenantId: String): List<ExecutiveOperatingModePolicy> =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT tenant_id, executive_id, mode, last_changed_by, last_changed_at, last_change_reason, denied_override, spend_limit_micro_usd, version FROM executive_operating_mode WHERE tenant_id = ?",
            ).use { ps ->
                ps.setString(1, tenantId)
                // The query has no ORDER BY, so the list comes back in whatever order the database
                // returns the rows.
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) add(rs.policy())
                    }
                }
            }
        }

    /**
     * Assumes the cursor is already on a row, and reads columns by name.
     */
    private fun ResultSet.policy(): ExecutiveOperatingModePolicy {
        val deniedJson = getString("denied_override")
        // A NULL or blank denied_override column becomes an empty list, so a row written as "[]"
        // and a row with NULL read back the same way.
        val denied = if (deniedJson.isNullOrBlank()) {
            emptyList()
        } else {
            json.decodeFromString(stringList, deniedJson)
        }
        // For a NULL column getLong returns 0; wasNull then reports true, so spend becomes null
        // and not 0.
        val spendLimit = getLong("spend_limit_micro_usd")
        // wasNull() must be checked right after reading the spend limit column
        val spend = if (wasNull()) null else spendLimit
        // ExecutiveOperatingMode.valueOf throws for a stored mode name the enum does not contain,
        // and Instant.parse throws for text that is not in ISO-8601 form.
        return ExecutiveOperatingModePolicy(
            tenantId = getString("tenant_id").ifBlank { "" },
            executiveId = getString("executive_id"),
            mode = ExecutiveOperatingMode.valueOf(getString("mode")),
            lastChangedBy = getString("last_changed_by"),
            lastChangedAt = Instant.parse(getString("last_changed_at")),
            lastChangeReason = getString("last_change_reason"),
            deniedCapabilitiesOverride = denied,
            spendLimitMicroUsd = spend,
            version = getInt("version"),
        )
    }

    /**
     * The seven parameters are bound in the order mode, changed-by, changed-at, reason, denied
     * list, spend limit, version, starting at startIndex.
     */
    private fun bindMutablePolicy(statement: PreparedStatement, policy: ExecutiveOperatingModePolicy, startIndex: Int) {
        statement.setString(startIndex, policy.mode.name)
        statement.setString(startIndex + 1, policy.lastChangedBy)
        statement.setString(startIndex + 2, policy.lastChangedAt.toString())
        statement.setString(startIndex + 3, policy.lastChangeReason)
        // The list is always encoded, so an empty list is stored as "[]" and never as NULL.
        statement.setString(startIndex + 4, json.encodeToString(stringList, policy.deniedCapabilitiesOverride))
        // A null spend limit is bound as a typed BIGINT NULL, which policy() turns back into null
        // through wasNull.
        policy.spendLimitMicroUsd?.let { statement.setLong(startIndex + 5, it) }
            ?: statement.setNull(startIndex + 5, Types.BIGINT)
        statement.setInt(startIndex + 6, policy.version)
    }
}
