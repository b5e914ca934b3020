package app.host.proof

import java.math.BigDecimal

// Nested helper types holding fixed financial figures and a portfolio cell record.
public object RuntimeProofMain {
  private data class PortfolioCell(
    val cellId: String,
    val hypothesis: String,
    val prospectType: String,
    val success: String,
    val failure: String,
    val kill: List<String>,
  )

  private object Oracle {
    val cash: BigDecimal = BigDecimal("150000.00")

    val revenue: BigDecimal = BigDecimal("18000.00")

    val direct: BigDecimal = BigDecimal("6000.00")

    val opex: BigDecimal = BigDecimal("14000.00")

    /**
     * Equals (18000 - 6000) / 18000 as a percentage, rounded to two places: 66.67.
     */
    val margin: BigDecimal = BigDecimal("66.67")

    /**
     * Equals direct plus opex minus revenue: 6000 + 14000 - 18000 = 2000.
     */
    val burn: BigDecimal = BigDecimal("2000.00")

    /**
     * Equals cash divided by burn: 150000 / 2000 = 75.
     */
    val runway: BigDecimal = BigDecimal("75.00")

    val scenarioRunway: BigDecimal = BigDecimal("25.00")

    val toolsVariance: BigDecimal = BigDecimal("-500.00")
  }
}
