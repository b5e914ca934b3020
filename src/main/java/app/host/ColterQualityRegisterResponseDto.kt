/*
 * Serializable register payload carrying the asset reports plus generation metadata, counts and an
 * overall gate flag.
 */
package app.host

import kotlinx.serialization.Serializable

@Serializable
data class ColterQualityRegisterResponseDto(
    val generatedAt: String,
    val scannerEdition: String,
    val totalAssets: Int,
    val totalCanonicalRepositories: Int,
    val allQualityGatesPassed: Boolean,
    val assets: List<ColterQualityAssetReportDto>,
)
