package app.host.persistence

import app.shared.contracts.http.BillingMetricDto
import app.shared.contracts.http.BundleStatusDto
import app.shared.contracts.http.CatalogueVisibilityDto
import app.shared.contracts.http.CommercialOfferDto
import app.shared.contracts.http.CommercialPlanDto
import app.shared.contracts.http.ModuleBundleDto
import app.shared.contracts.http.OfferStatusDto
import app.shared.contracts.http.OfferTypeDto
import app.shared.contracts.http.PlanModuleInclusionDto
import app.shared.contracts.http.PlanStatusDto
import app.shared.contracts.http.PlanTierDto
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class CommercialRepository(private val db: Database) {

    /**
     * ignoreUnknownKeys lets stored JSON carry fields the DTOs lack without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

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
        visibility: CatalogueVisibilityDto,
        isPublic: Boolean,
        sortOrder: Int,
        startsAt: Instant?,
        endsAt: Instant?,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // created_at and updated_at both get the same instant. The return value is that instant,
        // so callers can build a DTO without reading the row back.
        c.prepareStatement(
            "INSERT INTO commercial_offer(id,module_id,name,description,offer_type,status,billing_metric," +
            "currency,monthly_amount_minor,annual_amount_minor,trial_days,included_quantity,usage_unit," +
            "visibility,is_public,sort_order,starts_at,ends_at,created_at,updated_at) " +
            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, moduleId); ps.setString(3, name)
            ps.setString(4, description); ps.setString(5, offerType.name)
            ps.setString(6, status.name); ps.setString(7, billingMetric.name)
            // A null currency or usage_unit is stored as SQL NULL through setString. The amounts
            // are in minor units, so 1999 means 19.99 in the currency.
            ps.setString(8, currency); ps.nullableLong(9, monthlyAmountMinor)
            ps.nullableLong(10, annualAmountMinor); ps.nullableInt(11, trialDays)
            ps.nullableLong(12, includedQuantity); ps.setString(13, usageUnit)
            // Booleans are stored as 1 or 0. The readers treat only 1 as true.
            ps.setString(14, visibility.name); ps.setInt(15, if (isPublic) 1 else 0)
            ps.setInt(16, sortOrder); ps.nullableInstant(17, startsAt)
            // Instants are stored as ISO-8601 text via toString. offerRow reads them back with
            // Instant.parse, so both sides must keep this format.
            ps.nullableInstant(18, endsAt); ps.setString(19, now.toString()); ps.setString(20, now.toString())
            ps.executeUpdate()
        }
        now
    }

    /**
     * This returns null when no row matches the id. It reads only the first row.
     */
    fun offerById(id: String): CommercialOfferDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_offer WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) offerRow(rs) else null }
        }
    }

    /**
     * Only ACTIVE and public offers are returned, in ascending sort_order. Ties between equal
     * sort_order values come back in no fixed order.
     */
    fun listPublishedOffers(): List<CommercialOfferDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_offer WHERE status='ACTIVE' AND is_public=1 ORDER BY sort_order").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(offerRow(rs)) } }
        }
    }

    fun offersForModule(moduleId: String): List<CommercialOfferDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM commercial_offer WHERE module_id=? AND status='ACTIVE' AND is_public=1 ORDER BY sort_order"
        ).use { ps ->
            ps.setString(1, moduleId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(offerRow(rs)) } }
        }
    }

    /** All offers regardless of status. */
    fun allOffers(): List<CommercialOfferDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_offer ORDER BY sort_order").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(offerRow(rs)) } }
        }
    }

    /**
     * The enum columns are read with valueOf, so a stored name that no longer matches a constant
     * throws here. Only a null billing_metric or visibility falls back, to UNLIMITED or PUBLIC.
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
        visibility: CatalogueVisibilityDto,
        currency: String?,
        monthlyAmountMinor: Long?,
        annualAmountMinor: Long?,
        trialDays: Int?,
        isPublic: Boolean,
        sortOrder: Int,
        memberModuleIds: List<String>,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // The bundle row is inserted before its members, and each statement runs on its own. If a
        // member insert throws, the bundle row is already written and keeps only the members
        // inserted so far.
        c.prepareStatement(
            "INSERT INTO module_bundle(id,key,name,description,status,visibility,currency," +
            "monthly_amount_minor,annual_amount_minor,trial_days,is_public,sort_order,created_at,updated_at) " +
            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, key); ps.setString(3, name); ps.setString(4, description)
            ps.setString(5, status.name); ps.setString(6, visibility.name); ps.setString(7, currency)
            ps.nullableLong(8, monthlyAmountMinor); ps.nullableLong(9, annualAmountMinor)
            ps.nullableInt(10, trialDays); ps.setInt(11, if (isPublic) 1 else 0)
            ps.setInt(12, sortOrder); ps.setString(13, now.toString()); ps.setString(14, now.toString())
            ps.executeUpdate()
        }
        // The member modules get sort_order 0,1,2… in list order, and bundleRow reads them back in
        // that order. INSERT OR IGNORE drops a repeated module id without error, so ["a","b","a"]
        // stores a at 0 and b at 1 only.
        memberModuleIds.forEachIndexed { idx, modId ->
            c.prepareStatement(
                "INSERT OR IGNORE INTO module_bundle_member(bundle_id,module_id,sort_order) VALUES(?,?,?)"
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, modId); ps.setInt(3, idx); ps.executeUpdate()
            }
        }
        now
    }

    fun bundleById(id: String): ModuleBundleDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_bundle WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) bundleRow(rs, c) else null }
        }
    }

    /**
     * The lookup is by key, not by id. If more than one row shares a key, only the first row
     * returned is used.
     */
    fun bundleByKey(key: String): ModuleBundleDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_bundle WHERE key=?").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs -> if (rs.next()) bundleRow(rs, c) else null }
        }
    }

    fun listPublishedBundles(): List<ModuleBundleDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM module_bundle WHERE status='ACTIVE' AND is_public=1 ORDER BY sort_order").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(bundleRow(rs, c)) } }
        }
    }

    /**
     * DISTINCT keeps a bundle that lists the same module more than once from appearing twice. The
     * same filter as listPublishedBundles applies: only ACTIVE and public bundles.
     */
    fun bundlesForModule(moduleId: String): List<ModuleBundleDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT DISTINCT b.* FROM module_bundle b " +
            "JOIN module_bundle_member m ON m.bundle_id=b.id " +
            "WHERE m.module_id=? AND b.status='ACTIVE' AND b.is_public=1 " +
            "ORDER BY b.sort_order"
        ).use { ps ->
            ps.setString(1, moduleId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(bundleRow(rs, c)) } }
        }
    }

    /**
     * The ResultSet is not advanced here. The caller must already have moved it to the row being
     * mapped.
     */
    private fun bundleRow(rs: ResultSet, c: java.sql.Connection): ModuleBundleDto {
        val id = rs.getString("id")
        // Each bundle row runs its own member query on the same connection, so a list of N bundles
        // costs N+1 queries. The member order follows the index written by createBundle.
        val memberIds = c.prepareStatement(
            "SELECT module_id FROM module_bundle_member WHERE bundle_id=? ORDER BY sort_order"
        ).use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { mrs -> buildList { while (mrs.next()) add(mrs.getString("module_id")) } }
        }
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

    // ── Plans ─────────────────────────────────────────────────────────────────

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
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        c.prepareStatement(
            "INSERT INTO commercial_plan(id,key,tier,name,description,status,currency," +
            "monthly_amount_minor,annual_amount_minor,is_default,sort_order,created_at,updated_at) " +
            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)"
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, key); ps.setString(3, tier.name)
            ps.setString(4, name); ps.setString(5, description); ps.setString(6, status.name)
            ps.setString(7, currency); ps.nullableLong(8, monthlyAmountMinor)
            ps.nullableLong(9, annualAmountMinor); ps.setInt(10, if (isDefault) 1 else 0)
            ps.setInt(11, sortOrder); ps.setString(12, now.toString()); ps.setString(13, now.toString())
            ps.executeUpdate()
        }
        // Inclusions are written after the plan row on the same connection. An empty list, which
        // is the default, stores none.
        moduleInclusions.forEach { inc -> insertPlanInclusion(c, inc) }
        now
    }

    fun planById(id: String): CommercialPlanDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_plan WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) planRow(rs, c) else null }
        }
    }

    /**
     * The lookup is by key. Only the first matching row is mapped.
     */
    fun planByKey(key: String): CommercialPlanDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_plan WHERE key=?").use { ps ->
            ps.setString(1, key)
            ps.executeQuery().use { rs -> if (rs.next()) planRow(rs, c) else null }
        }
    }

    /**
     * Published plans are only those with status ACTIVE. There is no visibility check here, unlike
     * listPublishedOffers.
     */
    fun listPublishedPlans(): List<CommercialPlanDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_plan WHERE status='ACTIVE' ORDER BY sort_order").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(planRow(rs, c)) } }
        }
    }

    /**
     * Plans are filtered on status alone. They have no is_public column, unlike offers and
     * bundles.
     */
    fun plansForModule(moduleId: String): List<CommercialPlanDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT DISTINCT p.* FROM commercial_plan p " +
            "JOIN plan_module_inclusion pmi ON pmi.plan_id=p.id " +
            "WHERE pmi.module_id=? AND p.status='ACTIVE' " +
            "ORDER BY p.sort_order"
        ).use { ps ->
            ps.setString(1, moduleId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(planRow(rs, c)) } }
        }
    }

}
