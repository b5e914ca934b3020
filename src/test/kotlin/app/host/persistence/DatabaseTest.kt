/*
 * Checks the SQLite-backed Database against real files in a temporary directory. One test opens
 * the same file twice to show the schema persists and that a repository upsert bumps a row's
 * revision. Another test builds a one-column table by plain JDBC, then shows that opening the file
 * lets repository writes and reads succeed. The rest cover rollback across nested transactions and
 * a refused reopen of a non-database file.
 */
package app.host.persistence

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

class DatabaseTest {
    /**
     * JUnit supplies a fresh empty directory per test, so each test starts without a database
     * file.
     */
    @TempDir lateinit var dir: Path

    /**
     * A getter rather than a stored value, because dir is only injected after construction.
     */
    private val file get() = dir.resolve("host.db").toString()

    /**
     * Every call upserts the same provider id with the same fields except the label, so a second
     * call updates the existing row instead of adding one.
     */
    private fun ProviderRepository.save(label: String) = upsertProvider(
        "ollama", ProviderType.OLLAMA, label, "http://127.0.0.1:11434", ExecutionLocation.LOCAL,
        PrivacyClassification.LOCAL_ONLY, enabled = true, credentialReference = null, defaultModel = "llama3",
    )

    @Test
    fun `a fresh file gets the schema a repository writes and reads, and keeps it when opened again`() {
        // The first open on a missing file has to create the schema; use closes the connection so
        // the second open really reads the file back.
        Database.open(file).use { ProviderRepository(it).save("Local") }
        Database.open(file).use { db ->
            val repo = ProviderRepository(db)
            repo.save("Renamed")
            val stored = repo.provider("ollama")!!
            assertEquals("Renamed", stored.label)
            // Two upserts of one id, one per open, give revision 2; a lost row or a schema rebuilt
            // on reopen would leave 1.
            assertEquals(2, stored.revision)
        }
    }

    @Test
    fun `a file from an older build gets its missing columns`() {
        // Plain JDBC makes a workspace table holding only id, with none of the columns the
        // repository writes.
        DriverManager.getConnection("jdbc:sqlite:$file").use { it.createStatement().execute("CREATE TABLE workspace (id TEXT PRIMARY KEY)") }
        Database.open(file).use { db ->
            ConversationRepository(db).ensureWorkspace("ws-local", "Local Workspace", null)
            assertEquals("ws-local", ConversationRepository(db).workspaceId())
        }
    }

    @Test
    fun `a nested transaction that throws rolls back the outer write too`() {
        Database.open(file).use { db ->
            val insert = "INSERT INTO workspace(id, name, root_path, created_at) VALUES(?, 'w', NULL, '2024-01-01T00:00:00Z')"
            // The IllegalStateException from error() leaves the inner block and the outer block
            // unchanged, so the assertion sees the original exception.
            assertFailsWith<IllegalStateException> {
                db.transaction {
                    db.execute(insert, listOf("outer"))
                    db.transaction {
                        db.execute(insert, listOf("inner"))
                        error("boom")
                    }
                }
            }
            // Neither "outer" nor "inner" is left: the inner failure undid the outer insert as
            // well.
            assertEquals(emptyList(), db.queryList("SELECT id FROM workspace") { it.getString(1) })
        }
    }

    @Test
    fun `reopen refuses a file that is not a database`() {
        Database.open(file).use { db ->
            val junk = dir.resolve("junk.db").toFile().apply { writeText("not a database ".repeat(100)) }
            // reopen reports failure by returning false instead of throwing, and the already open
            // db is still closed normally by use.
            assertFalse(db.reopen(junk.path))
        }
    }
}
