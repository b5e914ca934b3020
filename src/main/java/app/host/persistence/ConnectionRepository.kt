/*
 * Stores and reads tenant connection rows in the tenant_module_connection table through JDBC
 * prepared statements, and each method borrows a connection via db.withConnection. The create
 * methods insert a row with a fixed starting status, and the update methods move it through
 * CONNECTED, NOT_CONNECTED and reauthorization states. Every lookup and write except
 * connectionById filters on both id and tenant_id, so an id that belongs to another tenant is
 * neither found nor changed. Enums are stored by name and timestamps as Instant.toString text, and
 * the private mappers read them back with valueOf and Instant.parse.
 */
package app.host.persistence

import app.shared.contracts.http.AuthTypeDto
import app.shared.contracts.http.ConnectionExecutionModeDto
import app.shared.contracts.http.ConnectionHealthStatusDto
import app.shared.contracts.http.ConnectionReadinessDto
import app.shared.contracts.http.ConnectionStatusDto
import app.shared.contracts.http.ProviderEnvironmentDto
import app.shared.contracts.http.TenantConnectionDto
import app.shared.contracts.http.TenantConnectionSummaryDto

import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Persists tenant-scoped external system connections.
 */
class ConnectionRepository(internal val db: Database) {

    /**
     * When the borrowed connection is in autoCommit mode, block runs through db.transaction;
     * otherwise block runs as is, without opening another transaction on top of one already in
     * progress.
     */
    internal fun <T> transaction(block: () -> T): T = db.withConnection { connection ->
        if (connection.autoCommit) db.transaction { block() } else block()
    }

    /**
     * Inserts a row with status CONNECTING, health HEALTHY, reauthorization_required 0 and every
     * last_* column NULL, with created_at and updated_at set to the same instant. Returns the
     * caller's id unchanged; no id is generated here.
     */
    fun createConnection(
        id: String, tenantId: String, moduleId: String,
        providerIdentity: String, secretRef: String,
        authType: AuthTypeDto, environment: ProviderEnvironmentDto = ProviderEnvironmentDto.PRODUCTION,
        displayName: String, executionMode: ConnectionExecutionModeDto = ConnectionExecutionModeDto.LOCAL_MANAGED,
        providerAccountId: String? = null, providerAccountName: String? = null,
        scopeSummary: String? = null, credentialExpiresAt: Instant? = null
    ): String = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // The 15 placeholders are, in order: the five identity columns, then auth_type,
        // display_name, provider_account_id, provider_account_name, provider_environment,
        // scope_summary, credential_expires_at, execution_mode, created_at and updated_at. SQL
        // literals fill the other columns, so the bindings below must keep this order.
        c.prepareStatement(
            "INSERT INTO tenant_module_connection(\n                   id, tenant_id, module_id, provider_identity, secret_ref,\n                   status, health_status, health_message, health_checked_at,\n                   auth_type, display_name, provider_account_id, provider_account_name,\n                   provider_environment, scope_summary, credential_expires_at, reauthorization_required,\n                   last_connected_at, last_successful_at, last_error_code, execution_mode,\n                   created_at, updated_at)\n               VALUES(?,?,?,?,?, 'CONNECTING','HEALTHY',NULL,NULL, ?,?,?,?, ?,?,?, 0, NULL,NULL,NULL, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, tenantId)
            ps.setString(3, moduleId)
            ps.setString(4, providerIdentity)
            ps.setString(5, secretRef)
            // Enums are written by name, which lets the mappers rebuild them with valueOf; a
            // renamed enum constant would make older rows fail to load.
            ps.setString(6, authType.name)
            ps.setString(7, displayName)
            ps.setStringOrNull(8, providerAccountId)
            ps.setStringOrNull(9, providerAccountName)
            ps.setString(10, environment.name)
            ps.setStringOrNull(11, scopeSummary)
            // The expiry is stored as ISO-8601 text or SQL NULL, and connectionRow parses it back
            // with Instant.parse.
            ps.setStringOrNull(12, credentialExpiresAt?.toString())
            ps.setString(13, executionMode.name)
            ps.setString(14, now)
            ps.setString(15, now)
            ps.executeUpdate()
        }
        id
    }

    /**
     * Minimal insert with status and health both NOT_CONNECTED; the columns it omits take whatever
     * the table defaults give. When auth_type, provider_environment, execution_mode or
     * display_name read back as null, the mappers substitute API_KEY, PRODUCTION, LOCAL_MANAGED
     * and the provider identity.
     */
    fun createConnectionM1(id: String, tenantId: String, moduleId: String,
                           providerIdentity: String, secretRef: String): String = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            "INSERT INTO tenant_module_connection(id, tenant_id, module_id, provider_identity,\n               secret_ref, status, health_status, health_message, health_checked_at, created_at, updated_at)\n               VALUES(?,?,?,?,?, 'NOT_CONNECTED', 'NOT_CONNECTED', NULL, NULL, ?, ?)"
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, tenantId)
            ps.setString(3, moduleId); ps.setString(4, providerIdentity)
            ps.setString(5, secretRef); ps.setString(6, now)
            ps.setString(7, now); ps.executeUpdate()
        }
        id
    }

    /**
     * Looks up by id alone, with no tenant filter; returns the mapped first row, or null when none
     * matches.
     */
    fun connectionById(id: String): TenantConnectionDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM tenant_module_connection WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) rs.connectionRow() else null }
        }
    }

    fun connectionForTenant(tenantId: String, connectionId: String): TenantConnectionDto? {
        // A blank tenant id, whether empty or whitespace only, returns null without touching the
        // database; the other tenant-scoped methods short-circuit the same way with null, an empty
        // list or false.
        if (tenantId.isBlank()) return null
        return db.withConnection { c ->
        c.prepareStatement("SELECT * FROM tenant_module_connection WHERE id=? AND tenant_id=?").use { ps ->
            ps.setString(1, connectionId)
            ps.setString(2, tenantId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.connectionRow() else null }
        }
    }
    }

    /**
     * Rows come back in the text order of created_at and are mapped to summaries, not full DTOs.
     */
    fun listConnections(tenantId: String): List<TenantConnectionSummaryDto> {
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c ->
        c.prepareStatement("SELECT * FROM tenant_module_connection WHERE tenant_id=? ORDER BY created_at").use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.summaryRow()) }
            }
        }
    }
    }

    /**
     * Reads only the secret_ref column; null when no row matches the id and tenant pair.
     */
    fun connectionSecretRef(tenantId: String, connectionId: String): String? {
        if (tenantId.isBlank()) return null
        return db.withConnection { c ->
        c.prepareStatement("SELECT secret_ref FROM tenant_module_connection WHERE id=? AND tenant_id=?").use { ps ->
            ps.setString(1, connectionId)
            ps.setString(2, tenantId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString("secret_ref") else null }
        }
    }
    }

    /**
     * health_checked_at and updated_at receive the same instant, so each status update also
     * becomes the lastTestedAt reported by connectionRow. Passing null for healthMessage or
     * lastErrorCode stores NULL, clearing any earlier value.
     */
    fun updateStatus(tenantId: String, connectionId: String, status: ConnectionStatusDto,
                     health: ConnectionHealthStatusDto, healthMessage: String? = null,
                     lastErrorCode: String? = null): Boolean {
        if (tenantId.isBlank()) return false
        return db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            "UPDATE tenant_module_connection\n                   SET status=?, health_status=?, health_message=?, health_checked_at=?, last_error_code=?, updated_at=?\n                   WHERE id=? AND tenant_id=?"
        ).use { ps ->
            ps.setString(1, status.name); ps.setString(2, health.name)
            ps.setStringOrNull(3, healthMessage)
            ps.setString(4, now); ps.setStringOrNull(5, lastErrorCode)
            ps.setString(6, now); ps.setString(7, connectionId)
            ps.setString(8, tenantId)
            // executeUpdate returns the number of affected rows; true means some row matched both
            // the id and the tenant.
            ps.executeUpdate() > 0
        }
    }
    }

    /**
     * Sets CONNECTED and HEALTHY, clears reauthorization_required, and stamps last_connected_at,
     * last_successful_at and updated_at with one instant. Null account, scope or expiry arguments
     * overwrite the stored values with NULL. health_message and last_error_code are left as they
     * were.
     */
    fun markConnected(tenantId: String, connectionId: String, providerAccountId: String?,
                      providerAccountName: String?, scopeSummary: String?,
                      credentialExpiresAt: Instant?): Boolean {
        if (tenantId.isBlank()) return false
        return db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            "UPDATE tenant_module_connection\n                   SET status='CONNECTED', health_status='HEALTHY', reauthorization_required=0,\n                       provider_account_id=?, provider_account_name=?, scope_summary=?,\n                       credential_expires_at=?, last_connected_at=?, last_successful_at=?, updated_at=?\n                   WHERE id=? AND tenant_id=?"
        ).use { ps ->
            ps.setStringOrNull(1, providerAccountId)
            ps.setStringOrNull(2, providerAccountName)
            ps.setStringOrNull(3, scopeSummary)
            ps.setStringOrNull(4, credentialExpiresAt?.toString())
            ps.setString(5, now); ps.setString(6, now); ps.setString(7, now)
            ps.setString(8, connectionId); ps.setString(9, tenantId)
            ps.executeUpdate() > 0
        }
    }
    }

    fun markReauthorizationRequired(tenantId: String, connectionId: String, required: Boolean): Boolean {
        if (tenantId.isBlank()) return false
        return db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            "UPDATE tenant_module_connection SET reauthorization_required=?, updated_at=? WHERE id=? AND tenant_id=?"
        ).use { ps ->
            ps.setInt(1, if (required) 1 else 0); ps.setString(2, now)
            ps.setString(3, connectionId)
            ps.setString(4, tenantId)
            ps.executeUpdate() > 0
        }
    }
    }

    /**
     * Replaces only the secret reference; status, health and the account fields stay unchanged.
     */
    fun updateSecretRef(tenantId: String, connectionId: String, secretRef: String): Boolean {
        if (tenantId.isBlank()) return false
        return db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            "UPDATE tenant_module_connection SET secret_ref=?, updated_at=? WHERE id=? AND tenant_id=?"
        ).use { ps ->
            ps.setString(1, secretRef); ps.setString(2, now)
            ps.setString(3, connectionId)
            ps.setString(4, tenantId)
            ps.executeUpdate() > 0
        }
    }
    }

    /**
     * Changes only the status column; secret_ref, health and the account fields remain on the row,
     * unlike delete, which removes the row.
     */
    fun disconnect(tenantId: String, connectionId: String): Boolean {
        if (tenantId.isBlank()) return false
        return db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            "UPDATE tenant_module_connection SET status='NOT_CONNECTED', updated_at=? WHERE id=? AND tenant_id=?"
        ).use { ps -> ps.setString(1, now); ps.setString(2, connectionId); ps.setString(3, tenantId); ps.executeUpdate() > 0 }
    }
    }

    fun delete(tenantId: String, connectionId: String): Boolean {
        if (tenantId.isBlank()) return false
        return db.withConnection { c ->
        c.prepareStatement("DELETE FROM tenant_module_connection WHERE id=? AND tenant_id=?").use { ps ->
            ps.setString(1, connectionId)
            ps.setString(2, tenantId)
            ps.executeUpdate() > 0
        }
    }
    }

    /**
     * status has no fallback, so the column must hold a ConnectionStatusDto name. A name that
     * matches no constant in any enum column makes valueOf throw IllegalArgumentException.
     * created_at and updated_at must hold text that Instant.parse accepts.
     */
    private fun ResultSet.connectionRow(): TenantConnectionDto {
        val status = ConnectionStatusDto.valueOf(getString("status"))
        val health = ConnectionHealthStatusDto.valueOf(getString("health_status") ?: "UNKNOWN")
        val authType = AuthTypeDto.valueOf(getString("auth_type") ?: "API_KEY")
        val environment = ProviderEnvironmentDto.valueOf(getString("provider_environment") ?: "PRODUCTION")
        val executionMode = ConnectionExecutionModeDto.valueOf(getString("execution_mode") ?: "LOCAL_MANAGED")
        // getIntOrNull separates SQL NULL from 0; both NULL and 0 map to false, and for example a
        // stored 1 maps to true.
        val reauth = (getIntOrNull("reauthorization_required") ?: 0) != 0
        // This mapper never evaluates readiness: every row gets NOT_CONNECTED with readinessReason
        // "not-evaluated", whatever its status.
        return TenantConnectionDto(
            id = getString("id"), tenantId = getString("tenant_id"),
            moduleId = getString("module_id"), providerIdentity = getString("provider_identity"),
            authType = authType, environment = environment,
            displayName = getString("display_name") ?: getString("provider_identity"),
            executionMode = executionMode,
            status = status, healthStatus = health,
            healthMessage = getString("health_message"),
            lastTestedAt = getString("health_checked_at")?.let { Instant.parse(it) },
            readiness = ConnectionReadinessDto.NOT_CONNECTED,
            readinessReason = "not-evaluated",
            providerAccountId = getString("provider_account_id"),
            providerAccountName = getString("provider_account_name"),
            scopeSummary = getString("scope_summary"),
            credentialExpiresAt = getString("credential_expires_at")?.let { Instant.parse(it) },
            reauthorizationRequired = reauth,
            lastConnectedAt = getString("last_connected_at")?.let { Instant.parse(it) },
            lastSuccessfulAt = getString("last_successful_at")?.let { Instant.parse(it) },
            lastErrorCode = getString("last_error_code"),
            createdAt = Instant.parse(getString("created_at")),
            updatedAt = Instant.parse(getString("updated_at"))
        )
    }

    /**
     * Uses the same enum fallbacks as connectionRow but leaves out tenant, health message,
     * account, scope and all timestamps except updatedAt; readiness is fixed at NOT_CONNECTED here
     * as well.
     */
    private fun ResultSet.summaryRow(): TenantConnectionSummaryDto {
        val health = ConnectionHealthStatusDto.valueOf(getString("health_status") ?: "UNKNOWN")
        val authType = AuthTypeDto.valueOf(getString("auth_type") ?: "API_KEY")
        val environment = ProviderEnvironmentDto.valueOf(getString("provider_environment") ?: "PRODUCTION")
        val executionMode = ConnectionExecutionModeDto.valueOf(getString("execution_mode") ?: "LOCAL_MANAGED")
        val reauth = (getIntOrNull("reauthorization_required") ?: 0) != 0
        return TenantConnectionSummaryDto(
            id = getString("id"), moduleId = getString("module_id"),
            providerIdentity = getString("provider_identity"),
            displayName = getString("display_name") ?: getString("provider_identity"),
            authType = authType, environment = environment, executionMode = executionMode,
            status = ConnectionStatusDto.valueOf(getString("status")),
            healthStatus = health,
            readiness = ConnectionReadinessDto.NOT_CONNECTED,
            reauthorizationRequired = reauth,
            updatedAt = Instant.parse(getString("updated_at"))
        )
    }

    /**
     * Binds SQL NULL typed as VARCHAR when value is null, so nullable columns are cleared instead
     * of keeping their old contents.
     */
    private fun PreparedStatement.setStringOrNull(idx: Int, value: String?) {
        if (value != null) setString(idx, value) else setNull(idx, Types.VARCHAR)
    }

    /**
     * Converts the Instant to its ISO-8601 text before binding, giving the same format
     * createConnection and markConnected produce with toString.
     */
    private fun PreparedStatement.setStringOrNull(idx: Int, value: Instant?) {
        if (value != null) setString(idx, value.toString()) else setNull(idx, Types.VARCHAR)
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is checked right after it to tell a NULL apart
     * from a stored 0.
     */
    private fun ResultSet.getIntOrNull(column: String): Int? { val v = getInt(column); return if (wasNull()) null else v }
}
