package app.host.observe

/**
 * The only baseUrl NettstayConnectorConfig accepts.
 */
internal const val CANONICAL_NETTSTAY_ORIGIN = "https://api.portfolio-host.example"
