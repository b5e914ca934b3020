package app.host.persistence

import app.shared.contracts.http.BillingMetricDto
import app.shared.contracts.http.BundleStatusDto
import app.shared.contracts.http.CatalogueVisibilityDto
import app.shared.contracts.http.CommercialOfferDto
import app.shared.contracts.http.OfferStatusDto
import app.shared.contracts.http.OfferTypeDto
import app.shared.contracts.http.TrialStatusDto

import java.security.MessageDigest
import java.sql.Connection
import java.sql.Types
import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Persistence repository for commercial offers, module bundles and trial history.
 */
class CommercialRepository(private val db: Database) {

    /**
     * Unknown keys are ignored on decode so stored payloads with extra fields still load; defaults
     * are written out so decoded rows keep every field.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    // ── Rows ──────────────────────────────────────────────────────────────────

    data class TrialHistoryRow(
        val id: String, val tenantId: String, val offerId: String?, val moduleId: String,
        val subscriptionId: String, val startedAt: Instant, val trialEndsAt: Instant,
        val status: TrialStatusDto,
    )

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun <T> loadJsonRow(sql: String, vararg params: String, decode: (String) -> T): T? =
        db.withConnection { c ->
            c.prepareStatement(sql).use { ps ->
                params.forEachIndexed { i, p -> ps.setString(i + 1, p) }
                // Only the first matching row is decoded; no row gives null without calling
                // decode.
                ps.executeQuery().use { rs -> if (rs.next()) decode(rs.getString("payload_json")) else null }
            }
        }

    // Lower-case hex digest of the UTF-8 bytes of the input.
    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // ── Offers and module bundles ────────────────────────────────────────────

    fun createOffer(
        moduleId: String, name: String, description: String,
        offerType: OfferTypeDto, status: OfferStatusDto, billingMetric: BillingMetricDto,
        currency: String?, monthlyAmountMinor: Long?, annualAmountMinor: Long?,
        trialDays: Int?, includedQuantity: Long?, usageUnit: String?,
        visibility: CatalogueVisibilityDto, isPublic: Boolean, sortOrder: Int,
        startsAt: Instant?, endsAt: Instant?,
    ): String {
        // The id is generated here, not by the database, so the caller gets it back without a
        // second query.
        val id = UUID.randomUUID().toString()
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            c.prepareStatement(
                "INSERT INTO commercial_offer(id, module_id, name, description, offer_type, status,\n               billing_metric, currency, monthly_amount_minor, annual_amount_minor, trial_days,\n               included_quantity, usage_unit, visibility, is_public, sort_order, starts_at, ends_at,\n               created_at, updated_at)\n               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, moduleId); ps.setString(3, name)
                ps.setString(4, description); ps.setString(5, offerType.name); ps.setString(6, status.name)
                ps.setString(7, billingMetric.name)
                // Optional columns are bound as typed SQL NULL rather than skipped, so every one
                // of the twenty placeholders is always set.
                if (currency != null) ps.setString(8, currency) else ps.setNull(8, Types.VARCHAR)
                if (monthlyAmountMinor != null) ps.setLong(9, monthlyAmountMinor) else ps.setNull(9, Types.BIGINT)
                if (annualAmountMinor != null) ps.setLong(10, annualAmountMinor) else ps.setNull(10, Types.BIGINT)
                if (trialDays != null) ps.setInt(11, trialDays) else ps.setNull(11, Types.INTEGER)
                if (includedQuantity != null) ps.setLong(12, includedQuantity) else ps.setNull(12, Types.BIGINT)
                if (usageUnit != null) ps.setString(13, usageUnit) else ps.setNull(13, Types.VARCHAR)
                // The flag is stored as an integer 1 or 0, the form the is_public ordering in
                // offersForModule relies on.
                ps.setString(14, visibility.name); ps.setInt(15, if (isPublic) 1 else 0)
                ps.setInt(16, sortOrder)
                // Instants are stored as their ISO-8601 text, the same form used for created_at
                // and updated_at.
                if (startsAt != null) ps.setString(17, startsAt.toString()) else ps.setNull(17, Types.VARCHAR)
                if (endsAt != null) ps.setString(18, endsAt.toString()) else ps.setNull(18, Types.VARCHAR)
                // created_at and updated_at share one timestamp taken before the insert, so a new
                // row starts with them equal.
                ps.setString(19, now); ps.setString(20, now)
                ps.executeUpdate()
            }
            // The block's result is discarded; only the generated id is returned.
            Clock.System.now()
        }
        return id
    }

    /**
     * Returns null when no offer has this id.
     */
    fun offerById(id: String): CommercialOfferDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_offer WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) offerRow(rs) else null }
        }
    }

    /**
     * Only rows whose status text equals PUBLISHED are returned, which matches how createOffer
     * stores the enum name.
     */
    fun listPublishedOffers(): List<CommercialOfferDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_offer WHERE status='PUBLISHED' ORDER BY sort_order, created_at")
            .use { ps -> ps.executeQuery().use { rs -> buildList { while (rs.next()) add(offerRow(rs)) } } }
    }

    /**
     * Public offers sort ahead of non-public ones, because is_public is stored as 1 or 0 and
     * sorted descending; ties then fall back to sort_order and creation time.
     */
    fun offersForModule(moduleId: String): List<CommercialOfferDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_offer WHERE module_id=? AND status='PUBLISHED' ORDER BY is_public DESC, sort_order, created_at").use { ps ->
            ps.setString(1, moduleId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(offerRow(rs)) } }
        }
    }

    /**
     * Lists offers of every status, drafts and retired ones included, oldest first.
     */
    fun allOffers(): List<CommercialOfferDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM commercial_offer ORDER BY created_at")
            .use { ps -> ps.executeQuery().use { rs -> buildList { while (rs.next()) add(offerRow(rs)) } } }
    }

    /**
     * The bundle key column is quoted because key is a reserved word in some SQL dialects.
     */
    fun createBundle(
        key: String, name: String, description: String, status: BundleStatusDto,
        visibility: CatalogueVisibilityDto, currency: String?,
        monthlyAmountMinor: Long?, annualAmountMinor: Long?, trialDays: Int?,
        isPublic: Boolean, sortOrder: Int, memberModuleIds: List<String>,
    ): String {
        val id = UUID.randomUUID().toString()
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            c.prepareStatement(
                "INSERT INTO module_bundle(id, \"key\", name, description, status, visibility, currency,\n               monthly_amount_minor, annual_amount_minor, trial_days, is_public, sort_order,\n               created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, key); ps.setString(3, name)
                ps.setString(4, description); ps.setString(5, status.name); ps.setString(6, visibility.name)
                if (currency != null) ps.setString(7, currency) else ps.setNull(7, Types.VARCHAR)
                if (monthlyAmountMinor != null) ps.setLong(8, monthlyAmountMinor) else ps.setNull(8, Types.BIGINT)
                if (annualAmountMinor != null) ps.setLong(9, annualAmountMinor) else ps.setNull(9, Types.BIGINT)
                if (trialDays != null) ps.setInt(10, trialDays) else ps.setNull(10, Types.INTEGER)
                ps.setInt(11, if (isPublic) 1 else 0); ps.setInt(12, sortOrder)
                ps.setString(13, now); ps.setString(14, now)
                ps.executeUpdate()
            }

            // Duplicate module ids collapse to one member row on both dialects, and the first
            // occurrence's index wins as sort_order, e.g. [a, b, a] stores a=0, b=1.
            val memberSql = when (db.hostDialect) {
                Dialect.SQLITE ->
                    "INSERT OR IGNORE INTO module_bundle_member(bundle_id, module_id, sort_order) VALUES(?,?,?)"
                // HOLDLOCK keeps the match and the insert under one range lock, so two concurrent
                // inserts of the same pair cannot both see "not matched".
                Dialect.HOSTED_TSQL ->
                    """MERGE INTO module_bundle_member WITH (HOLDLOCK) AS target
                   USING (VALUES (?,?,?)) AS source(bundle_id, module_id, sort_order)
                   ON target.bundle_id = source.bundle_id AND target.module_id = source.module_id
                   WHEN NOT MATCHED THEN INSERT (bundle_id, module_id, sort_order)
                   VALUES (source.bundle_id, source.module_id, source.sort_order);"""
            }
            // Members are written one statement each on the same connection as the bundle row, so
            // sort_order follows list position starting at zero, and an empty list leaves the
            // bundle with no members.
            memberModuleIds.forEachIndexed { idx, moduleId ->
                c.prepareStatement(memberSql)
                    .use { ps -> ps.setString(1, id); ps.setString(2, moduleId); ps.setInt(3, idx); ps.executeUpdate() }
            }
            Clock.System.now()
        }
        return id
    }

}
