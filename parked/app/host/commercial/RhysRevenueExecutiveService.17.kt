package app.host.commercial

import java.sql.Connection
import kotlinx.serialization.json.Json

/**
 * Application service for commercial accounts, stakeholder contacts and inbound leads.
 *
 * Rows are stored per tenant; every lookup and update is scoped by the tenant id, and the full
 * record is kept as a JSON column next to the indexed fields.
 */
internal class RhysRevenueExecutiveService(
    private val auth: AuthApi,
    private val json: Json,
) {

    // ── JDBC helpers ──────────────────────────────────────────────────────────

    // Update first; insert only when no row exists yet for this account and tenant.
    private fun saveAccountOn(account: RhysCommercialAccount, payload: String, conn: Connection) {
        // executeUpdate returns the matched row count, so 0 means no row exists for this account
        // in this tenant and the insert below runs; the update is not atomic with the insert, so
        // two concurrent first saves can both see 0 and both try to insert.
        val updated = conn.prepareStatement(
            """UPDATE rhys_commercial_account
               SET customer_id = ?, legal_name = ?, display_name = ?, segment = ?, industry = ?,
                   country = ?, website = ?, account_status = ?, icp_fit_score = ?, readiness_score = ?,
                   relationship_warmth = ?, current_footprint_summary = ?, expansion_potential_minor = ?,
                   currency = ?, owner_id = ?, data_classification = ?, source_ref = ?, updated_at = ?,
                   account_json = ?
               WHERE account_id = ? AND tenant_id = ?""",
        ).use { ps ->
            ps.setString(1, account.customerId)
            ps.setString(2, account.legalName)
            ps.setString(3, account.displayName)
            ps.setString(4, account.segment)
            ps.setString(5, account.industry)
            ps.setString(6, account.country)
            ps.setString(7, account.website)
            ps.setString(8, account.accountStatus)
            ps.setLong(9, account.icpFitScore)
            ps.setLong(10, account.readinessScore)
            ps.setString(11, account.relationshipWarmth)
            ps.setString(12, account.currentFootprintSummary)
            ps.setLong(13, account.expansionPotentialMinor)
            ps.setString(14, account.currency)
            ps.setString(15, account.ownerId)
            // Classification is stored by enum constant name, so renaming a constant breaks
            // matching against rows already written.
            ps.setString(16, account.dataClassification.name)
            ps.setString(17, account.sourceRef)
            ps.setString(18, account.updatedAt)
            // The JSON payload is passed in rather than encoded here, so callers must keep it in
            // step with the indexed columns; loads read only this column back.
            ps.setString(19, payload)
            ps.setString(20, account.accountId)
            ps.setString(21, account.tenantId)
            ps.executeUpdate()
        }
        // Matching on both account_id and tenant_id means an id that exists only under another
        // tenant also reads as 0 here, and the insert then attempts a second row with the same
        // account_id.
        if (updated == 0) {
            conn.prepareStatement(
                """INSERT INTO rhys_commercial_account(
                       account_id, tenant_id, customer_id, legal_name, display_name, segment, industry,
                       country, website, account_status, icp_fit_score, readiness_score, relationship_warmth,
                       current_footprint_summary, expansion_potential_minor, currency, owner_id,
                       data_classification, source_ref, created_at, updated_at, account_json
                   ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, account.accountId)
                ps.setString(2, account.tenantId)
                ps.setString(3, account.customerId)
                ps.setString(4, account.legalName)
                ps.setString(5, account.displayName)
                ps.setString(6, account.segment)
                ps.setString(7, account.industry)
                ps.setString(8, account.country)
                ps.setString(9, account.website)
                ps.setString(10, account.accountStatus)
                ps.setLong(11, account.icpFitScore)
                ps.setLong(12, account.readinessScore)
                ps.setString(13, account.relationshipWarmth)
                ps.setString(14, account.currentFootprintSummary)
                ps.setLong(15, account.expansionPotentialMinor)
                ps.setString(16, account.currency)
                ps.setString(17, account.ownerId)
                ps.setString(18, account.dataClassification.name)
                ps.setString(19, account.sourceRef)
                ps.setString(20, account.createdAt)
                ps.setString(21, account.updatedAt)
                ps.setString(22, payload)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Rows come back newest update first; the columns other than account_json are not read back,
     * so the returned objects reflect the stored JSON alone.
     */
    private fun loadAccountsOn(tenantId: String, conn: Connection): List<RhysCommercialAccount> =
        conn.prepareStatement(
            "SELECT account_json FROM rhys_commercial_account WHERE tenant_id = ? ORDER BY updated_at DESC",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // A row whose JSON no longer decodes into the current class throws here
                        // and aborts the whole list rather than skipping that row; an empty tenant
                        // yields an empty list.
                        add(json.decodeFromString<RhysCommercialAccount>(rs.getString(1)))
                    }
                }
            }
        }

    // Update first; insert only when no row exists yet for this contact and tenant.
    private fun saveContactOn(contact: RhysStakeholderContact, payload: String, conn: Connection) {
        // Same update-then-insert pattern as accounts, with the same race between the two
        // statements when a contact is first saved concurrently.
        val updated = conn.prepareStatement(
            """UPDATE rhys_stakeholder_contact
               SET full_name = ?, title = ?, email = ?, stakeholder_role = ?, influence_level = ?,
                   engagement_status = ?, last_contacted_at = ?, data_classification = ?,
                   updated_at = ?, contact_json = ?
               WHERE contact_id = ? AND tenant_id = ?""",
        ).use { ps ->
            ps.setString(1, contact.fullName)
            ps.setString(2, contact.title)
            ps.setString(3, contact.email)
            // Stakeholder role is stored by enum name, like the classification.
            ps.setString(4, contact.stakeholderRole.name)
            ps.setString(5, contact.influenceLevel)
            ps.setString(6, contact.engagementStatus)
            ps.setString(7, contact.lastContactedAt)
            ps.setString(8, contact.dataClassification.name)
            ps.setString(9, contact.updatedAt)
            ps.setString(10, payload)
            ps.setString(11, contact.contactId)
            ps.setString(12, contact.tenantId)
            ps.executeUpdate()
        }
        if (updated == 0) {
            conn.prepareStatement(
                """INSERT INTO rhys_stakeholder_contact(
                       contact_id, tenant_id, account_id, full_name, title, email, stakeholder_role,
                       influence_level, engagement_status, last_contacted_at, data_classification,
                       created_at, updated_at, contact_json
                   ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, contact.contactId)
                ps.setString(2, contact.tenantId)
                ps.setString(3, contact.accountId)
                ps.setString(4, contact.fullName)
                ps.setString(5, contact.title)
                ps.setString(6, contact.email)
                ps.setString(7, contact.stakeholderRole.name)
                ps.setString(8, contact.influenceLevel)
                ps.setString(9, contact.engagementStatus)
                ps.setString(10, contact.lastContactedAt)
                ps.setString(11, contact.dataClassification.name)
                ps.setString(12, contact.createdAt)
                ps.setString(13, contact.updatedAt)
                ps.setString(14, payload)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Contacts are listed oldest first by creation time, unlike accounts and leads, which list
     * most recent first.
     */
    private fun loadContactsOn(tenantId: String, conn: Connection): List<RhysStakeholderContact> =
        conn.prepareStatement(
            "SELECT contact_json FROM rhys_stakeholder_contact WHERE tenant_id = ? ORDER BY created_at ASC",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // Decoding failures propagate and end the load, as for accounts.
                        add(json.decodeFromString<RhysStakeholderContact>(rs.getString(1)))
                    }
                }
            }
        }

    // Update first; insert only when no row exists yet for this lead and tenant.
    private fun saveLeadOn(lead: RhysInboundLead, payload: String, conn: Connection) {
        // Same update-then-insert pattern; unlike contacts, the UPDATE also rewrites account_id,
        // so a lead can be re-linked to another account or converted after capture.
        val updated = conn.prepareStatement(
            """UPDATE rhys_inbound_lead
               SET account_id = ?, company_name = ?, contact_name = ?, contact_email = ?,
                   source_channel = ?, intent_signal = ?, recommended_offer_key = ?,
                   qualification_score = ?, status = ?, converted_opportunity_id = ?,
                   data_classification = ?, updated_at = ?, lead_json = ?
               WHERE lead_id = ? AND tenant_id = ?""",
        ).use { ps ->
            ps.setString(1, lead.accountId)
            ps.setString(2, lead.companyName)
            ps.setString(3, lead.contactName)
            ps.setString(4, lead.contactEmail)
            ps.setString(5, lead.sourceChannel)
            ps.setString(6, lead.intentSignal)
            ps.setString(7, lead.recommendedOfferKey)
            // Scores are bound as longs; setLong cannot carry null, so these fields must always
            // hold a number.
            ps.setLong(8, lead.qualificationScore)
            ps.setString(9, lead.status)
            ps.setString(10, lead.convertedOpportunityId)
            ps.setString(11, lead.dataClassification.name)
            ps.setString(12, lead.updatedAt)
            ps.setString(13, payload)
            ps.setString(14, lead.leadId)
            ps.setString(15, lead.tenantId)
            ps.executeUpdate()
        }
        // capturedAt is written only on this first insert; later saves keep the stored capture
        // time, which drives the load order.
        if (updated == 0) {
            conn.prepareStatement(
                """INSERT INTO rhys_inbound_lead(
                       lead_id, tenant_id, account_id, company_name, contact_name, contact_email,
                       source_channel, intent_signal, recommended_offer_key, qualification_score,
                       status, converted_opportunity_id, data_classification, captured_at, updated_at, lead_json
                   ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, lead.leadId)
                ps.setString(2, lead.tenantId)
                ps.setString(3, lead.accountId)
                ps.setString(4, lead.companyName)
                ps.setString(5, lead.contactName)
                ps.setString(6, lead.contactEmail)
                ps.setString(7, lead.sourceChannel)
                ps.setString(8, lead.intentSignal)
                ps.setString(9, lead.recommendedOfferKey)
                ps.setLong(10, lead.qualificationScore)
                ps.setString(11, lead.status)
                ps.setString(12, lead.convertedOpportunityId)
                ps.setString(13, lead.dataClassification.name)
                ps.setString(14, lead.capturedAt)
                ps.setString(15, lead.updatedAt)
                ps.setString(16, payload)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Leads are listed by capture time, newest first, so later edits do not reorder them.
     */
    private fun loadLeadsOn(tenantId: String, conn: Connection): List<RhysInboundLead> =
        conn.prepareStatement(
            "SELECT lead_json FROM rhys_inbound_lead WHERE tenant_id = ? ORDER BY captured_at DESC",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // One undecodable lead row fails the entire tenant load.
                        add(json.decodeFromString<RhysInboundLead>(rs.getString(1)))
                    }
                }
            }
        }

}
