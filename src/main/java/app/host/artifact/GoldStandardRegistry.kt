package app.host.artifact

import app.host.persistence.Database
import app.shared.domain.GoldStandardClasses
import app.shared.domain.GoldStandardStatus
import kotlinx.datetime.Instant

/**
 * Governed gold-standard references per artifact class and version. A class starts as a DRAFT and
 * is usable as a reference only once a named approver has APPROVED a version.
 */
class GoldStandardRegistry(
    private val db: Database,
    private val clock: () -> Instant,
) {
    data class Entry(
        val artifactClass: String,
        val version: Int,
        val status: GoldStandardStatus,
        val approvedBy: String?,
        val approvedAt: Instant?,
        val updatedAt: Instant,
    )

    /** Registers version 1 of every known class as a DRAFT where the class has no entry yet. */
    fun initialise() {
        /**
         * Only these two classes are seeded here; any other class gets an entry only through
         * approve.
         */
        for (artifactClass in listOf(GoldStandardClasses.GS_01, GoldStandardClasses.GS_02)) {
            // Only a class with no entry at all is seeded, so rerunning this keeps any approved or
            // later version.
            if (current(artifactClass) == null) {
                db.execute(
                    "INSERT INTO gold_standard(artifact_class, version, status, approved_by, approved_at, updated_at) VALUES(?,?,?,?,?,?)",
                    listOf(artifactClass, 1, GoldStandardStatus.DRAFT.name, null, null, clock().toString()),
                )
            }
        }
    }

    /** The highest registered version of [artifactClass], or null when it has none. */
    fun current(artifactClass: String): Entry? = db.queryList(
        "SELECT artifact_class, version, status, approved_by, approved_at, updated_at FROM gold_standard " +
            "WHERE artifact_class = ? ORDER BY version DESC",
        listOf(artifactClass),
    ) { rs ->
        Entry(
            rs.getString(1), rs.getInt(2), GoldStandardStatus.valueOf(rs.getString(3)), rs.getString(4),
            rs.getString(5)?.let(Instant::parse), Instant.parse(rs.getString(6)),
        )
    }.firstOrNull()

    /** Approves [version] of [artifactClass]; any other approved version of the class is retired. */
    fun approve(artifactClass: String, version: Int, approvedBy: String): Entry {
        require(approvedBy.isNotBlank()) { "a gold standard needs a named approver" }
        val now = clock().toString()
        // Retiring and approving run in one transaction, so a failed approval leaves the earlier
        // approved version in place.
        db.transaction {
            // Skips [version] itself; the next statement sets it to APPROVED either way.
            db.execute(
                "UPDATE gold_standard SET status = ?, updated_at = ? WHERE artifact_class = ? AND version <> ? AND status = ?",
                listOf(GoldStandardStatus.RETIRED.name, now, artifactClass, version, GoldStandardStatus.APPROVED.name),
            )
            val updated = db.execute(
                "UPDATE gold_standard SET status = ?, approved_by = ?, approved_at = ?, updated_at = ? WHERE artifact_class = ? AND version = ?",
                listOf(GoldStandardStatus.APPROVED.name, approvedBy, now, now, artifactClass, version),
            )
            // Approving a version that was never registered creates it directly as APPROVED.
            if (updated == 0) {
                db.execute(
                    "INSERT INTO gold_standard(artifact_class, version, status, approved_by, approved_at, updated_at) VALUES(?,?,?,?,?,?)",
                    listOf(artifactClass, version, GoldStandardStatus.APPROVED.name, approvedBy, now, now),
                )
            }
        }
        // Built from the values just written rather than re-read; now is parsed back from its
        // string form.
        return Entry(artifactClass, version, GoldStandardStatus.APPROVED, approvedBy, Instant.parse(now), Instant.parse(now))
    }
}
