package app.host.persistence

import app.host.ops.HostedFounderHqSchemaBootstrap
import org.sqlite.SQLiteConfig
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicInteger

/**
 * The host database: a SQLite file on the desktop, SQL Server (T-SQL) when hosted. The schema is
 * created when the database opens. Nested [withConnection] and [transaction] calls on one thread
 * share the outermost call's connection, so an inner call joins an open transaction
 * (`connection.autoCommit` is false inside one).
 */
class Database private constructor(private var url: String, val hostDialect: Dialect) : AutoCloseable {

    constructor(file: File) : this(sqliteUrl(file), Dialect.SQLITE)

    private val current = ThreadLocal<Connection?>()
    private val idle = ConcurrentLinkedDeque<Pair<Int, Connection>>()
    private val generation = AtomicInteger()
    @Volatile private var closed = false

    init {
        // The Founder HQ tables get their hand-tuned T-SQL first; the generic pass skips what exists.
        if (hostDialect == Dialect.HOSTED_TSQL) HostedFounderHqSchemaBootstrap.ensureTables(this)
        withConnection { SchemaMigrations.migrate(it, hostDialect) }
    }

    fun <T> withConnection(block: (Connection) -> T): T {
        current.get()?.let { return block(it) }
        val gen = generation.get()
        val c = acquire()
        current.set(c)
        try {
            return block(c)
        } finally {
            current.remove()
            release(gen, c)
        }
    }

    /** Commits when [block] returns, rolls back when it throws; inside an open transaction it joins it. */
    fun <T> transaction(block: (Connection) -> T): T = withConnection { c ->
        if (!c.autoCommit) return@withConnection block(c)
        c.autoCommit = false
        try {
            val result = block(c)
            c.commit()
            result
        } catch (failure: Throwable) {
            runCatching { c.rollback() }
            throw failure
        } finally {
            runCatching { c.autoCommit = true }
        }
    }

    fun execute(sql: String, params: List<Any?> = emptyList()): Int = withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
            ps.executeUpdate()
        }
    }

    fun <T> queryList(sql: String, params: List<Any?> = emptyList(), map: (ResultSet) -> T): List<T> =
        withConnection { c ->
            c.prepareStatement(sql).use { ps ->
                params.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(map(rs)) } }
            }
        }

    /**
     * Points a desktop database at [path] again (after its file was replaced) and reports whether
     * the file opens and passes `PRAGMA integrity_check`. Connections handed out before are closed
     * when their callers finish.
     */
    fun reopen(path: String): Boolean {
        check(hostDialect == Dialect.SQLITE) { "reopen is for the desktop database" }
        // The new path is set before the generation moves on, so a connection pooled under the new
        // generation always opens the new file.
        url = sqliteUrl(File(path))
        generation.incrementAndGet()
        drainIdle()
        return try {
            withConnection { c ->
                val ok = c.createStatement().use { st ->
                    st.executeQuery("PRAGMA integrity_check").use { rs -> rs.next() && rs.getString(1) == "ok" }
                }
                if (ok) SchemaMigrations.migrate(c, hostDialect)
                ok
            }
        } catch (_: SQLException) {
            false
        }
    }

    override fun close() {
        closed = true
        generation.incrementAndGet()
        drainIdle()
    }

    private fun acquire(): Connection {
        if (closed) throw SQLException("database is closed")
        while (true) {
            val (gen, c) = idle.pollFirst() ?: break
            if (gen == generation.get() && !c.isClosed && (hostDialect == Dialect.SQLITE || c.isValid(2))) return c
            runCatching { c.close() }
        }
        return when (hostDialect) {
            Dialect.SQLITE -> SQLITE_CONFIG.createConnection(url)
            Dialect.HOSTED_TSQL ->
                try {
                    DriverManager.getConnection(url)
                } catch (failure: SQLException) {
                    throw HostedConnectionRecoveryInProgressException(failure)
                }
        }
    }

    private fun release(gen: Int, c: Connection) {
        val reusable = runCatching {
            if (!c.isClosed && !c.autoCommit) {
                c.rollback()
                c.autoCommit = true
            }
            !closed && gen == generation.get() && !c.isClosed && idle.size < MAX_IDLE
        }.getOrDefault(false)
        if (reusable) idle.addFirst(gen to c) else runCatching { c.close() }
    }

    private fun drainIdle() {
        while (true) {
            val (_, c) = idle.pollFirst() ?: return
            runCatching { c.close() }
        }
    }

    companion object {
        private const val MAX_IDLE = 8

        // WAL lets readers run beside the writer; IMMEDIATE takes the write lock when a
        // transaction begins, so two read-then-write transactions wait instead of failing busy.
        private val SQLITE_CONFIG = SQLiteConfig().apply {
            setJournalMode(SQLiteConfig.JournalMode.WAL)
            setSynchronous(SQLiteConfig.SynchronousMode.NORMAL)
            setBusyTimeout(30_000)
            setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE)
        }

        private fun sqliteUrl(file: File): String {
            file.absoluteFile.parentFile?.mkdirs()
            return "jdbc:sqlite:" + file.absolutePath
        }

        /** Opens (creating if needed) the desktop SQLite database file at [path]. */
        fun open(path: String): Database = Database(File(path))

        /** Opens the hosted SQL Server database at a JDBC [jdbcUrl]. */
        fun hosted(jdbcUrl: String): Database = Database(jdbcUrl, Dialect.HOSTED_TSQL)
    }
}
