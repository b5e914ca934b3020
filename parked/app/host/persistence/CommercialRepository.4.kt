package app.host.persistence

import app.shared.contracts.http.CommercialPlanDto
import app.shared.contracts.http.ModuleBundleDto
import app.shared.contracts.http.PlanModuleInclusionDto
import app.shared.contracts.http.PlanStatusDto
import app.shared.contracts.http.PlanTierDto
import app.shared.contracts.http.SubscriptionStatusDto
import app.shared.contracts.http.TenantSubscriptionDto
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class CommercialRepository(private val db: Database) {

    // ── Module Bundles ────────────────────────────────────────────────────────────

    private fun bundleById(id: String, c: Connection): ModuleBundleDto? =
        c.prepareStatement("SELECT * FROM module_bundle WHERE id=?").use { ps ->
            ps.setString(1, id)
            // Only the first row is read. The lookup relies on id being unique, and null means no
            // match.
            ps.executeQuery().use { rs -> if (rs.next()) bundleRow(rs, c) else null }
        }

    /**
     * key is quoted because it is a reserved word in SQL.
     */
    private fun bundleByKey(key: String, c: Connection): ModuleBundleDto? =
        c.prepareStatement("SELECT * FROM module_bundle WHERE \"key\"=?").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs -> if (rs.next()) bundleRow(rs, c) else null }
        }

    /**
     * Only PUBLISHED bundles are listed. created_at breaks ties between equal sort_order values.
     */
    private fun listPublishedBundles(c: Connection): List<ModuleBundleDto> =
        c.prepareStatement(
            "SELECT * FROM module_bundle WHERE status='PUBLISHED' ORDER BY sort_order, created_at"
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(bundleRow(rs, c)) }
            }
        }

    /**
     * This orders by sort_order alone, so bundles with equal sort_order come back in no fixed
     * order.
     */
    private fun bundlesForModule(moduleId: String, c: Connection): List<ModuleBundleDto> =
        c.prepareStatement(
            """SELECT b.* FROM module_bundle b JOIN module_bundle_member m ON m.bundle_id=b.id
               WHERE m.module_id=? AND b.status='PUBLISHED' ORDER BY b.sort_order"""
        ).use { ps ->
            ps.setString(1, moduleId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(bundleRow(rs, c)) }
            }
        }

    // ── Commercial Plans ──────────────────────────────────────────────────────────

    private fun createPlan(
        id: String, key: String, tier: PlanTierDto, name: String,
        description: String, status: PlanStatusDto, currency: String?,
        monthlyAmountMinor: Long?, annualAmountMinor: Long?,
        isDefault: Boolean, sortOrder: Int, moduleInclusions: List<PlanModuleInclusionDto>,
        c: Connection,
    ): Instant {
        // Instant.toString() gives ISO-8601 text, and the same string is written to both
        // created_at and updated_at. ORDER BY created_at on a text column sorts in time order only
        // while every row uses this one format.
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO commercial_plan(id, "key", tier, name, description, status, currency,
               monthly_amount_minor, annual_amount_minor, is_default, sort_order, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, key); ps.setString(3, tier.name)
            ps.setString(4, name); ps.setString(5, description); ps.setString(6, status.name)
            // A null currency or amount is stored as SQL NULL, not zero, so a plan without a price
            // stays separate from a free plan. Amounts are in minor units, e.g. 1999 stands for
            // 19.99.
            if (currency != null) ps.setString(7, currency) else ps.setNull(7, Types.VARCHAR)
            if (monthlyAmountMinor != null) ps.setLong(8, monthlyAmountMinor) else ps.setNull(8, Types.BIGINT)
            if (annualAmountMinor != null) ps.setLong(9, annualAmountMinor) else ps.setNull(9, Types.BIGINT)
            // is_default is stored as 1 or 0 so the same statement works with SQLite integers and
            // T-SQL bit columns.
            ps.setInt(10, if (isDefault) 1 else 0); ps.setInt(11, sortOrder)
            ps.setString(12, now); ps.setString(13, now)
            ps.executeUpdate()
        }
        // Insert-if-absent for the plan/module link, written per dialect
        val planModSql = when (db.hostDialect) {
            Dialect.SQLITE -> "INSERT OR IGNORE INTO commercial_plan_module(plan_id, module_id, included_quantity) VALUES(?,?,?)"
            // On SQL Server the MERGE skips a plan/module pair that already exists, the same as
            // INSERT OR IGNORE. HOLDLOCK keeps a range lock until the statement ends, so two
            // concurrent inserts of the same pair cannot both see it as absent.
            Dialect.HOSTED_TSQL -> """MERGE INTO commercial_plan_module WITH (HOLDLOCK) AS target
                   USING (VALUES (?,?,?)) AS source(plan_id, module_id, included_quantity)
                   ON target.plan_id = source.plan_id AND target.module_id = source.module_id
                   WHEN NOT MATCHED THEN INSERT (plan_id, module_id, included_quantity)
                   VALUES (source.plan_id, source.module_id, source.included_quantity);"""
        }
        // A duplicate moduleId in moduleInclusions is silently skipped by the insert-if-absent, so
        // the first inclusion's quantity wins. An empty list leaves the plan with no module links.
        moduleInclusions.forEach { inc ->
            val qty = inc.includedQuantity
            c.prepareStatement(planModSql).use { ps ->
                ps.setString(1, id); ps.setString(2, inc.moduleId)
                // A null includedQuantity is stored as NULL rather than 0.
                if (qty != null) ps.setLong(3, qty) else ps.setNull(3, Types.BIGINT)
                ps.executeUpdate()
            }
        }
        // This returns a fresh clock reading taken after the inserts, not the value stored in
        // created_at and updated_at. It is equal to or later than the stored timestamp.
        return Clock.System.now()
    }

    private fun planById(id: String, c: Connection): CommercialPlanDto? =
        c.prepareStatement("SELECT * FROM commercial_plan WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) planRow(rs, c) else null }
        }

    private fun planByKey(key: String, c: Connection): CommercialPlanDto? =
        c.prepareStatement("SELECT * FROM commercial_plan WHERE \"key\"=?").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs -> if (rs.next()) planRow(rs, c) else null }
        }

    /**
     * created_at breaks ties between equal sort_order values.
     */
    private fun listPublishedPlans(c: Connection): List<CommercialPlanDto> =
        c.prepareStatement(
            "SELECT * FROM commercial_plan WHERE status='PUBLISHED' ORDER BY sort_order, created_at"
        ).use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(planRow(rs, c)) } }
        }

    /**
     * This orders by sort_order alone, so plans with equal sort_order come back in no fixed order.
     * Only PUBLISHED plans are returned.
     */
    private fun plansForModule(moduleId: String, c: Connection): List<CommercialPlanDto> =
        c.prepareStatement(
            """SELECT p.* FROM commercial_plan p JOIN commercial_plan_module m ON m.plan_id=p.id
               WHERE m.module_id=? AND p.status='PUBLISHED' ORDER BY p.sort_order"""
        ).use { ps ->
            ps.setString(1, moduleId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(planRow(rs, c)) } }
        }

    // ── Tenant Subscriptions ──────────────────────────────────────────────────────

    private fun createSubscription(
        id: String, tenantId: String, planId: String?, offerId: String?,
        bundleId: String?, status: SubscriptionStatusDto, startsAt: Instant,
        trialEndsAt: Instant?, currentPeriodStart: Instant?, currentPeriodEnd: Instant?,
        externalBillingRef: String?, metadata: String?, c: Connection,
    ): Instant {
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO tenant_subscription(id, tenant_id, plan_id, offer_id, bundle_id, status,
               starts_at, trial_ends_at, current_period_start, current_period_end, cancel_at_period_end,
               cancelled_at, external_billing_ref, metadata, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, tenantId)
            if (planId != null) ps.setString(3, planId) else ps.setNull(3, Types.VARCHAR)
            if (offerId != null) ps.setString(4, offerId) else ps.setNull(4, Types.VARCHAR)
            if (bundleId != null) ps.setString(5, bundleId) else ps.setNull(5, Types.VARCHAR)
            ps.setString(6, status.name); ps.setString(7, startsAt.toString())
            // Optional instants are stored as ISO-8601 text, or as NULL when absent.
            if (trialEndsAt != null) ps.setString(8, trialEndsAt.toString()) else ps.setNull(8, Types.VARCHAR)
            if (currentPeriodStart != null) ps.setString(9, currentPeriodStart.toString()) else ps.setNull(9, Types.VARCHAR)
            if (currentPeriodEnd != null) ps.setString(10, currentPeriodEnd.toString()) else ps.setNull(10, Types.VARCHAR)
            // A new subscription always starts with cancel_at_period_end set to 0 and cancelled_at
            // set to NULL. Callers cannot set either one at creation.
            ps.setInt(11, 0); ps.setNull(12, Types.VARCHAR)
            if (externalBillingRef != null) ps.setString(13, externalBillingRef) else ps.setNull(13, Types.VARCHAR)
            if (metadata != null) ps.setString(14, metadata) else ps.setNull(14, Types.VARCHAR)
            ps.setString(15, now); ps.setString(16, now)
            ps.executeUpdate()
        }
        // As with createPlan, this returns a clock reading taken after the insert, not the stored
        // created_at.
        return Clock.System.now()
    }

    /**
     * Matching on both id and tenant_id means an id that belongs to another tenant returns null
     * instead of that tenant's row.
     */
    private fun subscriptionForTenant(subscriptionId: String, tenantId: String, c: Connection): TenantSubscriptionDto? =
        c.prepareStatement("SELECT * FROM tenant_subscription WHERE id=? AND tenant_id=?").use { ps ->
            ps.setString(1, subscriptionId); ps.setString(2, tenantId)
            ps.executeQuery().use { rs -> if (rs.next()) subscriptionRow(rs) else null }
        }

}
