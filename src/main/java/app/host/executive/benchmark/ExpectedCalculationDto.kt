/*
 * Serializable record of one expected benchmark calculation: its inputs, formula, expected result
 * as text, unit and a scale that defaults to 2.
 */
package app.host.executive.benchmark

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class ExpectedCalculationDto(
    val id: String,
    val kind: String,
    val description: String = "",
    val inputs: List<BenchmarkCalculationInputDto>,
    val formula: String,
    val expectedResult: String,
    val unit: String,
    val scale: Int = 2,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val resultCurrency: String? = null,
)
