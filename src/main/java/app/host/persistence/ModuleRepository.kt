/*
 * Stores and reads the records behind pluggable modules: definitions with their capabilities,
 * tenants, per-tenant entitlements and connections, agent assignments with capability grants, and
 * append-only audit and usage rows. Every method borrows a connection through db.withConnection,
 * or db.transaction in one migration helper, and binds all values through prepared statements.
 * Enum fields are written as their constant names and read back with valueOf, and timestamps are
 * written as Instant.toString text and read back with Instant.parse, so these writers and the
 * private row mappers must stay in step. Lookups that take a tenant id add it to the WHERE clause,
 * so a row under another tenant reads as absent.
 */
package app.host.persistence

import app.shared.contracts.http.AgentModuleAssignmentDto
import app.shared.contracts.http.AssignmentStatusDto
import app.shared.contracts.http.BillingMetricDto
import app.shared.contracts.http.CapabilityGrantDto
import app.shared.contracts.http.CommercialMetadataDto
import app.shared.contracts.http.ConnectionStatusDto
import app.shared.contracts.http.ConnectorTypeDto
import app.shared.contracts.http.EntitlementModeDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.GrantModeDto
import app.shared.contracts.http.ModuleCapabilityDto
import app.shared.contracts.http.ModuleCategoryDto
import app.shared.contracts.http.ModuleDefinitionDetailDto
import app.shared.contracts.http.ModuleDefinitionSummaryDto
import app.shared.contracts.http.ModuleLifecycleDto
import app.shared.contracts.http.ModuleVersionDto
import app.shared.contracts.http.TenantDto
import app.shared.contracts.http.TenantModuleConnectionDto
import app.shared.contracts.http.TenantModuleEntitlementDto

import java.sql.Connection
import java.sql.ResultSet

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Persistence for module definitions and capabilities, tenants, entitlements,
 * connections, assignments with their grants, and audit and usage records.
 */
class ModuleRepository(private val db: Database) {

    // ---- Definitions & capabilities -------------------------------------------------

    fun createModuleDefinition(
        id: String,
        key: String,
        name: String,
        description: String,
        category: ModuleCategoryDto,
        provider: String,
        connectorType: ConnectorTypeDto,
        version: ModuleVersionDto,
        lifecycle: ModuleLifecycleDto,
        commercial: CommercialMetadataDto,
        riskMetadata: String?,
        capabilities: List<ModuleCapabilityDto>,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Seventeen placeholders, bound in column order below; created_at and updated_at both get
        // the same "now" string, so a fresh definition has equal timestamps.
        c.prepareStatement(
            """INSERT INTO module_definition(id, "key", name, description, category, provider,
               connector_type, version_major, version_minor, version_patch, lifecycle_status,
               entitlement_mode, billing_metric, price_reference, risk_metadata, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, key)
            ps.setString(3, name)
            ps.setString(4, description)
            // Enum constants are stored by name and parsed with valueOf on read, so renaming a
            // constant makes older rows unreadable.
            ps.setString(5, category.name)
            ps.setString(6, provider)
            ps.setString(7, connectorType.name)
            ps.setInt(8, version.major)
            ps.setInt(9, version.minor)
            ps.setInt(10, version.patch)
            ps.setString(11, lifecycle.name)
            ps.setString(12, commercial.entitlementMode.name)
            ps.setString(13, commercial.billingMetric.name)
            // A null price reference or risk metadata is written as a typed SQL NULL, and the
            // reader passes it through as null.
            if (commercial.priceReference != null) ps.setString(14, commercial.priceReference) else ps.setNull(14, java.sql.Types.VARCHAR)
            if (riskMetadata != null) ps.setString(15, riskMetadata) else ps.setNull(15, java.sql.Types.VARCHAR)
            ps.setString(16, now)
            ps.setString(17, now)
            ps.executeUpdate()
        }
        // Each declared capability becomes one row tied to the new definition id; an empty list
        // leaves a definition with a capability count of zero.
        for (cap in capabilities) {
            c.prepareStatement(
                """INSERT INTO module_capability(id, module_id, "key", name, "write", description)
                   VALUES(?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, cap.id)
                ps.setString(2, id)
                ps.setString(3, cap.key)
                ps.setString(4, cap.name)
                // The write flag is stored as 1 or 0; listCapabilities treats only 1 as true.
                ps.setInt(5, if (cap.write) 1 else 0)
                ps.setString(6, cap.description)
                ps.executeUpdate()
            }
        }
        // Parsing the stored string back gives the caller exactly the instant that was persisted,
        // rather than a second clock reading.
        Instant.parse(now)
    }

    /**
     * True as soon as one row matches the key; nothing about the row is read.
     */
    fun moduleDefinitionExistsByKey(key: String): Boolean = db.withConnection { c ->
        c.prepareStatement("""SELECT 1 FROM module_definition WHERE "key"=?""").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { it.next() }
        }
    }

    /**
     * Appends the missing read-only CI configuration capability to the seeded GitHub
     * module, provided the stored definition still equals [expected] and does not
     * already declare that capability.
     */
    internal fun appendSeededCiReadCapability(expected: ModuleDefinitionDetailDto, capability: ModuleCapabilityDto) {
        // These preconditions are checked before any database work and throw
        // IllegalArgumentException if the module key, the read-only flag or the capability key
        // differ.
        require(expected.key == "github" && !capability.write && capability.key == "github.ci_configuration.read")
        db.transaction { connection ->
            require(moduleDefinitionById(expected.id) == expected) { "Seeded module changed during capability migration" }
            // Because the snapshot was just shown to match storage, checking the snapshot's
            // capability list is the same as checking the stored one.
            require(expected.declaredCapabilities.none { it.key == capability.key })
            // The write column is the literal 0 in the SQL, which matches the read-only
            // requirement checked above.
            connection.prepareStatement(
                """INSERT INTO module_capability(id, module_id, "key", name, "write", description) VALUES(?,?,?,?,0,?)""",
            ).use { st ->
                st.setString(1, capability.id)
                st.setString(2, expected.id)
                st.setString(3, capability.key)
                st.setString(4, capability.name)
                st.setString(5, capability.description)
                // check throws IllegalStateException unless exactly one row went in, so the
                // transaction block ends with an exception.
                check(st.executeUpdate() == 1)
            }
            // Bumping updated_at means any other caller still holding the old snapshot fails the
            // equality check above.
            connection.prepareStatement("UPDATE module_definition SET updated_at=? WHERE id=?").use { st ->
                st.setString(1, Clock.System.now().toString())
                st.setString(2, expected.id)
                check(st.executeUpdate() == 1)
            }
        }
    }

    /** Moves a DRAFT definition to PUBLISHED; returns false when the definition is not a draft. */
    fun publishDraftModuleDefinition(id: String): Boolean = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // The lifecycle test in the WHERE clause makes this a compare-and-set: a row already
        // published or in any other state matches nothing, as does an unknown id, and both give
        // false.
        c.prepareStatement(
            """UPDATE module_definition
               SET lifecycle_status=?, updated_at=?
               WHERE id=? AND lifecycle_status=?""",
        ).use { ps ->
            ps.setString(1, "PUBLISHED")
            ps.setString(2, now)
            ps.setString(3, id)
            ps.setString(4, "DRAFT")
            ps.executeUpdate() == 1
        }
    }

    /**
     * Returns null when no row has the id; an unrecognised enum name in a column makes valueOf
     * throw instead.
     */
    fun moduleDefinitionById(id: String): ModuleDefinitionDetailDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_definition WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs ->
                if (!rs.next()) {
                    null
                } else {
                    // The id is read first so capabilities can be loaded on the same connection
                    // while this result set is still open.
                    val moduleId = rs.getString("id")
                    ModuleDefinitionDetailDto(
                        id = moduleId,
                        key = rs.getString("key"),
                        name = rs.getString("name"),
                        description = rs.getString("description"),
                        category = ModuleCategoryDto.valueOf(rs.getString("category")),
                        provider = rs.getString("provider"),
                        connectorType = ConnectorTypeDto.valueOf(rs.getString("connector_type")),
                        version = ModuleVersionDto(
                            rs.getInt("version_major"),
                            rs.getInt("version_minor"),
                            rs.getInt("version_patch"),
                        ),
                        lifecycle = ModuleLifecycleDto.valueOf(rs.getString("lifecycle_status")),
                        commercial = CommercialMetadataDto(
                            entitlementMode = EntitlementModeDto.valueOf(rs.getString("entitlement_mode")),
                            billingMetric = BillingMetricDto.valueOf(rs.getString("billing_metric")),
                            priceReference = rs.getString("price_reference"),
                        ),
                        riskMetadata = rs.getString("risk_metadata"),
                        declaredCapabilities = listCapabilities(c, moduleId),
                        createdAt = Instant.parse(rs.getString("created_at")),
                        updatedAt = Instant.parse(rs.getString("updated_at")),
                    )
                }
            }
        }
    }

    /**
     * The correlated subquery counts capabilities per definition, so the whole list costs one
     * query; rows come back in ascending created_at order.
     */
    fun listModuleDefinitions(): List<ModuleDefinitionSummaryDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT d.*, (SELECT COUNT(*) FROM module_capability mc WHERE mc.module_id = d.id) AS capability_count
               FROM module_definition d ORDER BY created_at""",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(
                            ModuleDefinitionSummaryDto(
                                id = rs.getString("id"),
                                key = rs.getString("key"),
                                name = rs.getString("name"),
                                description = rs.getString("description") ?: "",
                                category = ModuleCategoryDto.valueOf(rs.getString("category")),
                                provider = rs.getString("provider"),
                                connectorType = ConnectorTypeDto.valueOf(rs.getString("connector_type")),
                                version = "${rs.getInt("version_major")}.${rs.getInt("version_minor")}.${rs.getInt("version_patch")}",
                                lifecycle = ModuleLifecycleDto.valueOf(rs.getString("lifecycle_status")),
                                entitlementMode = EntitlementModeDto.valueOf(rs.getString("entitlement_mode")),
                                capabilityCount = rs.getInt("capability_count"),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs on the caller's connection; with no ORDER BY, capability order is whatever the database
     * returns.
     */
    private fun listCapabilities(c: Connection, moduleId: String): List<ModuleCapabilityDto> =
        c.prepareStatement(
            """SELECT id, module_id, "key", name, "write", description
               FROM module_capability WHERE module_id=?""",
        ).use { ps ->
            ps.setString(1, moduleId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(
                            ModuleCapabilityDto(
                                id = rs.getString("id"),
                                moduleId = rs.getString("module_id"),
                                key = rs.getString("key"),
                                name = rs.getString("name"),
                                write = rs.getInt("write") == 1,
                                description = rs.getString("description") ?: "",
                            ),
                        )
                    }
                }
            }
        }

    // ---- Tenants ---------------------------------------------------------------------

    fun createTenant(id: String, key: String, displayName: String, workspaceId: String, isDefault: Boolean): Instant =
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            // is_default is stored as 1 or 0, which defaultTenant and tenantRow rely on.
            c.prepareStatement(
                """INSERT INTO module_tenant(id, "key", display_name, workspace_id, is_default, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, key)
                ps.setString(3, displayName)
                ps.setString(4, workspaceId)
                ps.setInt(5, if (isDefault) 1 else 0)
                ps.setString(6, now)
                ps.setString(7, now)
                ps.executeUpdate()
            }
            // Returns the same instant that was written to created_at and updated_at.
            Instant.parse(now)
        }

    fun tenantById(id: String): TenantDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_tenant WHERE id=?").use { ps ->
            ps.setString(1, id)
            // The row is mapped only when next() reports one; otherwise null.
            ps.executeQuery().use { if (it.next()) it.tenantRow() else null }
        }
    }

    fun tenantByKey(key: String): TenantDto? = db.withConnection { c ->
        c.prepareStatement("""SELECT * FROM module_tenant WHERE "key"=?""").use { ps ->
            ps.setString(1, key)
            // Same lookup as tenantById but against the key column, which is quoted in the SQL.
            ps.executeQuery().use { if (it.next()) it.tenantRow() else null }
        }
    }

    /**
     * maxRows limits the result to one row; with no ORDER BY, if several tenants carry the default
     * flag the one returned is up to the database.
     */
    fun defaultTenant(): TenantDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_tenant WHERE is_default=1").use { ps ->
            ps.maxRows = 1
            ps.executeQuery().use { if (it.next()) it.tenantRow() else null }
        }
    }

    /**
     * Tenants come back in ascending created_at order.
     */
    fun listTenants(): List<TenantDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_tenant ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.tenantRow()) } }
        }
    }

    /** True when the workspace belongs to a tenant with one of the given keys, checked in a single query. */
    fun workspaceOwnedByAnyTenantKey(workspaceId: String, tenantKeys: Collection<String>): Boolean {
        // A blank workspace or an empty key set returns false without a query, which also avoids
        // building an empty IN list.
        if (workspaceId.isBlank() || tenantKeys.isEmpty()) return false
        // One placeholder per key, for example three keys give "?,?,?".
        val placeholders = tenantKeys.joinToString(",") { "?" }
        return db.withConnection { c ->
            c.prepareStatement(
                """SELECT 1 FROM module_tenant WHERE workspace_id = ? AND "key" IN ($placeholders)""",
            ).use { ps ->
                ps.maxRows = 1
                ps.setString(1, workspaceId)
                // Parameter 1 is the workspace, so keys bind from index 2: three keys go to 2, 3
                // and 4; a repeated key just binds the same value twice.
                tenantKeys.forEachIndexed { index, key -> ps.setString(index + 2, key) }
                ps.executeQuery().use { it.next() }
            }
        }
    }

    /**
     * The caller must already have moved the cursor onto a row; only the value 1 in is_default
     * maps to true.
     */
    private fun ResultSet.tenantRow(): TenantDto = TenantDto(
        id = getString("id"),
        key = getString("key"),
        displayName = getString("display_name"),
        workspaceId = getString("workspace_id"),
        isDefault = getInt("is_default") == 1,
        createdAt = Instant.parse(getString("created_at")),
        updatedAt = Instant.parse(getString("updated_at")),
    )

    // ---- Entitlements ----------------------------------------------------------------

    fun createEntitlement(
        id: String,
        tenantId: String,
        moduleId: String,
        mode: EntitlementModeDto,
        limits: String?,
        validFrom: Instant,
        validUntil: Instant?,
    ): String = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // New entitlements always start as ACTIVE whatever the caller's intent;
        // upsertEntitlementFromSource is the path that takes a status.
        c.prepareStatement(
            """INSERT INTO tenant_module_entitlement(id, tenant_id, module_id, entitlement_mode,
               status, limits, valid_from, valid_until, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, tenantId)
            ps.setString(3, moduleId)
            ps.setString(4, mode.name)
            ps.setString(5, "ACTIVE")
            if (limits != null) ps.setString(6, limits) else ps.setNull(6, java.sql.Types.VARCHAR)
            // Instants are stored as ISO-8601 text and parsed back in entitlementRow.
            ps.setString(7, validFrom.toString())
            // A null end is stored as SQL NULL and read back as a null validUntil.
            if (validUntil != null) ps.setString(8, validUntil.toString()) else ps.setNull(8, java.sql.Types.VARCHAR)
            ps.setString(9, now)
            ps.setString(10, now)
            ps.executeUpdate()
        }
        // Returns the caller-supplied id unchanged, since no id is generated here.
        id
    }

    /** An entitlement for (tenant, module) regardless of status, or null. */
    fun entitlement(tenantId: String, moduleId: String): TenantModuleEntitlementDto? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM tenant_module_entitlement WHERE tenant_id=? AND module_id=?""",
        ).use { ps ->
            ps.maxRows = 1
            // With maxRows set to one, only the first matching row is returned whatever its
            // status.
            ps.setString(1, tenantId)
            ps.setString(2, moduleId)
            ps.executeQuery().use { if (it.next()) it.entitlementRow() else null }
        }
    }

    fun listEntitlements(tenantId: String): List<TenantModuleEntitlementDto> {
        // A blank tenant id returns an empty list without touching the database.
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c ->
            c.prepareStatement(
                """SELECT * FROM tenant_module_entitlement WHERE tenant_id=? ORDER BY created_at""",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.entitlementRow()) } }
            }
        }
    }

    // Updates the existing entitlement for (tenant, module) in place, or inserts one
    // under the given id when none exists yet.
    fun upsertEntitlementFromSource(
        id: String,
        tenantId: String,
        moduleId: String,
        mode: EntitlementModeDto,
        status: EntitlementStatusDto,
        limits: String?,
        validFrom: Instant,
        validUntil: Instant?,
    ) {
        // A select-then-write on one connection: the update or insert runs while the select's
        // result set is still open, rather than as a single SQL upsert.
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            c.prepareStatement("SELECT id FROM tenant_module_entitlement WHERE tenant_id=? AND module_id=?").use { ps ->
                ps.maxRows = 1
                ps.setString(1, tenantId)
                ps.setString(2, moduleId)
                ps.executeQuery().use { rs ->
                    if (rs.next()) {
                        // When a row exists its own id is kept and the id argument is ignored;
                        // created_at is not touched, so it still reflects the first write.
                        val existingId = rs.getString("id")
                        c.prepareStatement(
                            """UPDATE tenant_module_entitlement SET entitlement_mode=?, status=?, limits=?,
                           valid_from=?, valid_until=?, updated_at=? WHERE id=? AND tenant_id=?""",
                        ).use { u ->
                            u.setString(1, mode.name)
                            u.setString(2, status.name)
                            if (limits != null) u.setString(3, limits) else u.setNull(3, java.sql.Types.VARCHAR)
                            u.setString(4, validFrom.toString())
                            if (validUntil != null) u.setString(5, validUntil.toString()) else u.setNull(5, java.sql.Types.VARCHAR)
                            // Parameter 7 is the existing row id and 8 the tenant, so the update
                            // cannot reach a row under another tenant.
                            u.setString(6, now); u.setString(7, existingId); u.setString(8, tenantId)
                            u.executeUpdate()
                        }
                    } else {
                        // Insert branch: the caller's id is used and created_at equals updated_at.
                        c.prepareStatement(
                            """INSERT INTO tenant_module_entitlement(id, tenant_id, module_id, entitlement_mode,
                           status, limits, valid_from, valid_until, created_at, updated_at)
                           VALUES(?,?,?,?,?,?,?,?,?,?)""",
                        ).use { ins ->
                            ins.setString(1, id); ins.setString(2, tenantId); ins.setString(3, moduleId)
                            ins.setString(4, mode.name); ins.setString(5, status.name)
                            if (limits != null) ins.setString(6, limits) else ins.setNull(6, java.sql.Types.VARCHAR)
                            ins.setString(7, validFrom.toString())
                            if (validUntil != null) ins.setString(8, validUntil.toString()) else ins.setNull(8, java.sql.Types.VARCHAR)
                            ins.setString(9, now); ins.setString(10, now); ins.executeUpdate()
                        }
                    }
                }
            }
        }
    }

    /**
     * valid_until may be NULL and maps to null; every other timestamp column is parsed directly.
     */
    private fun ResultSet.entitlementRow(): TenantModuleEntitlementDto = TenantModuleEntitlementDto(
        id = getString("id"),
        tenantId = getString("tenant_id"),
        moduleId = getString("module_id"),
        mode = EntitlementModeDto.valueOf(getString("entitlement_mode")),
        status = EntitlementStatusDto.valueOf(getString("status")),
        limits = getString("limits"),
        validFrom = Instant.parse(getString("valid_from")),
        validUntil = getString("valid_until")?.let { Instant.parse(it) },
        createdAt = Instant.parse(getString("created_at")),
        updatedAt = Instant.parse(getString("updated_at")),
    )

    // ---- Connections -----------------------------------------------------------------

    /**
     * Creates a NOT_CONNECTED connection record only; no provider is contacted here.
     */
    fun createConnection(
        id: String,
        tenantId: String,
        moduleId: String,
        providerIdentity: String,
        secretRef: String,
    ): String = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Status and health are fixed to NOT_CONNECTED in the SQL, and the health message and
        // check time start as NULL.
        c.prepareStatement(
            """INSERT INTO tenant_module_connection(id, tenant_id, module_id, provider_identity,
               secret_ref, status, health_status, health_message, health_checked_at, created_at, updated_at)
               VALUES(?,?,?,?,?, 'NOT_CONNECTED', 'NOT_CONNECTED', NULL, NULL, ?, ?)""",
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, tenantId)
            ps.setString(3, moduleId)
            ps.setString(4, providerIdentity)
            ps.setString(5, secretRef)
            ps.setString(6, now)
            ps.setString(7, now)
            ps.executeUpdate()
        }
        // Returns the supplied id; the secret reference is stored but never echoed back here.
        id
    }

    /**
     * Looks up by id alone, with no tenant filter, unlike connectionForTenant.
     */
    fun connectionById(id: String): TenantModuleConnectionDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM tenant_module_connection WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { if (it.next()) it.connectionRow() else null }
        }
    }

    fun connectionForTenant(tenantId: String, connectionId: String): TenantModuleConnectionDto? {
        // A blank tenant id gives null without querying.
        if (tenantId.isBlank()) return null
        return db.withConnection { c ->
            c.prepareStatement("SELECT * FROM tenant_module_connection WHERE id=? AND tenant_id=?").use { ps ->
                ps.setString(1, connectionId)
                ps.setString(2, tenantId)
                // Requires both the id and the tenant to match, so a connection owned by another
                // tenant reads as absent.
                ps.executeQuery().use { if (it.next()) it.connectionRow() else null }
            }
        }
    }

    fun listConnections(tenantId: String): List<TenantModuleConnectionDto> {
        // A blank tenant id gives an empty list; otherwise connections come in ascending
        // created_at order.
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM tenant_module_connection WHERE tenant_id=? ORDER BY created_at",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.connectionRow()) } }
            }
        }
    }

    /** Returns the secret reference only when the connection belongs to the given tenant. */
    fun connectionSecretRef(tenantId: String, connectionId: String): String? {
        // connectionRow never reads secret_ref, so this tenant-scoped query is the only method
        // here that returns it.
        if (tenantId.isBlank()) return null
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT secret_ref FROM tenant_module_connection WHERE id=? AND tenant_id=?",
            ).use { ps ->
                ps.setString(1, connectionId)
                ps.setString(2, tenantId)
                // Null covers both an unknown connection and one owned by a different tenant.
                ps.executeQuery().use { if (it.next()) it.getString("secret_ref") else null }
            }
        }
    }

    /**
     * The status column is parsed directly with valueOf, while the health column first goes
     * through the mapping below.
     */
    private fun ResultSet.connectionRow(): TenantModuleConnectionDto = TenantModuleConnectionDto(
        id = getString("id"),
        tenantId = getString("tenant_id"),
        moduleId = getString("module_id"),
        providerIdentity = getString("provider_identity"),
        status = ConnectionStatusDto.valueOf(getString("status")),
        healthStatus = when (val health = getString("health_status")) {
            // Older stored health values are mapped onto the connection status names.
            "UNKNOWN" -> ConnectionStatusDto.NOT_CONNECTED
            "RATE_LIMITED" -> ConnectionStatusDto.DEGRADED
            "UNREACHABLE" -> ConnectionStatusDto.ERROR
            "HEALTHY" -> ConnectionStatusDto.CONNECTED
            else -> ConnectionStatusDto.valueOf(health)
        },
        healthMessage = getString("health_message"),
        healthCheckedAt = getString("health_checked_at")?.let { Instant.parse(it) },
        createdAt = Instant.parse(getString("created_at")),
        updatedAt = Instant.parse(getString("updated_at")),
    )

    // ---- Assignments & grants --------------------------------------------------------

    fun createAssignment(
        id: String,
        tenantId: String,
        agentId: String,
        moduleId: String,
        connectionId: String?,
        grants: List<CapabilityGrantDto>,
    ): String = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Assignments always start ACTIVE; a null connection id is stored as SQL NULL and read
        // back as null.
        c.prepareStatement(
            """INSERT INTO agent_module_assignment(id, tenant_id, agent_id, module_id, connection_id, status, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, tenantId)
            ps.setString(3, agentId)
            ps.setString(4, moduleId)
            if (connectionId != null) ps.setString(5, connectionId) else ps.setNull(5, java.sql.Types.VARCHAR)
            ps.setString(6, "ACTIVE")
            ps.setString(7, now)
            ps.setString(8, now)
            ps.executeUpdate()
        }
        // The when covers each Dialect case, so adding a dialect requires a grant statement here
        // before it compiles.
        val grantSql = when (db.hostDialect) {
            Dialect.SQLITE -> "INSERT OR REPLACE INTO capability_grant(assignment_id, capability_key, grant_mode) VALUES(?,?,?)"
            // The MERGE matches on assignment and capability key, so a key repeated in grants
            // updates the mode rather than adding a row; HOLDLOCK keeps the range locked for the
            // statement's duration.
            Dialect.HOSTED_TSQL -> "MERGE INTO capability_grant WITH (HOLDLOCK) AS target\n" +
                "                   USING (VALUES (?,?,?)) AS source(assignment_id, capability_key, grant_mode)\n" +
                "                   ON target.assignment_id = source.assignment_id AND target.capability_key = source.capability_key\n" +
                "                   WHEN MATCHED THEN UPDATE SET grant_mode = source.grant_mode\n" +
                "                   WHEN NOT MATCHED THEN INSERT (assignment_id, capability_key, grant_mode)\n" +
                "                   VALUES (source.assignment_id, source.capability_key, source.grant_mode);"
        }
        // One statement per grant, all under the new assignment id; an empty grant list leaves an
        // assignment with no grant rows.
        for (g in grants) {
            c.prepareStatement(grantSql).use { ps ->
                ps.setString(1, id)
                ps.setString(2, g.capabilityKey)
                ps.setString(3, g.grantMode.name)
                ps.executeUpdate()
            }
        }
        // Returns the caller-supplied id.
        id
    }

    /** Binds an existing assignment to another connection; its grants are left as they are. */
    fun updateAssignmentConnection(tenantId: String, assignmentId: String, connectionId: String): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE agent_module_assignment SET connection_id=?, updated_at=? WHERE tenant_id=? AND id=?").use { ps ->
            ps.setString(1, connectionId)
            ps.setString(2, Clock.System.now().toString())
            ps.setString(3, tenantId)
            ps.setString(4, assignmentId)
            // Returns the number of rows changed: 0 when no assignment with that id exists under
            // the tenant, and 1 otherwise.
            ps.executeUpdate()
        }
    }

    fun assignment(tenantId: String, agentId: String, moduleId: String): AgentModuleAssignmentDto? {
        // A blank tenant id gives null without a query; maxRows keeps only the first matching row.
        if (tenantId.isBlank()) return null
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM agent_module_assignment WHERE tenant_id=? AND agent_id=? AND module_id=?",
            ).use { ps ->
                ps.maxRows = 1
                ps.setString(1, tenantId)
                ps.setString(2, agentId)
                ps.setString(3, moduleId)
                // The grants are loaded on the same connection while this result set is still
                // open.
                ps.executeQuery().use { if (it.next()) it.assignmentRow(c) else null }
            }
        }
    }

    /**
     * Scoped by both tenant and id, so an assignment under another tenant reads as null.
     */
    fun assignmentById(tenantId: String, assignmentId: String): AgentModuleAssignmentDto? =
        db.withConnection { connection ->
            connection.prepareStatement("SELECT * FROM agent_module_assignment WHERE tenant_id=? AND id=?").use { statement ->
                statement.setString(1, tenantId)
                statement.setString(2, assignmentId)
                statement.executeQuery().use { rows -> if (rows.next()) rows.assignmentRow(connection) else null }
            }
        }

    fun listAssignments(tenantId: String): List<AgentModuleAssignmentDto> {
        // A blank tenant id gives an empty list; otherwise assignments come in ascending
        // created_at order.
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM agent_module_assignment WHERE tenant_id=? ORDER BY created_at",
            ).use { ps ->
                ps.setString(1, tenantId)
                // assignmentRow runs one extra grant query per assignment row.
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.assignmentRow(c)) } }
            }
        }
    }

    /**
     * Runs a nested query on the caller's connection while the outer cursor stays on its row;
     * grant order is whatever the database returns.
     */
    private fun ResultSet.assignmentRow(c: Connection): AgentModuleAssignmentDto {
        val assignmentId = getString("id")
        val grants = c.prepareStatement(
            "SELECT capability_key, grant_mode FROM capability_grant WHERE assignment_id=?",
        ).use { g ->
            g.setString(1, assignmentId)
            g.executeQuery().use { gr ->
                buildList {
                    while (gr.next()) add(
                        CapabilityGrantDto(
                            capabilityKey = gr.getString("capability_key"),
                            grantMode = GrantModeDto.valueOf(gr.getString("grant_mode")),
                        ),
                    )
                }
            }
        }
        // connection_id may be NULL and passes through as a null connectionId.
        return AgentModuleAssignmentDto(
            id = assignmentId,
            tenantId = getString("tenant_id"),
            agentId = getString("agent_id"),
            moduleId = getString("module_id"),
            connectionId = getString("connection_id"),
            grants = grants,
            status = AssignmentStatusDto.valueOf(getString("status")),
            createdAt = Instant.parse(getString("created_at")),
            updatedAt = Instant.parse(getString("updated_at")),
        )
    }

    // ---- Audit -----------------------------------------------------------------------

    fun recordAudit(id: String, tenantId: String, moduleId: String, action: String, actor: String, summary: String) {
        // Each call inserts one new audit row stamped with the current time; nothing is updated or
        // deduplicated.
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            c.prepareStatement(
                "INSERT INTO module_audit_record(id, tenant_id, module_id, action, actor, summary, recorded_at) VALUES(?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, tenantId)
                ps.setString(3, moduleId)
                ps.setString(4, action)
                ps.setString(5, actor)
                ps.setString(6, summary)
                ps.setString(7, now)
                ps.executeUpdate()
            }
        }
    }

    // ---- Usage -----------------------------------------------------------------------

    fun recordUsage(
        id: String,
        tenantId: String,
        connectionId: String,
        agentId: String?,
        operationKey: String,
        billingMetric: String,
        units: Long,
    ) {
        // Each call inserts one new usage row stamped with the current time.
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            c.prepareStatement(
                """INSERT INTO module_usage_record(id, tenant_id, connection_id, agent_id, operation_key, billing_metric, units, recorded_at)
VALUES(?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, tenantId)
                ps.setString(3, connectionId)
                // A null agent id is stored as SQL NULL.
                if (agentId != null) ps.setString(4, agentId) else ps.setNull(4, java.sql.Types.VARCHAR)
                ps.setString(5, operationKey)
                ps.setString(6, billingMetric)
                // Negative units are clamped to zero, for example -5 is stored as 0 while 12 stays
                // 12.
                ps.setLong(7, units.coerceAtLeast(0))
                ps.setString(8, now)
                ps.executeUpdate()
            }
        }
    }
}
