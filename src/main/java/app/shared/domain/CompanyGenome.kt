package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The company's founding definition; every change is a new version with evidence (GenomeService). */
@Serializable
data class CompanyGenome(
    val genomeId: String,
    val version: Int,
    val ownerId: String,
    val mission: String,
    val primaryObjective: String,
    val strategicConstraints: List<String>,
    val values: List<String>,
    val customerPromises: List<String>,
    val constitution: String,
    val capitalLimits: List<String>,
    val prohibitions: List<String>,
    val executives: List<String>,
    val capabilities: List<String>,
    val approvedModels: List<String>,
    val allowedDataAccess: List<String>,
    val achievableClaims: List<String>,
    val forbiddenActions: List<String>,
    val markets: List<String>,
    val proofState: List<String>,
    val stage: String,
    val openBlockers: List<String>,
    val createdAt: Instant,
    val revisionId: String,
    val updatedAt: Instant = createdAt,
)
