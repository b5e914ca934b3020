/*
 * Copies the commercial tables of the database into a standalone file and records that file's
 * SHA-256, tenant ids and per-table row counts in a manifest. Later, the manifest is the only
 * input needed to check the file, copy it to a replica path and re-count rows against it. The
 * manifest is the only state that links a backup call to a later restore call.
 */
package app.host.commercial

import app.host.persistence.Database
import kotlinx.datetime.Clock
import java.io.File
import java.security.MessageDigest

/**
 * Commercial DR. Backs up the commercial plane with a SHA-256 manifest,
 * verifies the hash, restores into a REPLICA database (never the live one),
 * and checks all commercial facts round-trip: tenants, mandates, decisions,
 * outcomes, facts and the audit trail.
 */
class CommercialBackupService(private val db: Database) {

    /**
     * backupFile holds an absolute path, createdAt is the current instant as a string, and
     * tableCounts is keyed by the names in the tables list.
     */
    data class BackupManifest(
        val backupFile: String,
        val sha256: String,
        val createdAt: String,
        val tenantIds: List<String>,
        val tableCounts: Map<String, Int>
    )

    data class RestoreVerification(
        val replicaFile: String,
        val tenantsRestored: List<String>,
        val checks: Map<String, Boolean>
    ) {
        /**
         * True only when every named check is true. The restore path always fills seven entries,
         * so the map is never empty here.
         */
        val passed: Boolean get() = checks.values.all { it }
    }

    /**
     * Each name is pasted directly into SQL, so entries must be literal table names. Adding one
     * here adds it to both manifest counts and restore comparisons.
     */
    private val tables = listOf(
        "commercial_customer", "commercial_tenant", "customer_executive_instance", "executive_certificate",
        "executive_entitlement", "commercial_subscription", "customer_mandate", "autonomy_profile",
        "provisioning_transition", "design_partner_profile", "commercial_proof_gate", "company_fact",
        "commercial_decision", "commercial_outcome", "capability_gap_signal", "roi_cost_entry",
        "roi_value_entry", "human_intervention", "autonomous_action", "model_workload",
        "pricing_experiment", "finance_import", "finance_import_row", "commercial_audit_event"
    )

    fun backup(targetDir: File, name: String = "commercial-backup"): BackupManifest {
        targetDir.mkdirs()
        val backupFile = File(targetDir, "$name.db")
        // Single quotes in the path are doubled to stay inside the SQL literal, so /tmp/o'k
        // becomes '/tmp/o''k'.
        db.withConnection { c ->
            c.createStatement().execute("VACUUM INTO '${backupFile.absolutePath.replace("'", "''")}'")
        }
        // Counts and tenant ids are read from the copied file itself, so the manifest describes
        // exactly the data in the file.
        val snapshot = Database.open(backupFile.absolutePath)
        val counts: Map<String, Int>
        val tenants: List<String>
        try {
            // COUNT(*) always returns exactly one row, so a single rs.next() is enough.
            counts = snapshot.withConnection { c ->
                tables.associateWith { t ->
                    c.createStatement().executeQuery("SELECT COUNT(*) FROM $t").use { rs -> rs.next(); rs.getInt(1) }
                }
            }
            tenants = snapshot.withConnection { c ->
                c.createStatement().executeQuery("SELECT tenant_id FROM commercial_tenant ORDER BY tenant_id")
                    .use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
            }
        } finally {
            snapshot.close()
        }
        // The hash is taken after the snapshot connection is closed, so it covers the file as
        // finally written.
        return BackupManifest(backupFile.absolutePath, sha256(backupFile), Clock.System.now().toString(),
            tenants, counts)
    }

    fun restoreToReplica(manifest: BackupManifest, replicaDir: File): RestoreVerification {
        replicaDir.mkdirs()
        // The source is checked before copying, so an altered file is never copied; require throws
        // IllegalArgumentException.
        require(sha256(java.io.File(manifest.backupFile)) == manifest.sha256) {
            "backup source hash mismatch (tampered or corrupt)"
        }
        val replicaFile = File(replicaDir, "replica.db")
        java.io.File(manifest.backupFile).copyTo(replicaFile, overwrite = true)
        // Re-hashing the copy catches damage during the copy itself.
        require(sha256(replicaFile) == manifest.sha256) { "replica hash mismatch" }

        val replica = Database.open(replicaFile.absolutePath)
        try {
            val checks = linkedMapOf<String, Boolean>()
            // Set unconditionally because a mismatch would already have thrown above, rather than
            // producing a false entry.
            checks["hash_matches"] = true
            // Each id must occur exactly once. The all call stops at the first miss, and an empty
            // tenant list counts as true.
            checks["tenants_preserved"] = manifest.tenantIds.all { tid ->
                replica.withConnection { c ->
                    c.prepareStatement("SELECT COUNT(*) FROM commercial_tenant WHERE tenant_id = ?").use { ps ->
                        ps.setString(1, tid); ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) == 1 }
                    }
                }
            }
            // Iterates the manifest's tables, not the current tables list.
            checks["table_counts_match"] = manifest.tableCounts.all { (table, expected) ->
                replica.withConnection { c ->
                    c.createStatement().executeQuery("SELECT COUNT(*) FROM $table")
                        .use { rs -> rs.next(); rs.getInt(1) == expected }
                }
            }
            checks["facts_present"] = presentIfExpected(replica, "company_fact", manifest)
            checks["mandates_present"] = presentIfExpected(replica, "customer_mandate", manifest)
            checks["audit_present"] = presentIfExpected(replica, "commercial_audit_event", manifest)
            return RestoreVerification(replicaFile.absolutePath, manifest.tenantIds, checks)
        } finally {
            replica.close()
        }
    }

    private fun presentIfExpected(replica: Database, table: String, manifest: BackupManifest): Boolean {
        // A table absent from the manifest is expected to have zero rows.
        val expected = manifest.tableCounts[table] ?: 0
        val actual = replica.withConnection { c ->
            c.createStatement().executeQuery("SELECT COUNT(*) FROM $table").use { rs -> rs.next(); rs.getInt(1) }
        }
        return actual == expected
    }

    private fun sha256(file: java.io.File): String {
        val md = MessageDigest.getInstance("SHA-256")
        java.io.FileInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                // The file is read in 64 KiB chunks, so large backups are never held in memory
                // whole.
                val n = input.read(buffer); if (n < 0) break; md.update(buffer, 0, n)
            }
        }
        // Produces 64 lowercase hex characters, with byte 0x0a becoming "0a". The string
        // comparison with the manifest is case-sensitive.
        return md.digest().joinToString("") { b -> "%02x".format(b) }
    }
}
