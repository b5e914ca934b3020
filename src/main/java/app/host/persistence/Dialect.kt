package app.host.persistence

/** SQL dialect of the host database: SQLite on the desktop, T-SQL (SQL Server) when hosted. */
enum class Dialect {
    /**
     * Only this dialect allows reopen and skips the pooled-connection validity check.
     */
    SQLITE,
    /**
     * Runs the Founder HQ bootstrap before the generic migrations.
     */
    HOSTED_TSQL,
}
