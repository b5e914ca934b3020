package app.host.module.connector

/** Records usage metadata as a unit type and a quantity; it never receives request or response payloads. */
fun interface UsageCollector { fun record(unitType: String, quantity: Long) }
