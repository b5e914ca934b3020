package app.host.persistence

import app.shared.contracts.http.CommercialPlanDto
import app.shared.contracts.http.EntitlementSourceDto
import app.shared.contracts.http.EntitlementSourceTypeDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.PlanModuleInclusionDto
import app.shared.contracts.http.PlanStatusDto
import app.shared.contracts.http.PlanTierDto
import app.shared.contracts.http.SubscriptionStatusDto
import app.shared.contracts.http.TenantSubscriptionDto
import java.sql.Connection
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Commercial domain repository.
 */
class CommercialRepository(
    private val db: Database,
) {

    // ── Commercial plans ──────────────────────────────────────────────────────

    private fun planRow(rs: java.sql.ResultSet, c: Connection): CommercialPlanDto {
        // This runs one extra query per plan row on the caller's connection, so the outer
        // ResultSet must stay open while it runs.
        val planId = rs.getString("id")
        val inclusions: List<PlanModuleInclusionDto> = c.prepareStatement(
            "SELECT module_id, included_quantity FROM commercial_plan_module WHERE plan_id=?",
        ).use { ps ->
            ps.setString(1, planId)
            ps.executeQuery().use { mrs ->
                buildList {
                    while (mrs.next()) add(
                        PlanModuleInclusionDto(
                            moduleId = mrs.getString("module_id"),
                            includedQuantity = mrs.getLong("included_quantity").takeIf { !mrs.wasNull() },
                        ),
                    )
                }
            }
        }
        // valueOf throws IllegalArgumentException when the stored tier or status text does not
        // match an enum constant name. Instant.parse likewise throws on malformed timestamps, and
        // a null description becomes an empty string.
        return CommercialPlanDto(
            id = planId,
            key = rs.getString("key"),
            tier = PlanTierDto.valueOf(rs.getString("tier")),
            name = rs.getString("name"),
            description = rs.getString("description") ?: "",
            status = PlanStatusDto.valueOf(rs.getString("status")),
            currency = rs.getString("currency"),
            monthlyAmountMinor = rs.getLong("monthly_amount_minor").takeIf { !rs.wasNull() },
            annualAmountMinor = rs.getLong("annual_amount_minor").takeIf { !rs.wasNull() },
            default = rs.getInt("is_default") == 1,
            sortOrder = rs.getInt("sort_order"),
            included = inclusions,
            createdAt = Instant.parse(rs.getString("created_at")),
            updatedAt = Instant.parse(rs.getString("updated_at")),
        )
    }

    // ── Subscriptions ─────────────────────────────────────────────────────────

    fun createSubscription(
        id: String,
        tenantId: String,
        planId: String?,
        offerId: String?,
        bundleId: String?,
        status: SubscriptionStatusDto,
        startsAt: Instant,
        trialEndsAt: Instant?,
        currentPeriodStart: Instant?,
        currentPeriodEnd: Instant?,
        externalBillingRef: String?,
        metadata: String?,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // cancel_at_period_end is fixed at 0 on insert, and cancelled_at is left out so it takes
        // the column default. created_at and updated_at both get the same instant, which is also
        // returned to the caller.
        c.prepareStatement(
            """
            INSERT INTO tenant_subscription
              (id, tenant_id, plan_id, offer_id, bundle_id, status, starts_at, trial_ends_at,
               current_period_start, current_period_end, cancel_at_period_end,
               external_billing_ref, metadata, created_at, updated_at)
            VALUES (?,?,?,?,?,?,?,?,?,?,0,?,?,?,?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, tenantId)
            ps.setString(3, planId); ps.setString(4, offerId); ps.setString(5, bundleId)
            // Enums are stored by their name, and subscriptionRow reads them back with valueOf, so
            // renaming a constant breaks rows already stored.
            ps.setString(6, status.name); ps.setString(7, startsAt.toString())
            ps.setString(8, trialEndsAt?.toString()); ps.setString(9, currentPeriodStart?.toString())
            ps.setString(10, currentPeriodEnd?.toString()); ps.setString(11, externalBillingRef)
            ps.setString(12, metadata); ps.setString(13, now.toString()); ps.setString(14, now.toString())
            ps.executeUpdate()
        }
        now
    }

    /**
     * Returns null both when no row matches and when tenantId is blank; the blank check skips the
     * query entirely. Filtering on tenant_id as well as id means a subscription id belonging to
     * another tenant also yields null.
     */
    fun subscriptionForTenant(tenantId: String, subscriptionId: String): TenantSubscriptionDto? {
        if (tenantId.isBlank()) return null
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM tenant_subscription WHERE id=? AND tenant_id=?",
            ).use { ps ->
                ps.setString(1, subscriptionId); ps.setString(2, tenantId)
                ps.executeQuery().use { rs -> if (rs.next()) subscriptionRow(rs) else null }
            }
        }
    }

    /**
     * Results come newest first, because the timestamps are ISO-8601 strings that sort in time
     * order when they share the same format.
     */
    fun listSubscriptionsForTenant(tenantId: String): List<TenantSubscriptionDto> {
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM tenant_subscription WHERE tenant_id=? ORDER BY created_at DESC",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(subscriptionRow(rs)) } }
            }
        }
    }

    /**
     * Returns true only when a row with both this id and this tenant was updated; a blank tenant
     * returns false without touching the database.
     */
    fun updateSubscriptionStatus(
        tenantId: String,
        subscriptionId: String,
        status: SubscriptionStatusDto,
        periodStart: Instant?,
        periodEnd: Instant?,
        externalBillingRef: String?,
    ): Boolean {
        if (tenantId.isBlank()) return false
        return db.withConnection { c ->
            val now = Clock.System.now()
            // COALESCE keeps the stored billing reference when null is passed, so a status change
            // can never clear it. The period columns have no such guard: passing null for
            // periodStart or periodEnd writes NULL over the stored values.
            c.prepareStatement(
                """
                UPDATE tenant_subscription SET status=?, current_period_start=?, current_period_end=?,
                  external_billing_ref=COALESCE(?, external_billing_ref), updated_at=?
                WHERE id=? AND tenant_id=?
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, status.name); ps.setString(2, periodStart?.toString())
                ps.setString(3, periodEnd?.toString()); ps.setString(4, externalBillingRef)
                ps.setString(5, now.toString())
                ps.setString(6, subscriptionId); ps.setString(7, tenantId)
                ps.executeUpdate() > 0
            }
        }
    }

    /**
     * With cancelAtPeriodEnd true the status is left as it is, cancel_at_period_end becomes 1 and
     * cancelled_at is cleared; with false the status becomes CANCELLED and cancelled_at is set to
     * now. Returns false for a blank tenant or when no row matches id and tenant together.
     */
    fun cancelSubscription(tenantId: String, subscriptionId: String, cancelAtPeriodEnd: Boolean): Boolean {
        if (tenantId.isBlank()) return false
        val now = Clock.System.now()
        return db.withConnection { c ->
            c.prepareStatement(
                """
                UPDATE tenant_subscription SET
                  status = CASE WHEN ?=1 THEN status ELSE 'CANCELLED' END,
                  cancel_at_period_end=?, cancelled_at=CASE WHEN ?=1 THEN NULL ELSE ? END, updated_at=?
                WHERE id=? AND tenant_id=?
                """.trimIndent(),
            ).use { ps ->
                val flag = if (cancelAtPeriodEnd) 1 else 0
                // The flag is bound three times because the CASE test in the status column, the
                // cancel_at_period_end value and the CASE test in the cancelled_at column each
                // read their own placeholder; the order must follow the placeholders in the SQL.
                ps.setInt(1, flag); ps.setInt(2, flag); ps.setInt(3, flag)
                // Parameter 4 is the ELSE branch for cancelled_at and parameter 5 is updated_at;
                // both receive the same instant.
                ps.setString(4, now.toString()); ps.setString(5, now.toString())
                ps.setString(6, subscriptionId); ps.setString(7, tenantId)
                ps.executeUpdate() > 0
            }
        }
    }

    /**
     * Nullable instants are parsed only when present; required ones throw if the stored value is
     * null or malformed.
     */
    private fun subscriptionRow(rs: java.sql.ResultSet) = TenantSubscriptionDto(
        id = rs.getString("id"),
        tenantId = rs.getString("tenant_id"),
        planId = rs.getString("plan_id"),
        offerId = rs.getString("offer_id"),
        bundleId = rs.getString("bundle_id"),
        status = SubscriptionStatusDto.valueOf(rs.getString("status")),
        startsAt = Instant.parse(rs.getString("starts_at")),
        trialEndsAt = rs.getString("trial_ends_at")?.let { Instant.parse(it) },
        currentPeriodStart = rs.getString("current_period_start")?.let { Instant.parse(it) },
        currentPeriodEnd = rs.getString("current_period_end")?.let { Instant.parse(it) },
        cancelAtPeriodEnd = rs.getInt("cancel_at_period_end") == 1,
        cancelledAt = rs.getString("cancelled_at")?.let { Instant.parse(it) },
        externalBillingRef = rs.getString("external_billing_ref"),
        metadata = rs.getString("metadata"),
        createdAt = Instant.parse(rs.getString("created_at")),
        updatedAt = Instant.parse(rs.getString("updated_at")),
    )

    // ── Entitlement sources ───────────────────────────────────────────────────

    fun createEntitlementSource(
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
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // created_at and updated_at get the same instant, and that instant is returned to the
        // caller.
        c.prepareStatement(
            """
            INSERT INTO entitlement_source
              (id, tenant_id, module_id, source_type, source_id, subscription_id,
               status, starts_at, expires_at, limits, created_at, updated_at)
            VALUES (?,?,?,?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, tenantId); ps.setString(3, moduleId)
            ps.setString(4, sourceType.name); ps.setString(5, sourceId); ps.setString(6, subscriptionId)
            ps.setString(7, status.name); ps.setString(8, startsAt.toString())
            ps.setString(9, expiresAt?.toString()); ps.setString(10, limits)
            ps.setString(11, now.toString()); ps.setString(12, now.toString())
            ps.executeUpdate()
        }
        now
    }

    /**
     * The order of rows is unspecified here, unlike entitlementSourcesForTenant, which sorts by
     * created_at.
     */
    fun entitlementSourcesForTenantModule(tenantId: String, moduleId: String): List<EntitlementSourceDto> {
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM entitlement_source WHERE tenant_id=? AND module_id=?",
            ).use { ps ->
                ps.setString(1, tenantId); ps.setString(2, moduleId)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(sourceRow(rs)) } }
            }
        }
    }

    fun entitlementSourcesForTenant(tenantId: String): List<EntitlementSourceDto> {
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM entitlement_source WHERE tenant_id=? ORDER BY created_at",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(sourceRow(rs)) } }
            }
        }
    }

    /**
     * The update is scoped by tenant as well, so it returns false when sourceId belongs to another
     * tenant.
     */
    fun updateEntitlementSourceStatus(tenantId: String, sourceId: String, status: EntitlementStatusDto): Boolean {
        if (tenantId.isBlank()) return false
        return db.withConnection { c ->
            val now = Clock.System.now()
            c.prepareStatement(
                "UPDATE entitlement_source SET status=?, updated_at=? WHERE id=? AND tenant_id=?",
            ).use { ps ->
                ps.setString(1, status.name); ps.setString(2, now.toString())
                ps.setString(3, sourceId); ps.setString(4, tenantId)
                ps.executeUpdate() > 0
            }
        }
    }

    private fun sourceRow(rs: java.sql.ResultSet) = EntitlementSourceDto(
        id = rs.getString("id"),
        tenantId = rs.getString("tenant_id"),
        moduleId = rs.getString("module_id"),
        sourceType = EntitlementSourceTypeDto.valueOf(rs.getString("source_type")),
        sourceId = rs.getString("source_id"),
        subscriptionId = rs.getString("subscription_id"),
        status = EntitlementStatusDto.valueOf(rs.getString("status")),
        startsAt = Instant.parse(rs.getString("starts_at")),
        expiresAt = rs.getString("expires_at")?.let { Instant.parse(it) },
        limits = rs.getString("limits"),
        createdAt = Instant.parse(rs.getString("created_at")),
        updatedAt = Instant.parse(rs.getString("updated_at")),
    )

    // ── Trial history ─────────────────────────────────────────────────────────

    fun createTrialHistory(
        id: String,
        tenantId: String,
        offerId: String?,
        moduleId: String,
        subscriptionId: String,
        startedAt: Instant,
        trialEndsAt: Instant,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // The trialEndsAt argument is written to the ended_at column and trialRow reads it back
        // into trialEndsAt, so ended_at holds the planned end of the trial. Status is always
        // inserted as ACTIVE with outcome_reason NULL.
        c.prepareStatement(
            """
            INSERT INTO tenant_trial_history
              (id, tenant_id, offer_id, module_id, subscription_id, status, started_at, ended_at, outcome_reason)
            VALUES (?,?,?,?,?,'ACTIVE',?,?,NULL)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, tenantId); ps.setString(3, offerId)
            ps.setString(4, moduleId); ps.setString(5, subscriptionId)
            ps.setString(6, startedAt.toString()); ps.setString(7, trialEndsAt.toString())
            ps.executeUpdate()
        }
        // The returned instant is taken before the insert and is not written to any column by this
        // statement.
        now
    }

    /**
     * Rows are ordered by created_at, which this insert does not set, so that column must be
     * filled by something other than createTrialHistory.
     */
    fun trialHistoryForTenantOffer(tenantId: String, offerId: String): List<TrialHistoryRow> {
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM tenant_trial_history WHERE tenant_id=? AND offer_id=? ORDER BY created_at",
            ).use { ps ->
                ps.setString(1, tenantId); ps.setString(2, offerId)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(trialRow(rs)) } }
            }
        }
    }

    private fun trialRow(rs: java.sql.ResultSet) = TrialHistoryRow(
        id = rs.getString("id"),
        tenantId = rs.getString("tenant_id"),
        offerId = rs.getString("offer_id"),
        moduleId = rs.getString("module_id"),
        subscriptionId = rs.getString("subscription_id"),
        startedAt = Instant.parse(rs.getString("started_at")),
        trialEndsAt = Instant.parse(rs.getString("ended_at")),
        status = rs.getString("status"),
        outcomeReason = rs.getString("outcome_reason"),
    )
}
