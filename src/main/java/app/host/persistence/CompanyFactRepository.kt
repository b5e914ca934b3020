/*
 * Stores company facts as JSON documents keyed by tenant and fact id, also copying domain,
 * classification, freshness and observation time into their own columns. The copied columns serve
 * only as filters and sort keys; every read decodes fact_json alone, so callers get back exactly
 * the serialized fact. insertFact and updateFact therefore write both from the same object to keep
 * them in step, and every load is scoped to one tenant.
 */
package app.host.persistence

import app.shared.domain.CompanyFact
import app.shared.domain.FactClassification
import app.shared.domain.FinanceDomain
import kotlinx.serialization.json.Json

class CompanyFactRepository(private val db: Database) {

    /**
     * encodeDefaults writes fields left at their default values into fact_json, and
     * ignoreUnknownKeys lets stored JSON carrying keys that CompanyFact lacks still decode.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    fun insertFact(fact: CompanyFact) = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO company_fact(fact_id, tenant_id, domain, classification, freshness,
               observed_at, fact_json) VALUES(?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, fact.factId)
            ps.setString(2, fact.tenantId)
            ps.setString(3, fact.domain.name)
            ps.setString(4, fact.classification.name)
            ps.setString(5, fact.freshness.name)
            // observed_at is stored as Instant text, and the list loads sort on that text in
            // ascending order, oldest fact first.
            ps.setString(6, fact.observedAt.toString())
            ps.setString(7, json.encodeToString(CompanyFact.serializer(), fact))
            ps.executeUpdate()
        }
    }

    /**
     * domain and observed_at are rewritten along with fact_json, so the columns stay in step with
     * the stored fact for filtering and ordering.
     */
    fun updateFact(fact: CompanyFact) = db.withConnection { c ->
        c.prepareStatement(
            """UPDATE company_fact SET domain = ?, classification = ?, freshness = ?, observed_at = ?,
               fact_json = ? WHERE tenant_id = ? AND fact_id = ?"""
        ).use { ps ->
            ps.setString(1, fact.domain.name)
            ps.setString(2, fact.classification.name)
            ps.setString(3, fact.freshness.name)
            ps.setString(4, fact.observedAt.toString())
            ps.setString(5, json.encodeToString(CompanyFact.serializer(), fact))
            // tenantId and factId are only matched, never rewritten; a fact with no stored row
            // updates nothing, and no row is created.
            ps.setString(6, fact.tenantId)
            ps.setString(7, fact.factId)
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when the tenant has no row with that fact id.
     */
    fun loadFact(tenantId: String, factId: String): CompanyFact? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT fact_json FROM company_fact WHERE tenant_id = ? AND fact_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, factId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(CompanyFact.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * A null domain selects every domain for the tenant; the second placeholder exists only when a
     * domain is given, which is why its binding below is conditional.
     */
    fun loadFacts(tenantId: String, domain: FinanceDomain? = null): List<CompanyFact> = db.withConnection { c ->
        val sql = if (domain == null)
            "SELECT fact_json FROM company_fact WHERE tenant_id = ? ORDER BY observed_at ASC"
        else
            "SELECT fact_json FROM company_fact WHERE tenant_id = ? AND domain = ? ORDER BY observed_at ASC"
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, tenantId)
            if (domain != null) ps.setString(2, domain.name)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(json.decodeFromString(CompanyFact.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }

    /**
     * Uses the same decoding and ascending observed_at order as loadFacts but filters on the
     * classification column instead of domain; an empty list means no fact matched.
     */
    fun loadFactsByClassification(tenantId: String, classification: FactClassification): List<CompanyFact> =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT fact_json FROM company_fact WHERE tenant_id = ? AND classification = ? ORDER BY observed_at ASC"
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, classification.name)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(json.decodeFromString(CompanyFact.serializer(), rs.getString(1)))
                        }
                    }
                }
            }
        }
}
