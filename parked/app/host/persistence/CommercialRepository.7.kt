package app.host.persistence

import app.shared.domain.AutonomyProfile
import app.shared.domain.CustomerMandate
import app.shared.domain.DesignPartnerProfile
import app.shared.domain.ExecutiveEntitlement
import app.shared.domain.ProvisioningTransitionRecord
import app.shared.domain.SubscriptionRecord
import java.sql.Connection
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

// Private statement helpers that write and read commercial records (entitlements, subscriptions,
// mandates, autonomy profiles, provisioning transitions, design partner profiles and audit events)
// as JSON rows.
class CommercialRepository(
    private val db: Database,
    private val json: Json,
) {
    private fun runEntitlementUpdate(
        entitlement: ExecutiveEntitlement,
        repository: CommercialRepository,
        c: Connection,
    ): Int = c.prepareStatement(
                """UPDATE executive_entitlement SET status = ?, entitlement_json = ?
               WHERE tenant_id = ? AND entitlement_id = ?""",
            ).use { ps ->
            ps.setString(1, entitlement.status.name)
            // The status column and the status inside entitlement_json come from the same object,
            // so both change in one statement.
            ps.setString(2, repository.json.encodeToString(ExecutiveEntitlement.serializer(), entitlement))
            ps.setString(3, entitlement.tenantId)
            ps.setString(4, entitlement.entitlementId)
            // Returns the affected row count; 0 means no row matched this tenant and entitlement
            // id, and the update does not insert one.
            ps.executeUpdate()
        }

    private fun decodeEntitlement(repository: CommercialRepository, it: String): ExecutiveEntitlement =
        repository.json.decodeFromString(ExecutiveEntitlement.serializer(), it)

    private fun queryEntitlements(
        tenantId: String,
        repository: CommercialRepository,
        c: Connection,
    ): List<ExecutiveEntitlement> = c.prepareStatement(
                """SELECT entitlement_json FROM executive_entitlement WHERE tenant_id = ?""",
            ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    // An empty result gives an empty list, and rows come in whatever order the
                    // database returns them because there is no ORDER BY.
                    while (rs.next()) {
                        add(repository.json.decodeFromString(ExecutiveEntitlement.serializer(), rs.getString(1)))
                    }
                }
            }
        }

    private fun insertSubscriptionRow(
        subscription: SubscriptionRecord,
        repository: CommercialRepository,
        c: Connection,
    ): Int = c.prepareStatement(
                """INSERT INTO commercial_subscription(subscription_id, tenant_id, executive_id, "plan",
               status, created_at, updated_at, subscription_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?)""",
            ).use { ps ->
            ps.setString(1, subscription.subscriptionId)
            ps.setString(2, subscription.tenantId)
            ps.setString(3, subscription.executiveId)
            ps.setString(4, subscription.plan)
            ps.setString(5, subscription.status.name)
            // Timestamps are stored as their toString form, so comparing them as text follows time
            // order only while every value uses the same format.
            ps.setString(6, subscription.createdAt.toString())
            ps.setString(7, subscription.updatedAt.toString())
            ps.setString(8, repository.json.encodeToString(SubscriptionRecord.serializer(), subscription))
            ps.executeUpdate()
        }

    private fun updateSubscriptionRow(
        subscription: SubscriptionRecord,
        repository: CommercialRepository,
        c: Connection,
    ): Int = c.prepareStatement(
                """UPDATE commercial_subscription SET status = ?, updated_at = ?, subscription_json = ?
               WHERE tenant_id = ? AND subscription_id = ?""",
            ).use { ps ->
            ps.setString(1, subscription.status.name)
            // updated_at takes the write time from the clock, not subscription.updatedAt, so the
            // column can differ from the updatedAt stored inside subscription_json.
            ps.setString(2, Clock.System.now().toString())
            ps.setString(3, repository.json.encodeToString(SubscriptionRecord.serializer(), subscription))
            ps.setString(4, subscription.tenantId)
            ps.setString(5, subscription.subscriptionId)
            // Like the entitlement update, 0 rows means the tenant and subscription id pair did
            // not match.
            ps.executeUpdate()
        }

    private fun decodeSubscription(repository: CommercialRepository, it: String): SubscriptionRecord =
        repository.json.decodeFromString(SubscriptionRecord.serializer(), it)

    private fun decodeLatestSubscription(repository: CommercialRepository, it: String): SubscriptionRecord =
        repository.json.decodeFromString(SubscriptionRecord.serializer(), it)

    private fun insertMandateRow(
        mandate: CustomerMandate,
        repository: CommercialRepository,
        c: Connection,
    ): Int = c.prepareStatement(
                """INSERT INTO customer_mandate(mandate_id, tenant_id, executive_instance_id, version, mandate_json)
               VALUES(?, ?, ?, ?, ?)""",
            ).use { ps ->
            ps.setString(1, mandate.mandateId)
            ps.setString(2, mandate.tenantId)
            ps.setString(3, mandate.executiveInstanceId)
            // version is bound as an integer, unlike the other columns, so it can be compared
            // numerically in SQL.
            ps.setInt(4, mandate.version)
            ps.setString(5, repository.json.encodeToString(CustomerMandate.serializer(), mandate))
            ps.executeUpdate()
        }

    private fun decodeMandate(repository: CommercialRepository, it: String): CustomerMandate =
        repository.json.decodeFromString(CustomerMandate.serializer(), it)

    private fun insertAutonomyProfileRow(
        profile: AutonomyProfile,
        repository: CommercialRepository,
        c: Connection,
    ): Int = c.prepareStatement(
                """INSERT INTO autonomy_profile(autonomy_profile_id, tenant_id, executive_instance_id,
               level, granted_by, granted_at, version, profile_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?)""",
            ).use { ps ->
            ps.setString(1, profile.autonomyProfileId)
            ps.setString(2, profile.tenantId)
            ps.setString(3, profile.executiveInstanceId)
            ps.setString(4, profile.level.name)
            ps.setString(5, profile.grantedBy)
            ps.setString(6, profile.grantedAt.toString())
            ps.setInt(7, profile.version)
            ps.setString(8, repository.json.encodeToString(AutonomyProfile.serializer(), profile))
            ps.executeUpdate()
        }

    private fun decodeAutonomyProfile(repository: CommercialRepository, it: String): AutonomyProfile =
        repository.json.decodeFromString(AutonomyProfile.serializer(), it)

    private fun insertTransitionRow(
        record: ProvisioningTransitionRecord,
        repository: CommercialRepository,
        c: Connection,
    ): Int = c.prepareStatement(
                """INSERT INTO provisioning_transition(transition_id, tenant_id, executive_id,
               from_state, to_state, actor, occurred_at, transition_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?)""",
            ).use { ps ->
            ps.setString(1, record.transitionId)
            ps.setString(2, record.tenantId)
            ps.setString(3, record.executiveId)
            // fromState is null for a record with no previous state, and setString stores SQL NULL
            // in that case.
            ps.setString(4, record.fromState?.name)
            ps.setString(5, record.toState.name)
            ps.setString(6, record.actor)
            ps.setString(7, record.occurredAt.toString())
            ps.setString(8, repository.json.encodeToString(ProvisioningTransitionRecord.serializer(), record))
            ps.executeUpdate()
        }

    private fun queryProvisioningHistory(
        repository: CommercialRepository,
        tenantId: String,
        executiveId: String,
        c: Connection,
    ): List<ProvisioningTransitionRecord> {
        // SQLite sorts by insertion order (rowid); other dialects sort by time, then by id.
        val orderClause = if (repository.db.hostDialect == Dialect.SQLITE) {
            "ORDER BY rowid ASC"
        } else {
            "ORDER BY occurred_at ASC, transition_id ASC"
        }
        // The order clause is built from two fixed strings only, so interpolating it into the SQL
        // takes no caller input; tenant and executive ids still go through bound parameters.
        return c.prepareStatement(
            """SELECT transition_json FROM provisioning_transition
                   WHERE tenant_id = ? AND executive_id = ? $orderClause""".trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, executiveId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // Each row is decoded in full, so one malformed transition_json throws and
                        // no part of the history is returned.
                        add(repository.json.decodeFromString(ProvisioningTransitionRecord.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }

    private fun insertDesignPartnerRow(
        profile: DesignPartnerProfile,
        repository: CommercialRepository,
        c: Connection,
    ): Int = c.prepareStatement(
                """INSERT INTO design_partner_profile(profile_id, tenant_id, activated_at, profile_json)
               VALUES(?, ?, ?, ?)""",
            ).use { ps ->
            ps.setString(1, profile.profileId)
            ps.setString(2, profile.tenantId)
            ps.setString(3, profile.activatedAt.toString())
            ps.setString(4, repository.json.encodeToString(DesignPartnerProfile.serializer(), profile))
            ps.executeUpdate()
        }

    private fun decodeDesignPartnerProfile(repository: CommercialRepository, it: String): DesignPartnerProfile =
        repository.json.decodeFromString(DesignPartnerProfile.serializer(), it)

    private fun insertAuditRow(
        tenantId: String,
        eventType: String,
        aggregateType: String,
        aggregateId: String,
        payloadJson: String,
        repository: CommercialRepository,
        c: Connection,
    ): Int = c.prepareStatement(
                """INSERT INTO commercial_audit_event(event_id, tenant_id, event_type, aggregate_type,
               aggregate_id, payload_json, content_hash, occurred_at)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?)""",
            ).use { ps ->
            ps.setString(1, UUID.randomUUID().toString())
            ps.setString(2, tenantId)
            ps.setString(3, eventType)
            ps.setString(4, aggregateType)
            ps.setString(5, aggregateId)
            ps.setString(6, payloadJson)
            // content_hash is computed over the exact payloadJson string stored beside it, so any
            // change to the payload text, even whitespace, gives a different hash.
            ps.setString(7, repository.sha256(payloadJson))
            // occurred_at is the write time, not a time carried by the event, and is the only sort
            // key for queryAuditRows.
            ps.setString(8, Clock.System.now().toString())
            ps.executeUpdate()
        }

    private fun queryAuditRows(
        tenantId: String,
        aggregateType: String,
        aggregateId: String,
        c: Connection,
    ): List<String> = c.prepareStatement(
                """SELECT event_type, payload_json FROM commercial_audit_event
                   WHERE tenant_id = ? AND aggregate_type = ? AND aggregate_id = ?
                   ORDER BY occurred_at ASC""",
            ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, aggregateType)
            ps.setString(3, aggregateId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add("${rs.getString(1)}:${rs.getString(2)}") }
            }
        }

    private fun queryJsonRow(
        sql: String,
        params: Array<String>,
        decode: (String) -> Any,
        c: Connection,
    ): Any? = c.prepareStatement(sql).use { ps ->
            ps.maxRows = 1
            // Parameters bind by position starting at 1, so params must match the placeholders in
            // sql in order and count; every value is bound as a string.
            params.forEachIndexed { index, p -> ps.setString(index + 1, p) }
            // An empty result gives null rather than throwing; a SQL NULL in the first column is
            // passed to decode unchanged.
            ps.executeQuery().use { rs -> if (rs.next()) decode(rs.getString(1)) else null }
        }

    /**
     * Masking with 0xff turns a negative signed byte into 0..255 before formatting, so -1 becomes
     * "ff" rather than a sign-extended value; "%02x" pads 10 to "0a" so every byte takes exactly
     * two characters.
     */
    private fun formatHexByte(it: Byte) = "%02x".format(it.toInt() and 0xff)
}
