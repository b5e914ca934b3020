/*
 * Stores, looks up and revokes the rows that tie a hashed portal browser session to a control
 * plane account session. anchor filters only on the three-part key and expiry, not on status, so a
 * REVOKED anchor is still returned until it expires and callers must check status themselves. save
 * replaces by the same three-part key, while revoke works on the two-part key (user, browser
 * session) and so reaches every organisation context at once. Time comes from the injected
 * nowMillis clock, and COLUMNS fixes the column order that the SELECT, the INSERT and read all
 * share.
 */
package app.host.account

import app.host.persistence.Database
import java.sql.ResultSet

/** Hosted portal session anchors in `hosted_portal_session_anchor`; an expired anchor is never returned. */
class HostedAssessmentPortalSessionAnchorRepository(
    private val database: Database,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Matches all three key parts and requires expires_at_millis strictly greater than now, so a
     * row expiring at exactly now counts as gone. If several rows match, only the first one the
     * database returns is read.
     */
    fun anchor(userKeyHash: String, browserSessionHash: String, organisationContext: String): HostedAssessmentPortalSessionAnchor? =
        database.withConnection { c ->
            c.prepareStatement(
                "SELECT $COLUMNS FROM hosted_portal_session_anchor " +
                    "WHERE user_key_hash = ? AND browser_session_hash = ? AND organisation_context = ? AND expires_at_millis > ?",
            ).use { ps ->
                ps.setString(1, userKeyHash); ps.setString(2, browserSessionHash); ps.setString(3, organisationContext)
                // The clock is read when the query runs, not when the repository is built, so each
                // lookup uses the current time.
                ps.setLong(4, nowMillis())
                // No row gives null. Otherwise exactly one row is turned into an anchor through
                // read.
                ps.executeQuery().use { rs -> if (rs.next()) read(rs) else null }
            }
        }

    /** Stores [anchor], replacing any anchor for the same browser session and context. */
    fun save(anchor: HostedAssessmentPortalSessionAnchor) = database.transaction { c ->
        c.prepareStatement(
            "DELETE FROM hosted_portal_session_anchor WHERE user_key_hash = ? AND browser_session_hash = ? AND organisation_context = ?",
        ).use { ps ->
            ps.setString(1, anchor.userKeyHash); ps.setString(2, anchor.browserSessionHash); ps.setString(3, anchor.organisationContext)
            // Deleting before inserting makes save a replacement. Saving twice for the same user,
            // browser session and context leaves only the newer row, which keeps the single-row
            // read in anchor unambiguous.
            ps.executeUpdate()
        }
        // The insert runs on the same connection inside the same database.transaction call as the
        // delete above.
        c.prepareStatement(
            "INSERT INTO hosted_portal_session_anchor($COLUMNS) VALUES(?,?,?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, anchor.userKeyHash); ps.setString(2, anchor.browserSessionHash); ps.setString(3, anchor.organisationContext)
            // Parameter positions 1 to 9 must follow the column order in COLUMNS. Reordering
            // either one without the other writes values into the wrong columns.
            ps.setString(4, anchor.accountId); ps.setString(5, anchor.sessionFamilyId); ps.setString(6, anchor.deviceId)
            // The status is stored as the enum constant's name, which read later turns back into
            // the enum through valueOf.
            ps.setString(7, anchor.status.name); ps.setLong(8, anchor.createdAtMillis); ps.setLong(9, anchor.expiresAtMillis)
            // This runs even when the row it replaces had been revoked, so saving an anchor again
            // can make a REVOKED key ACTIVE again.
            ps.executeUpdate()
        }
    }

    /** Revokes every anchor of the browser session, in all organisation contexts. */
    fun revoke(userKeyHash: String, browserSessionHash: String): Int = database.withConnection { c ->
        c.prepareStatement(
            "UPDATE hosted_portal_session_anchor SET status = ? WHERE user_key_hash = ? AND browser_session_hash = ?",
        ).use { ps ->
            ps.setString(1, HostedAssessmentPortalAnchorStatus.REVOKED.name); ps.setString(2, userKeyHash); ps.setString(3, browserSessionHash)
            // Returns how many rows were changed, which is 0 when the browser session has no
            // anchors. Expiry is not checked, so expired rows are marked too.
            ps.executeUpdate()
        }
    }

    /**
     * A stored status that is not a known constant name, including null, reads as REVOKED. An
     * unreadable status therefore never comes back as ACTIVE.
     */
    private fun read(rs: ResultSet) = HostedAssessmentPortalSessionAnchor(
        userKeyHash = rs.getString("user_key_hash"),
        browserSessionHash = rs.getString("browser_session_hash"),
        organisationContext = rs.getString("organisation_context"),
        accountId = rs.getString("account_id"),
        sessionFamilyId = rs.getString("session_family_id"),
        deviceId = rs.getString("device_id"),
        status = runCatching { HostedAssessmentPortalAnchorStatus.valueOf(rs.getString("status")) }
            .getOrDefault(HostedAssessmentPortalAnchorStatus.REVOKED),
        createdAtMillis = rs.getLong("created_at_millis"),
        expiresAtMillis = rs.getLong("expires_at_millis"),
    )

    /**
     * Shared by the SELECT and the INSERT, so a column added here also needs a matching
     * placeholder and parameter in save, and a field in read.
     */
    private companion object {
        // The order here defines the meaning of each numbered parameter in save's INSERT.
        const val COLUMNS = "user_key_hash, browser_session_hash, organisation_context, account_id, session_family_id, " +
            "device_id, status, created_at_millis, expires_at_millis"
    }
}
