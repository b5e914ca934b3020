package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Explicit consent to seed the packaged synthetic dataset. */
@Serializable
data class FinancialDevelopmentContextPreparationRequest(
    val schemaVersion: Int,
    val datasetId: String,
    val confirmedSyntheticData: Boolean,
)
