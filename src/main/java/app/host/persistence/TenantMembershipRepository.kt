/*
 * Stores and reads tenant, principal and membership rows, running reads through db.withConnection
 * and writes through db.transaction. Each write method first runs an UPDATE keyed on the row's
 * identity columns and INSERTs only when no row changed, with both statements inside one
 * transaction. Memberships are saved as JSON, with status also copied into its own column. The
 * read methods decode that JSON and filter in memory with isEffective against an instant the
 * caller supplies. Timestamps are stored as Instant.toString text and read back with
 * Instant.parse.
 */
package app.host.persistence

import app.shared.domain.HumanRole
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Hosted identity records: application tenants bound to an Entra tenant, the principals seen per
 * Entra tenant, and each principal's membership (roles and autonomy ceiling) in a tenant.
 * Memberships are kept as JSON next to their key columns.
 */
class TenantMembershipRepository(private val db: Database) {
    /**
     * ignoreUnknownKeys lets stored JSON that has fields the current TenantMembership lacks still
     * decode. encodeDefaults writes default-valued properties into every stored body.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Returns null when no row matches. Instant.parse throws on malformed created_at text, and
     * valueOf throws when the stored status is not a ProvisionedTenantStatus name.
     */
    fun findTenant(tenantId: String): ProvisionedTenant? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT tenant_id, display_name, entra_tenant_id, created_at, status FROM provisioned_tenant WHERE tenant_id = ?",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else ProvisionedTenant(
                    tenantId = rs.getString(1),
                    displayName = rs.getString(2),
                    entraTenantId = rs.getString(3),
                    createdAt = Instant.parse(rs.getString(4)),
                    status = ProvisionedTenantStatus.valueOf(rs.getString(5)),
                )
            }
        }
    }

    /** The tenant whatever its status, so provisioning can compare it with the configured binding. */
    fun findTenantForProvisioning(tenantId: String): ProvisionedTenant? = findTenant(tenantId)

    /**
     * The UPDATE never touches created_at, so a later upsert keeps the creation time of the first
     * insert and ignores tenant.createdAt.
     */
    fun upsertTenant(tenant: ProvisionedTenant) = db.transaction { c ->
        val updated = c.prepareStatement(
            "UPDATE provisioned_tenant SET display_name = ?, entra_tenant_id = ?, status = ? WHERE tenant_id = ?",
        ).use { ps ->
            ps.setString(1, tenant.displayName); ps.setString(2, tenant.entraTenantId); ps.setString(3, tenant.status.name)
            ps.setString(4, tenant.tenantId)
            ps.executeUpdate()
        }
        // A count of zero means no row has this tenant_id yet, so the full row is inserted,
        // including createdAt.
        if (updated == 0) {
            c.prepareStatement(
                "INSERT INTO provisioned_tenant(tenant_id, display_name, entra_tenant_id, created_at, status) VALUES(?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, tenant.tenantId); ps.setString(2, tenant.displayName); ps.setString(3, tenant.entraTenantId)
                ps.setString(4, tenant.createdAt.toString()); ps.setString(5, tenant.status.name)
                ps.executeUpdate()
            }
        }
    }

    /** Records the principal under its Entra tenant; a repeat only refreshes name and last-seen time. */
    fun upsertPrincipal(principalHash: String, entraTenantId: String, displayName: String, now: Instant) = db.transaction { c ->
        val updated = c.prepareStatement(
            "UPDATE hosted_principal SET display_name = ?, last_seen_at = ? WHERE principal_hash = ? AND entra_tenant_id = ?",
        ).use { ps ->
            ps.setString(1, displayName); ps.setString(2, now.toString()); ps.setString(3, principalHash); ps.setString(4, entraTenantId)
            ps.executeUpdate()
        }
        // On first sighting, first_seen_at and last_seen_at both get now. The UPDATE branch later
        // moves only last_seen_at, so first_seen_at keeps the earliest recorded value.
        if (updated == 0) {
            c.prepareStatement(
                "INSERT INTO hosted_principal(principal_hash, entra_tenant_id, display_name, first_seen_at, last_seen_at) VALUES(?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, principalHash); ps.setString(2, entraTenantId); ps.setString(3, displayName)
                ps.setString(4, now.toString()); ps.setString(5, now.toString())
                ps.executeUpdate()
            }
        }
    }

    /**
     * DISTINCT with ORDER BY yields each Entra tenant once, sorted. A principal never recorded
     * gives an empty list.
     */
    fun entraTenantIdsForPrincipal(principalHash: String): List<String> = db.withConnection { c ->
        c.prepareStatement("SELECT DISTINCT entra_tenant_id FROM hosted_principal WHERE principal_hash = ? ORDER BY entra_tenant_id").use { ps ->
            ps.setString(1, principalHash)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
        }
    }

    fun upsertMembership(membership: TenantMembership) = db.transaction { c ->
        val body = json.encodeToString(TenantMembership.serializer(), membership)
        val updated = c.prepareStatement(
            "UPDATE tenant_membership SET status = ?, membership_json = ? WHERE user_id = ? AND tenant_external_id = ?",
        ).use { ps ->
            ps.setString(1, membership.status.name); ps.setString(2, body)
            ps.setString(3, membership.userId); ps.setString(4, membership.tenantExternalId)
            ps.executeUpdate()
        }
        if (updated == 0) {
            c.prepareStatement(
                "INSERT INTO tenant_membership(user_id, tenant_external_id, status, membership_json) VALUES(?,?,?,?)",
            ).use { ps ->
                ps.setString(1, membership.userId); ps.setString(2, membership.tenantExternalId)
                ps.setString(3, membership.status.name); ps.setString(4, body)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns every membership of the tenant whatever its status or effectiveness, sorted by
     * user_id.
     */
    fun membershipsForTenant(tenantId: String): List<TenantMembership> =
        memberships("SELECT membership_json FROM tenant_membership WHERE tenant_external_id = ? ORDER BY user_id", tenantId)

    /**
     * The SQL loads all of the user's rows, and only afterwards does isEffective(now) drop the
     * ones not in force at now.
     */
    fun effectiveMembershipsFor(userId: String, now: Instant): List<TenantMembership> =
        memberships("SELECT membership_json FROM tenant_membership WHERE user_id = ? ORDER BY tenant_external_id", userId)
            .filter { it.isEffective(now) }

    /**
     * A membership is kept only if it is effective at now and its roles contain OWNER. For
     * example, roles [OWNER] with isEffective(now) false is dropped, and an effective membership
     * without OWNER is also dropped.
     */
    fun effectiveOwnersForTenant(tenantId: String, now: Instant): List<TenantMembership> =
        membershipsForTenant(tenantId).filter { it.isEffective(now) && HumanRole.OWNER in it.roles }

    /**
     * Shared reader: sql must have exactly one ? placeholder, which is bound to key. Each row's
     * membership_json is decoded in order, and any decode failure throws, so no partial list is
     * returned.
     */
    private fun memberships(sql: String, key: String): List<TenantMembership> = db.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(TenantMembership.serializer(), rs.getString(1))) }
            }
        }
    }
}
