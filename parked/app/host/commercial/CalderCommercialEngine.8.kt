package app.host.commercial

import kotlin.math.roundToLong
import kotlinx.serialization.json.Json

class CalderCommercialEngine {
    /**
     * ignoreUnknownKeys lets stored JSON carrying extra fields still decode. encodeDefaults writes
     * every field, so stored JSON does not depend on later default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private fun reverseImport(
        updatedBatch: StoredImportBatch,
        tenantId: String,
        importId: String,
        conn: java.sql.Connection
    ): Int {
        conn.prepareStatement(
            "UPDATE finance_import SET import_json = ? WHERE tenant_id = ? AND import_id = ?"
        ).use { ps ->
            ps.setString(1, json.encodeToString(StoredImportBatch.serializer(), updatedBatch))
            ps.setString(2, tenantId); ps.setString(3, importId); ps.executeUpdate()
        }
        // The returned count is only the number of deleted row records. The header stays, holding
        // the updated batch JSON written just above.
        return conn.prepareStatement("DELETE FROM finance_import_row WHERE tenant_id = ? AND import_id = ?").use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, importId); ps.executeUpdate()
        }
    }

    private fun persistImportBatch(
        batch: StoredImportBatch,
        importId: String,
        tenantId: String,
        now: String,
        encodedBatch: String,
        conn: java.sql.Connection
    ) {
        // The header is written before the rows, and its imported_rows count comes from
        // batch.rows.size, so an empty batch stores 0.
        val updatedBatchRows = conn.prepareStatement(
            """
            UPDATE finance_import
            SET tenant_id = ?, file_name = ?, file_hash = ?, imported_rows = ?, rejected_rows = 0, threat_rows = 0, imported_at = ?, import_json = ?
            WHERE import_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, batch.history.fileName)
            ps.setString(3, importId)
            ps.setInt(4, batch.rows.size)
            ps.setString(5, now)
            ps.setString(6, encodedBatch)
            ps.setString(7, importId)
            ps.executeUpdate()
        }
        // A zero update count means no header row exists for this importId yet, so one is inserted
        // with the same values.
        if (updatedBatchRows == 0) {
            conn.prepareStatement(
                """
                INSERT INTO finance_import
                (import_id, tenant_id, file_name, file_hash, imported_rows, rejected_rows, threat_rows, imported_at, import_json)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, importId)
                ps.setString(2, tenantId)
                ps.setString(3, batch.history.fileName)
                ps.setString(4, importId)
                ps.setInt(5, batch.rows.size)
                ps.setInt(6, 0)
                ps.setInt(7, 0)
                ps.setString(8, now)
                ps.setString(9, encodedBatch)
                ps.executeUpdate()
            }
        }
        // Each row is upserted under a key built from the import id, row number and the first 12
        // characters of the fingerprint, for example "imp7:r3:" plus 12 hash characters, so saving
        // the same batch again overwrites its rows instead of adding more.
        batch.rows.forEach { row ->
            val sourceRef = "$importId:r${row.rowNumber}:${row.rowFingerprint.take(12)}"
            val encodedRow = json.encodeToString(CalderPreviewRowDto.serializer(), row)
            // The row is matched on tenant and source ref only, so the update also moves an
            // existing row under this importId.
            val updatedRow = conn.prepareStatement(
                """
                UPDATE finance_import_row
                SET import_id = ?, row_hash = ?, imported_at = ?, row_json = ?
                WHERE tenant_id = ? AND source_ref = ?
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, importId)
                ps.setString(2, row.rowFingerprint)
                ps.setString(3, now)
                ps.setString(4, encodedRow)
                ps.setString(5, tenantId)
                ps.setString(6, sourceRef)
                ps.executeUpdate()
            }
            // Insert only when the update matched nothing. This update-then-insert pair is not
            // atomic, so two concurrent saves of the same row can both insert.
            if (updatedRow == 0) {
                conn.prepareStatement(
                    """
                    INSERT INTO finance_import_row
                    (tenant_id, source_ref, import_id, row_hash, imported_at, row_json)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """.trimIndent(),
                ).use { ps ->
                    ps.setString(1, tenantId)
                    ps.setString(2, sourceRef)
                    ps.setString(3, importId)
                    ps.setString(4, row.rowFingerprint)
                    ps.setString(5, now)
                    ps.setString(6, encodedRow)
                    ps.executeUpdate()
                }
            }
        }
    }

    private fun loadImportBatch(
        tenantId: String,
        importId: String,
        conn: java.sql.Connection
    ): StoredImportBatch? {
        return conn.prepareStatement("SELECT import_json FROM finance_import WHERE tenant_id = ? AND import_id = ?").use { ps ->
            ps.setString(1, tenantId); ps.setString(2, importId); ps.executeQuery().use { rs ->
            if (rs.next()) {
                // Unparseable JSON returns null, so callers cannot tell a corrupt batch from a
                // missing one.
                runCatching { json.decodeFromString(StoredImportBatch.serializer(), rs.getString("import_json")) }.getOrNull()
            } else {
                null
            }
        }
        }
    }

    private fun loadAllBatches(tenantId: String, conn: java.sql.Connection): List<StoredImportBatch> {
        return conn.prepareStatement("SELECT import_json FROM finance_import WHERE tenant_id = ? ORDER BY imported_at DESC").use { ps ->
            ps.setString(1, tenantId); ps.executeQuery().use { rs ->
            buildList {
                // Rows whose JSON fails to decode are skipped without error, so the list can be
                // shorter than the table. Order is newest first by imported_at as stored.
                while (rs.next()) {
                    val raw = rs.getString("import_json")
                    val decoded = runCatching {
                        json.decodeFromString(StoredImportBatch.serializer(), raw)
                    }.getOrNull()
                    if (decoded != null) {
                        add(decoded)
                    }
                }
            }
        }
        }
    }

    /**
     * The executive_instance_id filter limits the delete to scenario records, so other decisions
     * with the same id are never removed. Returns the number of deleted rows, 0 if none matched.
     */
    private fun deleteScenario(tenantId: String, scenarioId: String, conn: java.sql.Connection): Int {
        return conn.prepareStatement(
            "DELETE FROM commercial_decision WHERE tenant_id = ? AND decision_id = ? AND executive_instance_id = 'calder-scenario'",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, scenarioId)
            ps.executeUpdate()
        }
    }

    private fun persistCustomScenario(
        tenantId: String,
        scenario: CalderScenarioDto,
        encoded: String,
        conn: java.sql.Connection
    ) {
        // Upsert keyed on decision_id. The update also resets executive_instance_id to the
        // scenario tag.
        val updated = conn.prepareStatement(
            """
            UPDATE commercial_decision
            SET tenant_id = ?, executive_instance_id = 'calder-scenario', decided_at = ?, decision_json = ?
            WHERE decision_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, scenario.updatedAt)
            ps.setString(3, encoded)
            ps.setString(4, scenario.scenarioId)
            ps.executeUpdate()
        }
        // No existing decision with this id, so a new scenario record is inserted.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO commercial_decision
                (decision_id, tenant_id, executive_instance_id, decided_at, decision_json)
                VALUES (?, ?, 'calder-scenario', ?, ?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, scenario.scenarioId)
                ps.setString(2, tenantId)
                ps.setString(3, scenario.updatedAt)
                ps.setString(4, encoded)
                ps.executeUpdate()
            }
        }
    }

    private fun loadStoredCustomScenarios(
        tenantId: String,
        conn: java.sql.Connection
    ): List<CalderScenarioDto> {
        return conn.prepareStatement(
            """
            SELECT decision_json FROM commercial_decision
            WHERE tenant_id = ? AND executive_instance_id = 'calder-scenario'
            ORDER BY decided_at DESC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId); ps.executeQuery().use { rs ->
            buildList {
                // Scenarios that fail to decode are dropped, and the rest come newest first by
                // decided_at.
                while (rs.next()) {
                    val decoded = runCatching {
                        json.decodeFromString(CalderScenarioDto.serializer(), rs.getString("decision_json"))
                    }.getOrNull()
                    if (decoded != null) {
                        add(decoded)
                    }
                }
            }
        }
        }
    }

    /**
     * Rounds to two decimals, with ties going toward positive infinity, for example 12.3456
     * becomes 1234.56, then 1235, then 12.35. A NaN input makes roundToLong throw.
     */
    private fun round2(value: Double): Double = (value * 100.0).roundToLong() / 100.0
}
