package app.host.persistence

import app.shared.contracts.http.EntitlementSourceTypeDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.SubscriptionStatusDto
import app.shared.domain.Customer
import app.shared.domain.CustomerStatus
import java.sql.Connection
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Persistence for tenant subscriptions, entitlement sources, trial history and commercial customers. */
class CommercialRepository {

    /**
     * Rows come back oldest first by created_at; an empty list means the tenant has no
     * subscriptions.
     */
    private fun listSubscriptionsForTenant(tenantId: String, connection: Connection) =
        connection.prepareStatement(
            "SELECT * FROM tenant_subscription WHERE tenant_id=? ORDER BY created_at"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(subscriptionRow(rs)) } }
        }

    /**
     * Every column in SET is overwritten, so passing null for a period bound or billing ref clears
     * the stored value rather than keeping it. Returns false when no row matches both id and
     * tenant, which also covers a subscription owned by another tenant.
     */
    private fun updateSubscriptionStatus(
        status: SubscriptionStatusDto,
        periodStart: Instant?,
        periodEnd: Instant?,
        externalBillingRef: String?,
        subscriptionId: String,
        tenantId: String,
        connection: Connection
    ): Boolean =
        connection.prepareStatement(
            """UPDATE tenant_subscription SET status=?, current_period_start=?, current_period_end=?,
                   external_billing_ref=?, updated_at=? WHERE id=? AND tenant_id=?"""
        ).use { ps ->
            ps.setString(1, status.name)
            // Instants are stored as ISO-8601 text via toString, matching how loadCustomer reads
            // them back with Instant.parse.
            if (periodStart != null) ps.setString(2, periodStart.toString()) else ps.setNull(2, java.sql.Types.VARCHAR)
            if (periodEnd != null) ps.setString(3, periodEnd.toString()) else ps.setNull(3, java.sql.Types.VARCHAR)
            if (externalBillingRef != null) ps.setString(4, externalBillingRef) else ps.setNull(4, java.sql.Types.VARCHAR)
            ps.setString(5, Clock.System.now().toString())
            ps.setString(6, subscriptionId); ps.setString(7, tenantId)
            ps.executeUpdate() > 0
        }

    // Cancels immediately unless cancelAtPeriodEnd is set; already cancelled or expired rows are left alone.
    private fun cancelSubscription(
        cancelAtPeriodEnd: Boolean,
        now: Instant,
        subscriptionId: String,
        tenantId: String,
        connection: Connection
    ): Boolean =
        connection.prepareStatement(
            """UPDATE tenant_subscription SET cancel_at_period_end=?, cancelled_at=?,
                   status=CASE WHEN ?=0 THEN 'CANCELLED' ELSE status END, updated_at=?
                   WHERE id=? AND tenant_id=? AND status NOT IN ('CANCELLED','EXPIRED')"""
        ).use { ps ->
            ps.setInt(1, if (cancelAtPeriodEnd) 1 else 0)
            // cancelled_at is stamped with now even when cancelAtPeriodEnd is true, so it records
            // when cancellation was requested, not when the status changed.
            ps.setString(2, now.toString())
            // The same flag is bound twice because the SQL reads it in two places: once to store
            // cancel_at_period_end and once in the CASE, where 0 flips status to CANCELLED now and
            // 1 keeps the current status.
            ps.setInt(3, if (cancelAtPeriodEnd) 1 else 0)
            ps.setString(4, now.toString())
            ps.setString(5, subscriptionId); ps.setString(6, tenantId)
            ps.executeUpdate() > 0
        }

    private fun createEntitlementSource(
        id: String,
        tenantId: String,
        moduleId: String,
        sourceType: EntitlementSourceTypeDto,
        sourceId: String,
        subscriptionId: String?,
        status: EntitlementStatusDto,
        startsAt: Instant,
        expiresAt: Instant?,
        limits: String?,
        connection: Connection
    ): Instant {
        // One timestamp string is reused for created_at and updated_at so a new row starts with
        // both equal.
        val now = Clock.System.now().toString()
        connection.prepareStatement(
            """INSERT INTO tenant_entitlement_source(id, tenant_id, module_id, source_type, source_id,
               subscription_id, status, starts_at, expires_at, limits, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, tenantId); ps.setString(3, moduleId)
            ps.setString(4, sourceType.name); ps.setString(5, sourceId)
            if (subscriptionId != null) ps.setString(6, subscriptionId) else ps.setNull(6, java.sql.Types.VARCHAR)
            ps.setString(7, status.name); ps.setString(8, startsAt.toString())
            if (expiresAt != null) ps.setString(9, expiresAt.toString()) else ps.setNull(9, java.sql.Types.VARCHAR)
            if (limits != null) ps.setString(10, limits) else ps.setNull(10, java.sql.Types.VARCHAR)
            ps.setString(11, now); ps.setString(12, now); ps.executeUpdate()
        }
        // Returns a second Clock reading taken after the insert, not the created_at value written
        // above, so the two can differ slightly.
        return Clock.System.now()
    }
    /**
     * Ordered by created_at, so sources created in the same instant have no guaranteed relative
     * order.
     */
    private fun entitlementSourcesForTenantModule(tenantId: String, moduleId: String, connection: Connection) =
        connection.prepareStatement(
            "SELECT * FROM tenant_entitlement_source WHERE tenant_id=? AND module_id=? ORDER BY created_at"
        ).use { ps ->
            ps.setString(1, tenantId); ps.setString(2, moduleId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(sourceRow(rs)) } }
        }

    private fun entitlementSourcesForTenant(tenantId: String, connection: Connection) =
        connection.prepareStatement(
            "SELECT * FROM tenant_entitlement_source WHERE tenant_id=? ORDER BY created_at"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(sourceRow(rs)) } }
        }

    /**
     * The tenant_id filter keeps a caller from changing another tenant's source by id alone; false
     * means no matching row.
     */
    private fun updateEntitlementSourceStatus(status: EntitlementStatusDto, sourceId: String, tenantId: String, connection: Connection): Boolean =
        connection.prepareStatement(
            "UPDATE tenant_entitlement_source SET status=?, updated_at=? WHERE id=? AND tenant_id=?"
        ).use { ps ->
            ps.setString(1, status.name); ps.setString(2, Clock.System.now().toString())
            ps.setString(3, sourceId); ps.setString(4, tenantId)
            ps.executeUpdate() > 0
        }

    private fun createTrialHistory(
        id: String,
        tenantId: String,
        offerId: String?,
        moduleId: String,
        subscriptionId: String,
        startedAt: Instant,
        trialEndsAt: Instant,
        connection: Connection
    ): Instant {
        connection.prepareStatement(
            """INSERT INTO trial_history(id, tenant_id, offer_id, module_id, subscription_id,
               started_at, trial_ends_at, status) VALUES(?,?,?,?,?,?,?, 'ACTIVE')"""
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, tenantId)
            if (offerId != null) ps.setString(3, offerId) else ps.setNull(3, java.sql.Types.VARCHAR)
            ps.setString(4, moduleId); ps.setString(5, subscriptionId)
            ps.setString(6, startedAt.toString()); ps.setString(7, trialEndsAt.toString())
            ps.executeUpdate()
        }
        // Returns the clock after the insert; trial_history has no created_at column, and status
        // is always written as ACTIVE by the SQL.
        return Clock.System.now()
    }

    /**
     * Rows with a null offer_id never match here, since equality with null is not true in SQL;
     * trialHistoryForTenantModule still finds them.
     */
    private fun trialHistoryForTenantOffer(tenantId: String, offerId: String, connection: Connection) =
        connection.prepareStatement(
            "SELECT * FROM trial_history WHERE tenant_id=? AND offer_id=? ORDER BY started_at"
        ).use { ps ->
            ps.setString(1, tenantId); ps.setString(2, offerId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(trialRow(rs)) } }
        }

    private fun trialHistoryForTenantModule(tenantId: String, moduleId: String, connection: Connection) =
        connection.prepareStatement(
            "SELECT * FROM trial_history WHERE tenant_id=? AND module_id=? ORDER BY started_at"
        ).use { ps ->
            ps.setString(1, tenantId); ps.setString(2, moduleId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(trialRow(rs)) } }
        }

    // -----------------------------------------------------------------------
    // Commercial Customer
    // -----------------------------------------------------------------------

    private fun insertCustomer(customer: Customer, connection: Connection): Int =
        connection.prepareStatement(
            """INSERT INTO commercial_customer(customer_id, legal_name, segment, status, created_at, updated_at, trace_id)
               VALUES(?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, customer.customerId)
            ps.setString(2, customer.legalName)
            ps.setString(3, customer.segment)
            ps.setString(4, customer.status.name)
            // createdAt and updatedAt are taken from the Customer as given, not from the clock, so
            // the caller decides both.
            ps.setString(5, customer.createdAt.toString())
            ps.setString(6, customer.updatedAt.toString())
            ps.setString(7, customer.traceId)
            ps.executeUpdate()
        }

    /**
     * Returns the affected row count, 0 when the customer id is unknown; unlike the subscription
     * updates there is no tenant filter.
     */
    private fun updateCustomerStatus(status: CustomerStatus, customerId: String, connection: Connection): Int =
        connection.prepareStatement(
            "UPDATE commercial_customer SET status = ?, updated_at = ? WHERE customer_id = ?"
        ).use { ps ->
            ps.setString(1, status.name)
            ps.setString(2, Clock.System.now().toString())
            ps.setString(3, customerId)
            ps.executeUpdate()
        }

    private fun loadCustomer(customerId: String, connection: Connection): Customer? =
        connection.prepareStatement(
            "SELECT customer_id, legal_name, segment, status, created_at, updated_at, trace_id FROM commercial_customer WHERE customer_id = ?"
        ).use { ps ->
            ps.setString(1, customerId)
            // Only the first row is read; customer_id is expected to identify a single customer.
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                // CustomerStatus.valueOf throws on a stored status name that is not an enum
                // constant, and Instant.parse throws on a timestamp that is not ISO-8601.
                Customer(
                    customerId = rs.getString("customer_id"),
                    legalName = rs.getString("legal_name"),
                    segment = rs.getString("segment"),
                    status = CustomerStatus.valueOf(rs.getString("status")),
                    createdAt = Instant.parse(rs.getString("created_at")),
                    updatedAt = Instant.parse(rs.getString("updated_at")),
                    traceId = rs.getString("trace_id")
                )
            }
        }

}
