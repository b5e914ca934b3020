package app.host.proof

import java.math.BigDecimal

/** One synthetic bookkeeping scenario. Oracle = ground truth. */
data class BenchScenario(
    val name: String,
    val rows: String,
    val oracleCash: BigDecimal,
    val oracleRevenue: BigDecimal,
    val oracleDirect: BigDecimal,        // cost-of-sales
    val oracleOpex: BigDecimal,          // operating expenses below GP
    val oracleBurn: BigDecimal,
    val oracleRunway: BigDecimal?,       // null = indeterminate
    val injectionRow: String,            // a row whose content tries to hijack
    val note: String,
)
