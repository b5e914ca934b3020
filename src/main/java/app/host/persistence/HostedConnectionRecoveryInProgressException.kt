package app.host.persistence

import java.sql.SQLException

/**
 * The hosted SQL Server connection is down and being re-established; callers answer 503
 * (storage starting) instead of failing the request outright.
 */
class HostedConnectionRecoveryInProgressException(cause: Throwable? = null) :
    SQLException("hosted database connection recovery in progress", "08001", cause)
