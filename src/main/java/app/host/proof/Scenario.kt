package app.host.proof

import java.math.BigDecimal

/** Escenario de prueba: filas de entrada y valores esperados tras la importación. */
data class Scenario(
    val name: String,
    val rows: String,
    val expectedCash: BigDecimal?,
    val expectedRevenue: BigDecimal?,
    val expectedDirect: BigDecimal?,
    val expectedOpex: BigDecimal?,
    val expectedBurn: BigDecimal?,
    val expectedRunway: BigDecimal?,
    val expectImportRejected: Int = 0,
    val note: String,
)
