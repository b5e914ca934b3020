package app.host

import java.sql.SQLException

internal fun safeHostedSqlFailureDetail(failure: SQLException): String {
  // Walks the cause chain and keeps the innermost SQLException, which usually carries the most
  // specific state and code.
  val sqlFailure =
    generateSequence<Throwable>(failure) { it.cause }
      .filterIsInstance<SQLException>()
      .last()
  val state =
    sqlFailure.sqlState
      ?.takeIf { it.matches(Regex("[A-Za-z0-9]{5}")) }
      ?: "unknown"
  val vendorCode = sqlFailure.errorCode
  val rejectedClientIp =
    Regex("Client with IP address '((?:\\d{1,3}\\.){3}\\d{1,3})' is not allowed")
      .find(sqlFailure.message.orEmpty())
      ?.groupValues
      ?.get(1)
  val ipDetail = rejectedClientIp?.let { ";rejectedClientIp=$it" }.orEmpty()

  return "sqlState=$state;vendorCode=$vendorCode$ipDetail"
}
