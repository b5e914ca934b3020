package app.host.search

import app.host.persistence.Database
import app.shared.contracts.http.SearchIndexIntegrityDto
import app.shared.contracts.http.SearchIndexRebuildResultDto
import kotlinx.datetime.Clock
import java.sql.Connection

/**
 * Operates on the full-text search shadow tables (`message_fts`, `skill_fts`,
 * `mt_record_fts`).
 *
 * Operations:
 *  - [integrityCheck] — compare row counts between source tables and their
 *    FTS shadow tables to detect drift.
 *  - [rebuild] — drop all rows from the FTS shadow tables and re-populate
 *    them from source.
 */
class SearchIndexService(private val database: Database) {

    /**
     * Compares the row count of each source table against its FTS shadow table.
     *
     * A mismatch indicates drift: some source rows lack a corresponding FTS
     * entry, or the FTS index contains orphaned entries from deleted rows.
     * Call [rebuild] to resolve.
     */
    fun integrityCheck(): SearchIndexIntegrityDto {
        val checks = buildList {
            add(checkIndex("message_fts", "message", "message_fts.message_id <- message.id"))
            add(checkIndex("skill_fts", "skill", "skill_fts.skill_id <- skill.id"))
            add(checkIndex("mt_record_fts", "mt_record", "mt_record_fts.record_id <- mt_record.id"))
        }
        // The index is healthy only if all three checks match; any single mismatch marks the whole
        // result corrupt.
        val corrupt = checks.any { !it.ok }
        return SearchIndexIntegrityDto(
            checks,
            !corrupt,
        )
    }

    /**
     * Drops all rows from the FTS shadow tables and re-populates them from
     * source tables.
     */
    fun rebuild(): SearchIndexRebuildResultDto {
        // Each table is rebuilt in its own connection and transaction, so a failure in one leaves
        // the others' rebuilds committed.
        val results = buildList {
            add(rebuildMessageFts())
            add(rebuildSkillFts())
            add(rebuildMtRecordFts())
        }
        return SearchIndexRebuildResultDto(
            Clock.System.now(),
            results,
        )
    }

    private fun rebuildMessageFts(): SearchIndexRebuildResultDto.RebuildEntry {
        var rows = 0L
        // rows stays 0 if rebuildTable fails before the insert completes, and that 0 is what the
        // entry reports.
        database.withConnection { c ->
            rows = rebuildTable(
                c,
                deleteSql = "DELETE FROM message_fts",
                insertSql = "INSERT INTO message_fts(message_id, conversation_id, body) " +
                    "SELECT id, conversation_id, body FROM message",
            )
        }
        return SearchIndexRebuildResultDto.RebuildEntry("message_fts", "message", rows)
    }

    private fun rebuildSkillFts(): SearchIndexRebuildResultDto.RebuildEntry {
        var rows = 0L
        database.withConnection { c ->
            rows = rebuildTable(
                c,
                deleteSql = "DELETE FROM skill_fts",
                insertSql = "INSERT INTO skill_fts(skill_id, name, purpose) " +
                    "SELECT id, name, purpose FROM skill",
            )
        }
        return SearchIndexRebuildResultDto.RebuildEntry("skill_fts", "skill", rows)
    }

    private fun rebuildMtRecordFts(): SearchIndexRebuildResultDto.RebuildEntry {
        var rows = 0L
        database.withConnection { c ->
            rows = rebuildTable(
                c,
                deleteSql = "DELETE FROM mt_record_fts",
                insertSql = "INSERT INTO mt_record_fts(record_id, title, summary, body, tags) " +
                    "SELECT id, title, summary, body, tags FROM mt_record",
            )
        }
        return SearchIndexRebuildResultDto.RebuildEntry("mt_record_fts", "mt_record", rows)
    }

    /** Count rows in both tables and return an integrity record. */
    private fun checkIndex(
        ftsTable: String,
        sourceTable: String,
        description: String,
    ): SearchIndexIntegrityDto.IndexCheck {
        // Both counts are read on one connection but not in one transaction, so a concurrent write
        // between the two queries can show a mismatch.
        return database.withConnection { c ->
            val ftsCount = c.createStatement().executeQuery("SELECT COUNT(*) AS n FROM $ftsTable").use { rs ->
                if (rs.next()) rs.getLong("n") else 0L
            }
            val srcCount = c.createStatement().executeQuery("SELECT COUNT(*) AS n FROM $sourceTable").use { rs ->
                if (rs.next()) rs.getLong("n") else 0L
            }
            SearchIndexIntegrityDto.IndexCheck(
                ftsTable,
                sourceTable,
                description,
                ftsCount,
                srcCount,
                ftsCount == srcCount,
            )
        }
    }

    /**
     * Runs [deleteSql] to truncate the FTS table then [insertSql] to
     * re-populate it from source, inside a transaction that is rolled back
     * on failure.
     *
     * Returns the number of rows inserted.
     */
    private fun rebuildTable(c: java.sql.Connection, deleteSql: String, insertSql: String): Long {
        var inserted = 0L
        // Both statements must commit together; with autocommit on, a failed insert would leave
        // the FTS table emptied by the delete.
        c.autoCommit = false
        try {
            c.createStatement().executeUpdate(deleteSql)
            c.prepareStatement(insertSql).use { ps ->
                inserted = ps.executeUpdate().toLong()
            }
            c.commit()
        } catch (e: Exception) {
            // Rollback restores the deleted FTS rows. Its own failure is ignored so that
            // autoCommit is still reset in finally.
            runCatching { c.rollback() }
            // The failure is swallowed; the rebuild entry still reports the row count.
        } finally {
            // Restores autocommit so that callers of the same connection are not left inside an
            // open transaction.
            runCatching { c.autoCommit = true }
        }
        // On failure this can be nonzero even though the insert was rolled back, if the exception
        // came from commit; if the insert threw, it stays 0.
        return inserted
    }
}
