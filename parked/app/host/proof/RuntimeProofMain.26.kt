package app.host.proof

import app.host.commercial.CalderBaselineAnalysisService
import java.math.BigDecimal
import java.sql.Connection
import java.util.concurrent.atomic.AtomicLong
import kotlinx.datetime.Clock

object RuntimeProofMain {

    /** Advances the shared controllable clock by the given minutes and returns the new time in ms. */
    private fun advanceClock(clockMs: AtomicLong, minutes: Long): Long =
        clockMs.addAndGet(minutes * 60_000L)

    // ── Oracle verification ──────────────────────────────────────────────────────

    /**
     * Compares a CALDER figure to an expected value.
     * Records the result, the expected value, the variance and PASS to the proof output.
     */
    private fun compareOracle(
        name: String,
        actual: CalderBaselineAnalysisService.Figure,
        expected: BigDecimal,
    ): Boolean {
        // Requires exact BigDecimal equality, so scale counts: 1.50 does not equal 1.5 here,
        // unlike oracleCheck. An UNKNOWN figure always fails.
        val pass = !actual.unknown && actual.decimal() == expected
        // VARIANCE is actual minus expected, so 10.25 against an expected 10.00 records 0.25. It
        // reads "n/a" when the figure has no decimal value.
        record("oracle-$name",
            "CALDER_RESULT" to (actual.value ?: "UNKNOWN"),
            "EXPECTED_RESULT" to expected.toPlainString(),
            "VARIANCE" to (actual.decimal()?.subtract(expected)?.toPlainString() ?: "n/a"),
            "PASS" to pass.toString())
        return pass
    }

    /**
     * Checks a scenario figure against its expected value; a null expected value
     * means the figure must be UNKNOWN. Values are compared ignoring scale.
     */
    private fun oracleCheck(
        scenarioName: String,
        label: String,
        actual: CalderBaselineAnalysisService.Figure,
        expected: BigDecimal?,
    ): Boolean {
        // A null expected value passes only when the figure is UNKNOWN. A known figure then fails,
        // whatever its value.
        val pass = if (expected == null) {
            actual.unknown
        } else {
            // compareTo ignores scale, so 1.50 matches 1.5. If decimal() returns null, the
            // comparison yields null and the check fails.
            !actual.unknown && actual.decimal()?.compareTo(expected) == 0
        }
        record("calder-scenario-$scenarioName-oracle-$label",
            "CALDER_RESULT" to (actual.value ?: "UNKNOWN"),
            "EXPECTED" to (expected?.toPlainString() ?: "UNKNOWN"),
            "PASS" to pass.toString())
        return pass
    }

    /** Finds the tenant with the oldest subscription. */
    private fun findFirstTenant(conn: Connection): String? =
        conn.createStatement().executeQuery("SELECT tenant_id FROM commercial_subscription ORDER BY created_at ASC LIMIT 1").use { rs ->
            rs.next(); rs.getString(1)
        }

    /**
     * Counts only customers whose segment is exactly 'controlled'. COUNT(*) always returns one
     * row, so reading without checking next() is sound here.
     */
    private fun countControlledCustomers(conn: Connection): Int =
        conn.createStatement().executeQuery("SELECT COUNT(*) FROM commercial_customer WHERE segment = 'controlled'").use { rs ->
            rs.next(); rs.getInt(1)
        }

    /** Finds the oldest tenant other than the given one. */
    private fun findOtherTenant(aTenant: String, conn: Connection): String? =
        conn.prepareStatement("SELECT tenant_id FROM commercial_tenant WHERE tenant_id != ? ORDER BY created_at ASC LIMIT 1").use { ps ->
            ps.setString(1, aTenant); ps.executeQuery().use { rs -> rs.next(); rs.getString(1) }
        }

    /** Finds the tenant that owns a rendered artifact. */
    private fun findArtifactTenant(renderedId: String, conn: Connection): String? =
        conn.prepareStatement("SELECT tenant_id FROM rendered_artifact WHERE rendered_artifact_id = ?").use { ps ->
            ps.setString(1, renderedId); ps.executeQuery().use { rs -> rs.next(); rs.getString(1) }
        }

    /** Finds the tenant that owns a rendered FAQ artifact. */
    private fun findFaqArtifactTenant(renderedId: String, conn: Connection): String? =
        conn.prepareStatement("SELECT tenant_id FROM rendered_artifact WHERE rendered_artifact_id = ?").use { ps ->
            ps.setString(1, renderedId); ps.executeQuery().use { rs -> rs.next(); rs.getString(1) }
        }

    /** Find an idempotency key's stored result. */
    private fun findIdempotentResult(key: String, c: java.sql.Connection): String? =
        c.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { ps ->
            ps.setString(1, key); ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }

    /** Insert an idempotency key with its stored result. Returns rows affected. */
    private fun insertIdempotentResult(key: String, result: String, c: java.sql.Connection): Int =
        c.prepareStatement("INSERT INTO idempotency(key, result, created_at) VALUES(?, ?, ?)").use { ps ->
            ps.setString(1, key)
            ps.setString(2, result)
            // created_at holds the wall-clock instant as an ISO-8601 string from the system clock,
            // not from the controllable proof clock.
            ps.setString(3, Clock.System.now().toString())
            // The key column is inserted as given. A repeated key yields whatever the table's
            // constraints decide, and findIdempotentResult returns null when no row matches.
            ps.executeUpdate()
        }

    /**
     * Rows are joined with "\n" and no trailing newline, so an empty call yields an empty string.
     */
    private fun scenarioCsv(vararg lines: String): String =
        lines.joinToString("\n")

    private fun benchmarkCsvLines(vararg lines: String): String =
        lines.joinToString("\n")

}
