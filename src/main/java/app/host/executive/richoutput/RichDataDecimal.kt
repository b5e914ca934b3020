package app.host.executive.richoutput

/** Decimal text the rich data contract can represent: up to 20 integer and 6 fraction digits, no exponent. */
internal val RICH_DATA_DECIMAL = Regex("-?(?:0|[1-9][0-9]{0,19})(?:\\.[0-9]{1,6})?")
