/*
 * Holds one asset's quality scan report as an immutable value that kotlinx.serialization can
 * encode and decode, with counts as Int, percentages as Double and ratings, statuses and
 * timestamps as plain strings, plus nested findings and result types.
 */
package app.host

import kotlinx.serialization.Serializable

/**
 * Every property is non-null and has no default, so decoding fails if any key is missing; the
 * three nested types need serializers too, or this class won't compile.
 */
@Serializable
data class ColterQualityAssetReportDto(
    val assetId: String,
    val assetName: String,
    val category: String,
    val ownerRole: String,
    val repository: String,
    val sonarProjectKey: String,
    val releaseVersion: String,
    val commitSha: String,
    val scanTimestamp: String,
    val scannerEdition: String,
    val scannerApplicability: String,
    val languagesScanned: List<String>,
    val linesOfCode: Int,
    val securityRating: String,
    val reliabilityRating: String,
    val maintainabilityRating: String,
    val securityReviewRating: String,
    val openBugs: Int,
    val openVulnerabilities: Int,
    val openCriticalBlockers: Int,
    val codeSmells: Int,
    val remediatedBugsAndVulnsCount: Int,
    val newCodeCoveragePct: Double,
    val overallCoveragePct: Double,
    val newCodeDuplicationPct: Double,
    val overallDuplicationPct: Double,
    val technicalDebtRatioPct: Double,
    val securityHotspotsReviewedPct: Double,
    val qualityGateStatus: String,
    val releaseStatus: String,
    val pdfReportFileName: String,
    val jsonReportFileName: String,
    val executiveSummary: String,
    val scannerMethodologySummary: String,
    val findings: List<QualityFindingRecordDto>,
    val uiGuardianResult: QualityUiGuardianResultDto,
    val functionalVerification: QualityFunctionalVerificationDto
)
