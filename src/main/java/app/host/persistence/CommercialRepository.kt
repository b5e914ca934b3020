package app.host.persistence

import app.shared.contracts.http.BillingMetricDto
import app.shared.contracts.http.BundleStatusDto
import app.shared.contracts.http.CatalogueVisibilityDto
import app.shared.contracts.http.CommercialOfferDto
import app.shared.contracts.http.CommercialPlanDto
import app.shared.contracts.http.EntitlementSourceDto
import app.shared.contracts.http.EntitlementSourceTypeDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.ModuleBundleDto
import app.shared.contracts.http.OfferStatusDto
import app.shared.contracts.http.OfferTypeDto
import app.shared.contracts.http.PlanModuleInclusionDto
import app.shared.contracts.http.PlanStatusDto
import app.shared.contracts.http.PlanTierDto
import app.shared.contracts.http.SubscriptionStatusDto
import app.shared.contracts.http.TenantSubscriptionDto
import app.shared.contracts.http.TrialStatusDto
import app.shared.domain.AutonomyProfile
import app.shared.domain.CertificateStatus
import app.shared.domain.Customer
import app.shared.domain.CustomerExecutiveInstance
import app.shared.domain.CustomerMandate
import app.shared.domain.CustomerStatus
import app.shared.domain.DesignPartnerProfile
import app.shared.domain.ExecutiveCertificate
import app.shared.domain.ExecutiveEntitlement
import app.shared.domain.ProvisioningTransitionRecord
import app.shared.domain.SubscriptionRecord
import app.shared.domain.Tenant
import app.shared.domain.TenantStatus
import java.security.MessageDigest
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Types
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Commercial domain repository: the module catalogue (offers, bundles, plans), tenant
 * subscriptions, entitlement sources and trial history, commercial customers, tenants, executive
 * instances, certificates, entitlements, mandates, autonomy profiles, provisioning transitions,
 * design partner profiles and the commercial audit trail.
 */
class CommercialRepository(private val db: Database) {

    /**
     * Shared by every JSON column this class writes and reads. encodeDefaults puts default-valued
     * properties into the stored text. ignoreUnknownKeys lets a stored document that carries
     * fields the current class lacks still decode instead of failing.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    // ── Rows ──────────────────────────────────────────────────────────────────

    data class TrialHistoryRow(
        val id: String, val tenantId: String, val offerId: String?, val moduleId: String,
        val subscriptionId: String, val startedAt: Instant, val trialEndsAt: Instant,
        val status: TrialStatusDto,
    )

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun java.sql.PreparedStatement.nullableLong(index: Int, value: Long?) =
        if (value != null) setLong(index, value) else setNull(index, Types.BIGINT)

    /**
     * These binders send an absent number as a typed SQL NULL, because setLong and setInt take
     * primitives and cannot carry null; createOffer uses them for amounts, trial days and included
     * quantity.
     */
    private fun java.sql.PreparedStatement.nullableInt(index: Int, value: Int?) =
        if (value != null) setInt(index, value) else setNull(index, Types.INTEGER)

    /**
     * Instants are stored as their ISO-8601 text from toString, and offerRow parses that text back
     * with Instant.parse; a null instant is handed to setString as null rather than going through
     * setNull.
     */
    private fun java.sql.PreparedStatement.nullableInstant(index: Int, value: Instant?) =
        setString(index, value?.toString())

    // Lower-case hex digest of the UTF-8 bytes of the input.
    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { formatHexByte(it) }

    // ── Offers ────────────────────────────────────────────────────────────────

    fun createOffer(
        id: String,
        moduleId: String,
        name: String,
        description: String,
        offerType: OfferTypeDto,
        status: OfferStatusDto,
        billingMetric: BillingMetricDto,
        currency: String?,
        monthlyAmountMinor: Long?,
        annualAmountMinor: Long?,
        trialDays: Int?,
        includedQuantity: Long?,
        usageUnit: String?,
        marketplaceListingId: String?,
        catalogueVisibility: CatalogueVisibilityDto,
        isPublic: Boolean,
        sortOrder: Int,
        metadata: String?,
        startsAt: Instant? = null,
        endsAt: Instant? = null,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // Writes one offer row and stamps created_at and updated_at with a single clock reading,
        // which is also the return value. Placeholder indexes follow the column list, not the
        // parameter list: marketplace_listing_id and metadata come last at 21 and 22, after
        // updated_at, so adding a column means renumbering against this SQL text. Enum arguments
        // are stored by name, and offerRow later feeds those names to valueOf, so renaming an enum
        // constant makes existing rows fail to map.
        c.prepareStatement(
            "INSERT INTO commercial_offer(id,module_id,name,description,offer_type,status,billing_metric," +
            "currency,monthly_amount_minor,annual_amount_minor,trial_days,included_quantity,usage_unit," +
            "visibility,is_public,sort_order,starts_at,ends_at,created_at,updated_at,marketplace_listing_id,metadata) " +
            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, moduleId); ps.setString(3, name)
            ps.setString(4, description); ps.setString(5, offerType.name)
            ps.setString(6, status.name); ps.setString(7, billingMetric.name)
            ps.setString(8, currency); ps.nullableLong(9, monthlyAmountMinor)
            ps.nullableLong(10, annualAmountMinor); ps.nullableInt(11, trialDays)
            ps.nullableLong(12, includedQuantity); ps.setString(13, usageUnit)
            // isPublic becomes 1 or 0, which matches the == 1 test in offerRow;
            // catalogueVisibility is written to the column named visibility.
            ps.setString(14, catalogueVisibility.name); ps.setInt(15, if (isPublic) 1 else 0)
            ps.setInt(16, sortOrder); ps.nullableInstant(17, startsAt)
            ps.nullableInstant(18, endsAt); ps.setString(19, now.toString()); ps.setString(20, now.toString())
            ps.setString(21, marketplaceListingId); ps.setString(22, metadata)
            ps.executeUpdate()
        }
        now
    }

    /**
     * Looks up one offer by id whatever its status and returns null when no row matches; unlike
     * the list queries, it does not filter to PUBLISHED.
     */
    fun offerById(id: String): CommercialOfferDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_offer WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) offerRow(rs) else null }
        }
    }

    /**
     * Returns only PUBLISHED offers across all modules, ordered by sort_order; offers that share a
     * sort position are then ordered by created_at.
     */
    fun listPublishedOffers(): List<CommercialOfferDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_offer WHERE status='PUBLISHED' ORDER BY sort_order, created_at")
            .use { ps -> ps.executeQuery().use { rs -> buildList { while (rs.next()) add(offerRow(rs)) } } }
    }

    /**
     * Lists one module's PUBLISHED offers with public ones first, because is_public DESC puts 1
     * before 0; sort_order and then created_at set the order inside each group. Example: a
     * non-public offer with sort_order 0 still comes after a public offer with sort_order 5.
     */
    fun offersForModule(moduleId: String): List<CommercialOfferDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_offer WHERE module_id=? AND status='PUBLISHED' ORDER BY is_public DESC, sort_order, created_at").use { ps ->
            ps.setString(1, moduleId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(offerRow(rs)) } }
        }
    }

    /**
     * Returns offers of every status, unpublished ones included, ordered by created_at ascending.
     */
    fun allOffers(): List<CommercialOfferDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_offer ORDER BY created_at")
            .use { ps -> ps.executeQuery().use { rs -> buildList { while (rs.next()) add(offerRow(rs)) } } }
    }

    /**
     * Maps the current row of any SELECT * on commercial_offer. A NULL description becomes an
     * empty string, a NULL billing_metric falls back to UNLIMITED, and a NULL visibility falls
     * back to PUBLIC. getLong and getInt return 0 for SQL NULL, and wasNull reports only on the
     * column read last, so each takeIf must follow its own get directly. That way a stored 0 stays
     * 0 and a NULL becomes null. An unknown name in offer_type or status makes valueOf throw.
     */
    private fun offerRow(rs: ResultSet) = CommercialOfferDto(
        id = rs.getString("id"),
        moduleId = rs.getString("module_id"),
        name = rs.getString("name"),
        description = rs.getString("description") ?: "",
        offerType = OfferTypeDto.valueOf(rs.getString("offer_type")),
        status = OfferStatusDto.valueOf(rs.getString("status")),
        billingMetric = BillingMetricDto.valueOf(rs.getString("billing_metric") ?: "UNLIMITED"),
        currency = rs.getString("currency"),
        monthlyAmountMinor = rs.getLong("monthly_amount_minor").takeIf { !rs.wasNull() },
        annualAmountMinor = rs.getLong("annual_amount_minor").takeIf { !rs.wasNull() },
        trialDays = rs.getInt("trial_days").takeIf { !rs.wasNull() },
        includedQuantity = rs.getLong("included_quantity").takeIf { !rs.wasNull() },
        usageUnit = rs.getString("usage_unit"),
        visibility = CatalogueVisibilityDto.valueOf(rs.getString("visibility") ?: "PUBLIC"),
        isPublic = rs.getInt("is_public") == 1,
        sortOrder = rs.getInt("sort_order"),
        startsAt = rs.getString("starts_at")?.let { Instant.parse(it) },
        endsAt = rs.getString("ends_at")?.let { Instant.parse(it) },
        createdAt = Instant.parse(rs.getString("created_at")),
        updatedAt = Instant.parse(rs.getString("updated_at")),
    )

    // ── Bundles ───────────────────────────────────────────────────────────────

    fun createBundle(
        id: String,
        key: String,
        name: String,
        description: String,
        status: BundleStatusDto,
        catalogueVisibility: CatalogueVisibilityDto,
        currency: String?,
        monthlyAmountMinor: Long?,
        annualAmountMinor: Long?,
        trialDays: Int?,
        isPublic: Boolean,
        sortOrder: Int,
        memberModuleIds: List<String>,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Inserts the bundle row and then one member link per module id, all on the same
        // connection. It returns a clock reading taken after the last member insert, not the
        // created_at string it stored. The key column is quoted because KEY is a keyword in SQL.
        // Optional currency, prices and trial days are bound as explicit typed NULLs.
        c.prepareStatement(
            "INSERT INTO module_bundle(id, \"key\", name, description, status, visibility, currency,\n               monthly_amount_minor, annual_amount_minor, trial_days, is_public, sort_order,\n               created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, key); ps.setString(3, name)
            ps.setString(4, description); ps.setString(5, status.name); ps.setString(6, catalogueVisibility.name)
            if (currency != null) ps.setString(7, currency) else ps.setNull(7, Types.VARCHAR)
            if (monthlyAmountMinor != null) ps.setLong(8, monthlyAmountMinor) else ps.setNull(8, Types.BIGINT)
            if (annualAmountMinor != null) ps.setLong(9, annualAmountMinor) else ps.setNull(9, Types.BIGINT)
            if (trialDays != null) ps.setInt(10, trialDays) else ps.setNull(10, Types.INTEGER)
            ps.setInt(11, if (isPublic) 1 else 0); ps.setInt(12, sortOrder)
            ps.setString(13, now); ps.setString(14, now)
            ps.executeUpdate()
        }

        // This when is an expression over db.hostDialect, so it must name every dialect; a new
        // dialect needs a branch here and another in createPlan.
        val memberSql = when (db.hostDialect) {
            // INSERT OR IGNORE skips a row that would break a uniqueness or other constraint on
            // module_bundle_member, instead of failing the whole call.
            Dialect.SQLITE ->
                "INSERT OR IGNORE INTO module_bundle_member(bundle_id, module_id, sort_order) VALUES(?,?,?)"
            // The MERGE matches on bundle and module id and inserts only when no row matches.
            // HOLDLOCK keeps the matched key range locked until the statement ends, so two
            // concurrent merges cannot both insert the same pair. T-SQL requires the trailing
            // semicolon after a MERGE.
            Dialect.HOSTED_TSQL ->
                """MERGE INTO module_bundle_member WITH (HOLDLOCK) AS target
               USING (VALUES (?,?,?)) AS source(bundle_id, module_id, sort_order)
               ON target.bundle_id = source.bundle_id AND target.module_id = source.module_id
               WHEN NOT MATCHED THEN INSERT (bundle_id, module_id, sort_order)
               VALUES (source.bundle_id, source.module_id, source.sort_order);"""
        }
        // Each module's position in the list becomes its sort_order, and bundleRow uses that value
        // to return members in the same order. Example: listOf("m1", "m2") stores m1 at 0 and m2
        // at 1. If m1 appeared again at index 2, the T-SQL MERGE would skip that repeat and m1
        // would keep 0. A new statement is prepared for each member.
        memberModuleIds.forEachIndexed { idx, moduleId ->
            c.prepareStatement(memberSql)
                .use { ps -> ps.setString(1, id); ps.setString(2, moduleId); ps.setInt(3, idx); ps.executeUpdate() }
        }
        Clock.System.now()
    }

    /**
     * Each public bundle read opens its own connection and delegates to the Connection overload
     * below, so the member query inside bundleRow runs on that same connection.
     */
    fun bundleById(id: String): ModuleBundleDto? = db.withConnection { c -> bundleById(id, c) }

    fun bundleByKey(key: String): ModuleBundleDto? = db.withConnection { c -> bundleByKey(key, c) }

    fun listPublishedBundles(): List<ModuleBundleDto> = db.withConnection { c -> listPublishedBundles(c) }

    fun bundlesForModule(moduleId: String): List<ModuleBundleDto> = db.withConnection { c -> bundlesForModule(moduleId, c) }

    /**
     * Builds one bundle from the current row, then runs a second query on the same connection for
     * its members. A list of N bundles therefore costs N + 1 queries, and the connection must
     * allow this nested statement while the outer result set is still open.
     */
    private fun bundleRow(rs: ResultSet, c: java.sql.Connection): ModuleBundleDto {
        val id = rs.getString("id")
        // Member ids come back ordered by sort_order, which is the list index each one was given
        // in createBundle.
        val memberIds = c.prepareStatement(
            "SELECT module_id FROM module_bundle_member WHERE bundle_id=? ORDER BY sort_order"
        ).use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { mrs -> buildList { while (mrs.next()) add(mrs.getString("module_id")) } }
        }
        // The defaults match offerRow: an empty description, PUBLIC when visibility is NULL, and
        // null for each NULL price or trial column through wasNull.
        return ModuleBundleDto(
            id = id,
            key = rs.getString("key"),
            name = rs.getString("name"),
            description = rs.getString("description") ?: "",
            status = BundleStatusDto.valueOf(rs.getString("status")),
            visibility = CatalogueVisibilityDto.valueOf(rs.getString("visibility") ?: "PUBLIC"),
            currency = rs.getString("currency"),
            monthlyAmountMinor = rs.getLong("monthly_amount_minor").takeIf { !rs.wasNull() },
            annualAmountMinor = rs.getLong("annual_amount_minor").takeIf { !rs.wasNull() },
            trialDays = rs.getInt("trial_days").takeIf { !rs.wasNull() },
            isPublic = rs.getInt("is_public") == 1,
            sortOrder = rs.getInt("sort_order"),
            memberModuleIds = memberIds,
            createdAt = Instant.parse(rs.getString("created_at")),
            updatedAt = Instant.parse(rs.getString("updated_at")),
        )
    }

    // ── Module Bundles ────────────────────────────────────────────────────────────

    private fun bundleById(id: String, c: Connection): ModuleBundleDto? =
        c.prepareStatement("SELECT * FROM module_bundle WHERE id=?").use { ps ->
            ps.setString(1, id)
            // Returns null when the id matches no row; bundles of any status are returned.
            ps.executeQuery().use { rs -> if (rs.next()) bundleRow(rs, c) else null }
        }

    /**
     * Looks a bundle up by its key instead of its id; only the first row the database returns is
     * mapped.
     */
    private fun bundleByKey(key: String, c: Connection): ModuleBundleDto? =
        c.prepareStatement("SELECT * FROM module_bundle WHERE \"key\"=?").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs -> if (rs.next()) bundleRow(rs, c) else null }
        }

    /**
     * Only PUBLISHED bundles, ordered by sort_order and then created_at.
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
     * Finds the PUBLISHED bundles that name the module as a member, through the join on
     * module_bundle_member. Ties in sort_order have no further ordering.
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

    // ── Plans ─────────────────────────────────────────────────────────────────

    /** The plan row and its module inclusions are written in one transaction. */
    fun createPlan(
        id: String,
        key: String,
        tier: PlanTierDto,
        name: String,
        description: String,
        status: PlanStatusDto,
        currency: String?,
        monthlyAmountMinor: Long?,
        annualAmountMinor: Long?,
        isDefault: Boolean,
        sortOrder: Int,
        moduleInclusions: List<PlanModuleInclusionDto> = emptyList(),
    ): Instant = db.transaction { c ->
        createPlan(id, key, tier, name, description, status, currency, monthlyAmountMinor, annualAmountMinor, isDefault, sortOrder, moduleInclusions, c)
    }

    /**
     * Plan reads follow the bundle pattern: one connection per call, handed to a private overload
     * whose planRow runs the inclusion query on that same connection.
     */
    fun planById(id: String): CommercialPlanDto? = db.withConnection { c -> planById(id, c) }

    fun planByKey(key: String): CommercialPlanDto? = db.withConnection { c -> planByKey(key, c) }

    fun listPublishedPlans(): List<CommercialPlanDto> = db.withConnection { c -> listPublishedPlans(c) }

    fun plansForModule(moduleId: String): List<CommercialPlanDto> = db.withConnection { c -> plansForModule(moduleId, c) }

    // ── Commercial Plans ──────────────────────────────────────────────────────────

    private fun createPlan(
        id: String, key: String, tier: PlanTierDto, name: String,
        description: String, status: PlanStatusDto, currency: String?,
        monthlyAmountMinor: Long?, annualAmountMinor: Long?,
        isDefault: Boolean, sortOrder: Int, moduleInclusions: List<PlanModuleInclusionDto>,
        c: Connection,
    ): Instant {
        // Writes on whatever connection it is handed; through the public createPlan, that is the
        // transaction connection. Both timestamps share one string reading, and the returned
        // Instant is a later reading taken after the inclusions are written.
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO commercial_plan(id, "key", tier, name, description, status, currency,
               monthly_amount_minor, annual_amount_minor, is_default, sort_order, created_at, updated_at)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, key); ps.setString(3, tier.name)
            ps.setString(4, name); ps.setString(5, description); ps.setString(6, status.name)
            if (currency != null) ps.setString(7, currency) else ps.setNull(7, Types.VARCHAR)
            if (monthlyAmountMinor != null) ps.setLong(8, monthlyAmountMinor) else ps.setNull(8, Types.BIGINT)
            if (annualAmountMinor != null) ps.setLong(9, annualAmountMinor) else ps.setNull(9, Types.BIGINT)
            // is_default is stored as 1 or 0 and is read back into the DTO's default property.
            ps.setInt(10, if (isDefault) 1 else 0); ps.setInt(11, sortOrder)
            ps.setString(12, now); ps.setString(13, now)
            ps.executeUpdate()
        }
        // Insert-if-absent for the plan/module link, written per dialect
        val planModSql = when (db.hostDialect) {
            // As with bundle members, SQLite skips a row that conflicts with a constraint instead
            // of failing.
            Dialect.SQLITE -> "INSERT OR IGNORE INTO commercial_plan_module(plan_id, module_id, included_quantity) VALUES(?,?,?)"
            // The MERGE with HOLDLOCK inserts the link only when no row already has this plan and
            // module pair.
            Dialect.HOSTED_TSQL -> """MERGE INTO commercial_plan_module WITH (HOLDLOCK) AS target
                   USING (VALUES (?,?,?)) AS source(plan_id, module_id, included_quantity)
                   ON target.plan_id = source.plan_id AND target.module_id = source.module_id
                   WHEN NOT MATCHED THEN INSERT (plan_id, module_id, included_quantity)
                   VALUES (source.plan_id, source.module_id, source.included_quantity);"""
        }
        // One statement is prepared for each inclusion. A null includedQuantity is stored as SQL
        // NULL and planRow turns it back into null, while 0 stays 0. Under the MERGE, a second
        // inclusion for the same module is skipped, so the first one's quantity is the one kept.
        moduleInclusions.forEach { inc ->
            val qty = inc.includedQuantity
            c.prepareStatement(planModSql).use { ps ->
                ps.setString(1, id); ps.setString(2, inc.moduleId)
                if (qty != null) ps.setLong(3, qty) else ps.setNull(3, Types.BIGINT)
                ps.executeUpdate()
            }
        }
        return Clock.System.now()
    }

    /**
     * Returns null when no plan has the id; status is not filtered.
     */
    private fun planById(id: String, c: Connection): CommercialPlanDto? =
        c.prepareStatement("SELECT * FROM commercial_plan WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) planRow(rs, c) else null }
        }

    /**
     * Looks a plan up by its key; only the first row returned is mapped.
     */
    private fun planByKey(key: String, c: Connection): CommercialPlanDto? =
        c.prepareStatement("SELECT * FROM commercial_plan WHERE \"key\"=?").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs -> if (rs.next()) planRow(rs, c) else null }
        }

    /**
     * Only PUBLISHED plans, ordered by sort_order and then created_at.
     */
    private fun listPublishedPlans(c: Connection): List<CommercialPlanDto> =
        c.prepareStatement(
            "SELECT * FROM commercial_plan WHERE status='PUBLISHED' ORDER BY sort_order, created_at"
        ).use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(planRow(rs, c)) } }
        }

    /**
     * Lists the PUBLISHED plans that include the module through commercial_plan_module, sorted by
     * sort_order only.
     */
    private fun plansForModule(moduleId: String, c: Connection): List<CommercialPlanDto> =
        c.prepareStatement(
            """SELECT p.* FROM commercial_plan p JOIN commercial_plan_module m ON m.plan_id=p.id
               WHERE m.module_id=? AND p.status='PUBLISHED' ORDER BY p.sort_order"""
        ).use { ps ->
            ps.setString(1, moduleId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(planRow(rs, c)) } }
        }

    /**
     * Builds a plan from the current row plus a nested inclusion query on the same connection, so
     * list reads cost one extra query per plan. The inclusion query has no ORDER BY, so
     * moduleInclusions come back in whatever order the database returns.
     */
    private fun planRow(rs: java.sql.ResultSet, c: Connection): CommercialPlanDto {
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
        // Uses the same defaults as the offer mapper; default is true only when is_default is
        // exactly 1.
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
            moduleInclusions = inclusions,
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
        endsAt: Instant?,
        currentPeriodStart: Instant?,
        currentPeriodEnd: Instant?,
        externalBillingRef: String?,
        metadata: String?,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // Inserts a subscription with cancel_at_period_end fixed at 0 in the SQL and no value for
        // cancelled_at; cancelSubscription is the only method in this class that sets those two
        // columns. Because of that literal, 15 columns take 14 placeholders, which shifts
        // external_billing_ref to index 11 and metadata to 12. Returns the instant that was
        // written to created_at and updated_at.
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
            // Plan, offer and bundle ids are each optional and are bound as null when absent;
            // nothing here requires exactly one of them.
            ps.setString(3, planId); ps.setString(4, offerId); ps.setString(5, bundleId)
            ps.setString(6, status.name); ps.setString(7, startsAt.toString())
            // endsAt is the end of a trial, so it is kept as trial_ends_at.
            ps.setString(8, endsAt?.toString()); ps.setString(9, currentPeriodStart?.toString())
            ps.setString(10, currentPeriodEnd?.toString()); ps.setString(11, externalBillingRef)
            ps.setString(12, metadata); ps.setString(13, now.toString()); ps.setString(14, now.toString())
            ps.executeUpdate()
        }
        now
    }

    /**
     * Filters on both the subscription id and the tenant, so an id that belongs to another tenant
     * returns null just as a missing id does. A blank tenant id returns null without touching the
     * database.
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
     * Lists the tenant's subscriptions newest first by created_at; a blank tenant gives an empty
     * list without a query.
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
     * Overwrites status and both period bounds, so passing null for a period clears that column.
     * external_billing_ref goes through COALESCE, so a null argument keeps the stored reference
     * and a non-null one replaces it. Returns true when at least one row of this tenant matched;
     * it returns false for an unknown id, another tenant's id or a blank tenant.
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
     * One UPDATE handles both cancel modes, with the same flag bound three times. With
     * cancelAtPeriodEnd true (flag 1), the status is kept, cancel_at_period_end becomes 1 and
     * cancelled_at is set to NULL. With false (flag 0), the status becomes CANCELLED,
     * cancel_at_period_end becomes 0 and cancelled_at takes now. Example: an ACTIVE row cancelled
     * at once reads CANCELLED, 0, now. Parameter 4 is bound in both modes, even though the CASE
     * ignores it under flag 1.
     */
    fun cancelSubscription(tenantId: String, subscriptionId: String, cancelAtPeriodEnd: Boolean): Boolean {
        if (tenantId.isBlank()) return false
        // One reading serves both cancelled_at and updated_at, so a cancellation that takes effect
        // at once records the same time in both.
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
                ps.setInt(1, flag); ps.setInt(2, flag); ps.setInt(3, flag)
                ps.setString(4, now.toString()); ps.setString(5, now.toString())
                ps.setString(6, subscriptionId); ps.setString(7, tenantId)
                ps.executeUpdate() > 0
            }
        }
    }

    /**
     * Maps tenant_subscription rows. starts_at, created_at and updated_at are required; the other
     * instants become null when their column is NULL, and cancel_at_period_end is true only for 1.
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
        createEntitlementSource(id, tenantId, moduleId, sourceType, sourceId, subscriptionId, status, startsAt, expiresAt, limits, c)
    }

    /** A blank tenant matches nothing and skips the query. */
    fun entitlementSourcesForTenantModule(tenantId: String, moduleId: String): List<EntitlementSourceDto> {
        if (tenantId.isBlank()) return emptyList()
        // Rows come back oldest created_at first with every status included; no filtering on
        // status or expires_at happens here.
        return db.withConnection { c -> entitlementSourcesForTenantModule(tenantId, moduleId, c) }
    }

    /**
     * Returns all of the tenant's entitlement sources across modules, oldest first; a blank tenant
     * gives an empty list without a query.
     */
    fun entitlementSourcesForTenant(tenantId: String): List<EntitlementSourceDto> {
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c -> entitlementSourcesForTenant(tenantId, c) }
    }

    /**
     * Changes the status only within the tenant and returns whether a row changed. The private
     * overload takes the status first and the tenant last, so the arguments are reordered on the
     * way in.
     */
    fun updateEntitlementSourceStatus(tenantId: String, sourceId: String, status: EntitlementStatusDto): Boolean {
        if (tenantId.isBlank()) return false
        return db.withConnection { c -> updateEntitlementSourceStatus(status, sourceId, tenantId, c) }
    }

    /**
     * subscription_id, expires_at and limits may be NULL and then map to null; limits is kept as
     * raw text and is not parsed here.
     */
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

    /**
     * Writes both timestamps from one string reading and returns a separate, later reading. The
     * optional subscription id, expiry and limits are sent as typed VARCHAR NULLs; starts_at is
     * always written because startsAt cannot be null.
     */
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
        return Clock.System.now()
    }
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
     * Stamps updated_at with the current time, and returns true only when the id exists under this
     * tenant.
     */
    private fun updateEntitlementSourceStatus(status: EntitlementStatusDto, sourceId: String, tenantId: String, connection: Connection): Boolean =
        connection.prepareStatement(
            "UPDATE tenant_entitlement_source SET status=?, updated_at=? WHERE id=? AND tenant_id=?"
        ).use { ps ->
            ps.setString(1, status.name); ps.setString(2, Clock.System.now().toString())
            ps.setString(3, sourceId); ps.setString(4, tenantId)
            ps.executeUpdate() > 0
        }

    // ── Trial history ─────────────────────────────────────────────────────────

    /** Status is always written as ACTIVE; expiresAt is the planned end of the trial. */
    fun createTrialHistory(
        id: String,
        tenantId: String,
        offerId: String?,
        moduleId: String,
        subscriptionId: String,
        startedAt: Instant,
        expiresAt: Instant,
    ): Instant = db.withConnection { c ->
        createTrialHistory(id, tenantId, offerId, moduleId, subscriptionId, startedAt, expiresAt, c)
    }

    /**
     * Returns every trial this tenant took on one offer, earliest start first. Rows whose offer_id
     * is NULL never match, because comparing NULL with = is never true.
     */
    fun trialHistoryForTenantOffer(tenantId: String, offerId: String): List<TrialHistoryRow> {
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c -> trialHistoryForTenantOffer(tenantId, offerId, c) }
    }

    /**
     * Filters by module regardless of offer, so trials recorded without an offer id are included
     * here.
     */
    fun trialHistoryForTenantModule(tenantId: String, moduleId: String): List<TrialHistoryRow> {
        if (tenantId.isBlank()) return emptyList()
        return db.withConnection { c -> trialHistoryForTenantModule(tenantId, moduleId, c) }
    }

    /**
     * offer_id is the only column read as optional, and the status text must name a TrialStatusDto
     * constant.
     */
    private fun trialRow(rs: java.sql.ResultSet) = TrialHistoryRow(
        id = rs.getString("id"),
        tenantId = rs.getString("tenant_id"),
        offerId = rs.getString("offer_id"),
        moduleId = rs.getString("module_id"),
        subscriptionId = rs.getString("subscription_id"),
        startedAt = Instant.parse(rs.getString("started_at")),
        trialEndsAt = Instant.parse(rs.getString("trial_ends_at")),
        status = TrialStatusDto.valueOf(rs.getString("status")),
    )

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
        // The status is fixed to ACTIVE in the SQL, and no method in this class changes a trial's
        // status afterwards.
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
        // Returns a clock reading taken after the insert; the trial row itself stores no creation
        // time.
        return Clock.System.now()
    }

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

    // ── Commercial customers ──────────────────────────────────────────────────

    fun insertCustomer(customer: Customer): Int = db.withConnection { c -> insertCustomer(customer, c) }

    /**
     * Returns the number of rows updated: 1 for a known customer and 0 when the id is unknown.
     */
    fun updateCustomerStatus(customerId: String, status: CustomerStatus): Int =
        db.withConnection { c -> updateCustomerStatus(status, customerId, c) }

    fun loadCustomer(customerId: String): Customer? = db.withConnection { c -> loadCustomer(customerId, c) }

    /**
     * Copies the customer's own created_at and updated_at rather than reading the clock, and
     * returns the insert count from executeUpdate.
     */
    private fun insertCustomer(customer: Customer, connection: Connection): Int =
        connection.prepareStatement(
            """INSERT INTO commercial_customer(customer_id, legal_name, segment, status, created_at, updated_at, trace_id)
               VALUES(?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, customer.customerId)
            ps.setString(2, customer.legalName)
            ps.setString(3, customer.segment)
            ps.setString(4, customer.status.name)
            ps.setString(5, customer.createdAt.toString())
            ps.setString(6, customer.updatedAt.toString())
            ps.setString(7, customer.traceId)
            ps.executeUpdate()
        }

    /**
     * updated_at takes the current clock time, not a value supplied by the caller.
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

    /**
     * Returns null when no row matches. The return@use leaves only the result-set lambda, and both
     * use blocks still close the result set and the statement.
     */
    private fun loadCustomer(customerId: String, connection: Connection): Customer? =
        connection.prepareStatement(
            "SELECT customer_id, legal_name, segment, status, created_at, updated_at, trace_id FROM commercial_customer WHERE customer_id = ?"
        ).use { ps ->
            ps.setString(1, customerId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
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


    /**
     * Matches legal_name with SQL equality, so case sensitivity follows the column's collation. If
     * several customers share the name, only the first row the database returns is mapped, because
     * there is no ORDER BY.
     */
    fun loadCustomerByLegalName(
        legalName: String
    ): Customer? =
        withConnection { c ->
            c.prepareStatement(
                "SELECT customer_id, legal_name, segment, status, " +
                    "created_at, updated_at, trace_id " +
                    "FROM commercial_customer WHERE legal_name = ?"
            ).use { ps ->
                ps.setString(1, legalName)

                ps.executeQuery().use { rs ->
                    if (!rs.next()) {
                        null
                    } else {
                        Customer(
                            customerId = rs.getString("customer_id"),
                            legalName =
                                rs.getString("legal_name"),
                            segment =
                                rs.getString("segment"),
                            status =
                                CustomerStatus.valueOf(
                                    rs.getString("status")
                                ),
                            createdAt =
                                Instant.parse(
                                    rs.getString("created_at")
                                ),
                            updatedAt =
                                Instant.parse(
                                    rs.getString("updated_at")
                                ),
                            traceId =
                                rs.getString("trace_id")
                        )
                    }
                }
            }
        }

    /**
     * Inserts one tenant row and discards the update count, whereas insertCustomer returns it.
     */
    fun insertTenant(tenant: Tenant) {
        withConnection { c ->
            c.prepareStatement(
                "INSERT INTO commercial_tenant(tenant_id, customer_id, environment, status, created_at, trace_id)\n" +
                    "               VALUES(?, ?, ?, ?, ?, ?)"
            ).use { ps ->
                ps.setString(1, tenant.tenantId)
                ps.setString(2, tenant.customerId)
                ps.setString(3, tenant.environment)
                ps.setString(4, tenant.status.name)
                ps.setString(5,
                    tenant.createdAt.toString())
                ps.setString(6, tenant.traceId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Sets only the status, with no timestamp written; an unknown tenant id changes nothing and
     * raises no error here.
     */
    fun updateTenantStatus(
        tenantId: String,
        status: TenantStatus
    ) {
        withConnection { c ->
            c.prepareStatement(
                "UPDATE commercial_tenant SET status = ? " +
                    "WHERE tenant_id = ?"
            ).use { ps ->
                ps.setString(1, status.name)
                ps.setString(2, tenantId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns null for an unknown id; the stored status must name a TenantStatus constant.
     */
    fun loadTenant(
        tenantId: String
    ): Tenant? =
        withConnection { c ->
            c.prepareStatement(
                "SELECT tenant_id, customer_id, environment, " +
                    "status, created_at, trace_id " +
                    "FROM commercial_tenant WHERE tenant_id = ?"
            ).use { ps ->
                ps.setString(1, tenantId)

                ps.executeQuery().use { rs ->
                    if (!rs.next()) {
                        null
                    } else {
                        Tenant(
                            tenantId =
                                rs.getString("tenant_id"),
                            customerId =
                                rs.getString("customer_id"),
                            environment =
                                rs.getString("environment"),
                            status =
                                TenantStatus.valueOf(
                                    rs.getString("status")
                                ),
                            createdAt =
                                Instant.parse(
                                    rs.getString("created_at")
                                ),
                            traceId =
                                rs.getString("trace_id")
                        )
                    }
                }
            }
        }

    /**
     * Returns all tenants of a customer with no ORDER BY; an unknown customer yields an empty
     * list.
     */
    fun loadTenantsForCustomer(
        customerId: String
    ): List<Tenant> =
        withConnection { c ->
            c.prepareStatement(
                "SELECT tenant_id, customer_id, environment, " +
                    "status, created_at, trace_id " +
                    "FROM commercial_tenant WHERE customer_id = ?"
            ).use { ps ->
                ps.setString(1, customerId)

                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(
                                Tenant(
                                    tenantId =
                                        rs.getString("tenant_id"),
                                    customerId =
                                        rs.getString(
                                            "customer_id"
                                        ),
                                    environment =
                                        rs.getString(
                                            "environment"
                                        ),
                                    status =
                                        TenantStatus.valueOf(
                                            rs.getString("status")
                                        ),
                                    createdAt =
                                        Instant.parse(
                                            rs.getString(
                                                "created_at"
                                            )
                                        ),
                                    traceId =
                                        rs.getString("trace_id")
                                )
                            )
                        }
                    }
                }
            }
        }

    /**
     * Stores the instance twice: as columns used for lookup and ordering, and as the full
     * instance_json that loadInstance and loadInstances decode. Both copies come from the same
     * object in this call; expires_at is optional and is stored as NULL when absent.
     */
    fun insertInstance(
        instance: CustomerExecutiveInstance
    ) {
        withConnection { c ->
            c.prepareStatement(
                "INSERT INTO customer_executive_instance(instance_id, customer_id, tenant_id,\n" +
                    "               executive_core_id, executive_core_version, certificate_id, entitlement_id,\n" +
                    "               subscription_id, mandate_id, autonomy_profile_id, company_reality_ref,\n" +
                    "               lifecycle_state, created_at, expires_at, trace_id, instance_json)\n" +
                    "               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { ps ->
                ps.setString(1, instance.instanceId)
                ps.setString(2, instance.customerId)
                ps.setString(3, instance.tenantId)
                ps.setString(4,
                    instance.executiveCoreId)
                // executive_core_version is the only integer column; every other value is bound as
                // a string or an enum name.
                ps.setInt(5,
                    instance.executiveCoreVersion)
                ps.setString(6,
                    instance.certificateId)
                ps.setString(7,
                    instance.entitlementId)
                ps.setString(8,
                    instance.subscriptionId)
                ps.setString(9, instance.mandateId)
                ps.setString(10,
                    instance.autonomyProfileId)
                ps.setString(11,
                    instance.companyRealityRef)
                ps.setString(12,
                    instance.lifecycleState.name)
                ps.setString(13,
                    instance.createdAt.toString())
                ps.setString(14,
                    instance.expiresAt?.toString())
                ps.setString(15, instance.traceId)
                ps.setString(16,
                    json.encodeToString(
                        CustomerExecutiveInstance.serializer(),
                        instance
                    )
                )
                ps.executeUpdate()
            }
        }
    }

    /**
     * Rewrites the changeable columns and the whole instance_json. customer_id, the executive core
     * columns and the created_at column are not in the SET list. Matching both the instance id and
     * the tenant leaves an instance under another tenant untouched, and because the update count
     * is discarded, a miss raises no error.
     */
    fun updateInstance(
        instance: CustomerExecutiveInstance
    ) {
        withConnection { c ->
            c.prepareStatement(
                "UPDATE customer_executive_instance SET certificate_id = ?, entitlement_id = ?,\n" +
                    "               subscription_id = ?, mandate_id = ?, autonomy_profile_id = ?, company_reality_ref = ?,\n" +
                    "               lifecycle_state = ?, expires_at = ?, instance_json = ? WHERE instance_id = ? AND tenant_id = ?"
            ).use { ps ->
                ps.setString(1,
                    instance.certificateId)
                ps.setString(2,
                    instance.entitlementId)
                ps.setString(3,
                    instance.subscriptionId)
                ps.setString(4, instance.mandateId)
                ps.setString(5,
                    instance.autonomyProfileId)
                ps.setString(6,
                    instance.companyRealityRef)
                ps.setString(7,
                    instance.lifecycleState.name)
                ps.setString(8,
                    instance.expiresAt?.toString())
                ps.setString(9,
                    json.encodeToString(CustomerExecutiveInstance.serializer(), instance))
                ps.setString(10, instance.instanceId)
                ps.setString(11, instance.tenantId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Decodes only the stored JSON, so fields that have no indexed column still come back. Returns
     * null unless the tenant and the instance id match on the same row.
     */
    fun loadInstance(
        tenantId: String,
        instanceId: String
    ): CustomerExecutiveInstance? =
        loadJson(
            "SELECT instance_json FROM customer_executive_instance " +
                "WHERE tenant_id = ? AND instance_id = ?",
            tenantId,
            instanceId
        ) {
            json.decodeFromString(CustomerExecutiveInstance.serializer(), it)
        }

    /**
     * Orders by created_at ascending and decodes each row's JSON in full; a row that fails to
     * decode throws out of the whole list.
     */
    fun loadInstances(
        tenantId: String
    ): List<CustomerExecutiveInstance> =
        withConnection { c ->
            c.prepareStatement(
                "SELECT instance_json FROM customer_executive_instance " +
                    "WHERE tenant_id = ? ORDER BY created_at ASC"
            ).use { ps ->
                ps.setString(1, tenantId)

                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(
                                json.decodeFromString(
                                    CustomerExecutiveInstance.serializer(),
                                    rs.getString(1)
                                )
                            )
                        }
                    }
                }
            }
        }

    /**
     * Uses the same dual storage as instances; expiresAt is required here and is written as ISO
     * text.
     */
    fun insertCertificate(
        certificate: ExecutiveCertificate
    ) {
        withConnection { c ->
            c.prepareStatement(
                "INSERT INTO executive_certificate(certificate_id, tenant_id, executive_instance_id,\n" +
                    "               executive_id, environment, status, issued_at, expires_at, certificate_json)\n" +
                    "               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { ps ->
                ps.setString(1,
                    certificate.certificateId)
                ps.setString(2,
                    certificate.tenantId)
                ps.setString(3,
                    certificate.executiveInstanceId)
                ps.setString(4,
                    certificate.executiveId)
                ps.setString(5,
                    certificate.environment)
                ps.setString(6,
                    certificate.status.name)
                ps.setString(7,
                    certificate.issuedAt.toString())
                ps.setString(8,
                    certificate.expiresAt.toString())
                ps.setString(
                    9,
                    json.encodeToString(ExecutiveCertificate.serializer(), certificate)
                )
                ps.executeUpdate()
            }
        }
    }

    /**
     * Updates only the status column for this tenant and certificate id, and discards the update
     * count.
     */
    fun updateCertificateStatus(
        tenantId: String,
        certificateId: String,
        status: CertificateStatus
    ) {
        withConnection { c ->
            c.prepareStatement(
                "UPDATE executive_certificate SET status = ? " +
                    "WHERE tenant_id = ? AND certificate_id = ?"
            ).use { ps ->
                ps.setString(1, status.name)
                ps.setString(2, tenantId)
                ps.setString(3, certificateId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns the certificate decoded from certificate_json, or null when the tenant and
     * certificate id do not match together.
     */
    fun loadCertificate(
        tenantId: String,
        certificateId: String
    ): ExecutiveCertificate? =
        loadJson(
            "SELECT certificate_json FROM executive_certificate " +
                "WHERE tenant_id = ? AND certificate_id = ?",
            tenantId,
            certificateId
        ) {
            json.decodeFromString(ExecutiveCertificate.serializer(), it)
        }

    /**
     * validFrom and validUntil are both written as ISO text beside the JSON copy.
     */
    fun insertEntitlement(
        entitlement: ExecutiveEntitlement
    ) {
        withConnection { c ->
            c.prepareStatement(
                "INSERT INTO executive_entitlement(entitlement_id, tenant_id, executive_id,\n" +
                    "               environment, status, valid_from, valid_until, entitlement_json)\n" +
                    "               VALUES(?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { ps ->
                ps.setString(1,
                    entitlement.entitlementId)
                ps.setString(2,
                    entitlement.tenantId)
                ps.setString(3,
                    entitlement.executiveId)
                ps.setString(4,
                    entitlement.environment)
                ps.setString(5,
                    entitlement.status.name)
                ps.setString(6,
                    entitlement.validFrom.toString())
                ps.setString(7,
                    entitlement.validUntil.toString())
                ps.setString(
                    8,
                    json.encodeToString(ExecutiveEntitlement.serializer(), entitlement)
                )
                ps.executeUpdate()
            }
        }
    }

    // Runs a single-row query and decodes its first column, or returns null when no row matches.
    private fun <T> loadJson(
        sql: String,
        vararg params: String,
        decode: (String) -> T
    ): T? =
        withConnection { c ->
            c.prepareStatement(sql).use { ps ->
                params.forEachIndexed { index, value ->
                    ps.setString(index + 1, value)
                }

                // Only the first column of the first row is decoded; any further rows are ignored.
                ps.executeQuery().use { rs ->
                    if (!rs.next()) {
                        null
                    } else {
                        decode(rs.getString(1))
                    }
                }
            }
        }

    /**
     * Runs on the shared database; statements in separate calls are not atomic together unless the
     * caller opens a transaction around them.
     */
    private fun <T> withConnection(block: (Connection) -> T): T =
        db.withConnection(block)

    // ── Executive entitlements, subscriptions, mandates and profiles ─────────

    fun updateEntitlement(entitlement: ExecutiveEntitlement): Int =
        db.withConnection { c -> runEntitlementUpdate(entitlement, this, c) }

    /**
     * queryJsonRow returns Any?, so its result is cast back here; the decode lambda must produce
     * the same type as the cast, or the cast throws.
     */
    fun loadEntitlement(tenantId: String, entitlementId: String): ExecutiveEntitlement? = db.withConnection { c ->
        queryJsonRow(
            "SELECT entitlement_json FROM executive_entitlement WHERE tenant_id = ? AND entitlement_id = ?",
            arrayOf(tenantId, entitlementId), { decodeEntitlement(this, it) }, c,
        ) as ExecutiveEntitlement?
    }

    /**
     * Returns every entitlement of the tenant, decoded from JSON, in the database's order.
     */
    fun loadEntitlements(tenantId: String): List<ExecutiveEntitlement> =
        db.withConnection { c -> queryEntitlements(tenantId, this, c) }

    /**
     * The private row writers take this repository as an argument only to reach its json instance.
     */
    fun insertSubscription(subscription: SubscriptionRecord): Int =
        db.withConnection { c -> insertSubscriptionRow(subscription, this, c) }

    /**
     * Rewrites the status, updated_at and JSON of a subscription matched by tenant and id, and
     * returns the row count, which is 0 when nothing matched.
     */
    fun updateSubscription(subscription: SubscriptionRecord): Int =
        db.withConnection { c -> updateSubscriptionRow(subscription, this, c) }

    /**
     * Reads commercial_subscription, a different table from the tenant_subscription used by the
     * catalogue subscription methods above.
     */
    fun loadSubscription(tenantId: String, subscriptionId: String): SubscriptionRecord? = db.withConnection { c ->
        queryJsonRow(
            "SELECT subscription_json FROM commercial_subscription WHERE tenant_id = ? AND subscription_id = ?",
            arrayOf(tenantId, subscriptionId), { decodeSubscription(this, it) }, c,
        ) as SubscriptionRecord?
    }

    /** The executive's most recently created subscription in the tenant. */
    fun loadLatestSubscriptionForExecutive(tenantId: String, executiveId: String): SubscriptionRecord? = db.withConnection { c ->
        queryJsonRow(
            "SELECT subscription_json FROM commercial_subscription WHERE tenant_id = ? AND executive_id = ? ORDER BY created_at DESC, subscription_id DESC",
            arrayOf(tenantId, executiveId), { decodeLatestSubscription(this, it) }, c,
        ) as SubscriptionRecord?
    }

    /**
     * Returns the insert count; the mandate version is stored as an integer column beside the
     * JSON.
     */
    fun insertMandate(mandate: CustomerMandate): Int = db.withConnection { c -> insertMandateRow(mandate, this, c) }

    /**
     * Fetches by tenant and mandate id, and reads at most one row.
     */
    fun loadMandate(tenantId: String, mandateId: String): CustomerMandate? = db.withConnection { c ->
        queryJsonRow(
            "SELECT mandate_json FROM customer_mandate WHERE tenant_id = ? AND mandate_id = ?",
            arrayOf(tenantId, mandateId), { decodeMandate(this, it) }, c,
        ) as CustomerMandate?
    }

    /**
     * Returns the insert count; this class has no loader for autonomy profiles.
     */
    fun insertAutonomyProfile(profile: AutonomyProfile): Int =
        db.withConnection { c -> insertAutonomyProfileRow(profile, this, c) }

    /**
     * Appends one transition row; loadProvisioningHistory reads them back in the order that suits
     * the dialect.
     */
    fun insertProvisioningTransition(record: ProvisioningTransitionRecord): Int =
        db.withConnection { c -> insertTransitionRow(record, this, c) }

    fun loadProvisioningHistory(tenantId: String, executiveId: String): List<ProvisioningTransitionRecord> =
        db.withConnection { c -> queryProvisioningHistory(this, tenantId, executiveId, c) }

    /**
     * Several profiles may exist for one tenant; loadDesignPartnerProfile returns only the one
     * with the latest activated_at.
     */
    fun insertDesignPartnerProfile(profile: DesignPartnerProfile): Int =
        db.withConnection { c -> insertDesignPartnerRow(profile, this, c) }

    /** The tenant's most recently activated design partner profile. */
    fun loadDesignPartnerProfile(tenantId: String): DesignPartnerProfile? = db.withConnection { c ->
        queryJsonRow(
            "SELECT profile_json FROM design_partner_profile WHERE tenant_id = ? ORDER BY activated_at DESC",
            arrayOf(tenantId), { decodeDesignPartnerProfile(this, it) }, c,
        ) as DesignPartnerProfile?
    }

    // ── Commercial audit ─────────────────────────────────────────────────────

    fun insertCommercialAudit(tenantId: String, eventType: String, entityType: String, entityId: String, payloadJson: String): Int =
        db.withConnection { c -> insertAuditRow(tenantId, eventType, entityType, entityId, payloadJson, this, c) }

    /** Writes the audit row on the caller's connection, so it shares the caller's unit of work. */
    fun insertCommercialAuditOnConnection(
        conn: Connection,
        tenantId: String,
        actionType: String,
        objectType: String,
        objectId: String,
        payload: String,
    ): Int = insertAuditRow(tenantId, actionType, objectType, objectId, payload, this, conn)

    /** Audit rows of one aggregate as "eventType:payloadJson", oldest first. */
    fun loadCommercialAudit(tenantId: String, aggregateType: String, aggregateId: String): List<String> =
        db.withConnection { c -> queryAuditRows(tenantId, aggregateType, aggregateId, c) }

    /**
     * Sets only status and entitlement_json for the entitlement matched by tenant and id; validity
     * dates, environment and executive columns keep their inserted values.
     */
    private fun runEntitlementUpdate(
        entitlement: ExecutiveEntitlement,
        repository: CommercialRepository,
        c: Connection,
    ): Int = c.prepareStatement(
                """UPDATE executive_entitlement SET status = ?, entitlement_json = ?
               WHERE tenant_id = ? AND entitlement_id = ?""",
            ).use { ps ->
            ps.setString(1, entitlement.status.name)
            ps.setString(2, repository.json.encodeToString(ExecutiveEntitlement.serializer(), entitlement))
            ps.setString(3, entitlement.tenantId)
            ps.setString(4, entitlement.entitlementId)
            ps.executeUpdate()
        }

    private fun decodeEntitlement(repository: CommercialRepository, it: String): ExecutiveEntitlement =
        repository.json.decodeFromString(ExecutiveEntitlement.serializer(), it)

    /**
     * There is no ORDER BY, so rows come back in the database's order.
     */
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
                    while (rs.next()) {
                        add(repository.json.decodeFromString(ExecutiveEntitlement.serializer(), rs.getString(1)))
                    }
                }
            }
        }

    /**
     * "plan" is quoted because PLAN is a keyword in SQL. Both timestamps come from the record, not
     * from the clock.
     */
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
            ps.setString(6, subscription.createdAt.toString())
            ps.setString(7, subscription.updatedAt.toString())
            ps.setString(8, repository.json.encodeToString(SubscriptionRecord.serializer(), subscription))
            ps.executeUpdate()
        }

    /**
     * The updated_at column takes the current clock time rather than subscription.updatedAt, while
     * the JSON copy carries whatever updatedAt the record holds.
     */
    private fun updateSubscriptionRow(
        subscription: SubscriptionRecord,
        repository: CommercialRepository,
        c: Connection,
    ): Int = c.prepareStatement(
                """UPDATE commercial_subscription SET status = ?, updated_at = ?, subscription_json = ?
               WHERE tenant_id = ? AND subscription_id = ?""",
            ).use { ps ->
            ps.setString(1, subscription.status.name)
            ps.setString(2, Clock.System.now().toString())
            ps.setString(3, repository.json.encodeToString(SubscriptionRecord.serializer(), subscription))
            ps.setString(4, subscription.tenantId)
            ps.setString(5, subscription.subscriptionId)
            ps.executeUpdate()
        }

    /**
     * Both subscription decoders use the same serializer and the same json settings, so they
     * return the same result for the same text.
     */
    private fun decodeSubscription(repository: CommercialRepository, it: String): SubscriptionRecord =
        repository.json.decodeFromString(SubscriptionRecord.serializer(), it)

    private fun decodeLatestSubscription(repository: CommercialRepository, it: String): SubscriptionRecord =
        repository.json.decodeFromString(SubscriptionRecord.serializer(), it)

    /**
     * Returns the insert count; executive_instance_id and version are copied out of the mandate
     * into their own columns.
     */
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
            ps.setInt(4, mandate.version)
            ps.setString(5, repository.json.encodeToString(CustomerMandate.serializer(), mandate))
            ps.executeUpdate()
        }

    private fun decodeMandate(repository: CommercialRepository, it: String): CustomerMandate =
        repository.json.decodeFromString(CustomerMandate.serializer(), it)

    /**
     * level is stored by its enum name; granted_by, granted_at and version are copied from the
     * profile beside the JSON.
     */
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

    /**
     * from_state is NULL when the record has no prior state, and to_state is always written.
     */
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
        // Only one of the two fixed ORDER BY texts is spliced into the SQL; the tenant and
        // executive ids stay bound parameters.
        return c.prepareStatement(
            """SELECT transition_json FROM provisioning_transition
                   WHERE tenant_id = ? AND executive_id = ? $orderClause""".trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, executiveId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(repository.json.decodeFromString(ProvisioningTransitionRecord.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }

    /**
     * activated_at is written as ISO text, and loadDesignPartnerProfile sorts on that column.
     */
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

    /**
     * Each call gets a fresh random UUID, so writing the same event twice yields two rows.
     * content_hash is the 64-character lower-case hex SHA-256 of payloadJson exactly as passed, so
     * any difference in its bytes, even whitespace, changes the hash. occurred_at comes from the
     * clock at insert time.
     */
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
            ps.setString(7, repository.sha256(payloadJson))
            ps.setString(8, Clock.System.now().toString())
            ps.executeUpdate()
        }

    /**
     * Joins the type and the payload with a colon: an event CREATED with payload {"a":1} comes
     * back as CREATED:{"a":1}. Payloads may contain colons, so splitting at the first colon
     * recovers the type only when event types contain none. Rows with equal occurred_at have no
     * tie-break.
     */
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

    /**
     * maxRows = 1 caps the result at one row, so when a query has an ORDER BY, the sort decides
     * which row is decoded. For example, loadLatestSubscriptionForExecutive gets the newest
     * created_at, and the larger subscription_id wins a tie. Parameters are bound in array order
     * to placeholders 1 to n, and null is returned when nothing matches.
     */
    private fun queryJsonRow(
        sql: String,
        params: Array<String>,
        decode: (String) -> Any,
        c: Connection,
    ): Any? = c.prepareStatement(sql).use { ps ->
            ps.maxRows = 1
            params.forEachIndexed { index, p -> ps.setString(index + 1, p) }
            ps.executeQuery().use { rs -> if (rs.next()) decode(rs.getString(1)) else null }
        }

    /**
     * Masking with 0xff turns the signed byte into 0 to 255 before formatting, so every byte gives
     * exactly two digits. For example, byte -1 becomes 255 and prints ff, and byte 10 prints 0a.
     */
    private fun formatHexByte(it: Byte) = "%02x".format(it.toInt() and 0xff)
}
