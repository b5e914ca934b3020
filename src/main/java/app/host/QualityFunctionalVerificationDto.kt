package app.host

import kotlinx.serialization.Serializable

@Serializable
data class QualityFunctionalVerificationDto(
    val unitTestsPassed: Int,
    val integrationTestsPassed: Int,
    val e2eAndBrowserTestsPassed: Int,
    val negativeSecurityTestsPassed: Int,
    val crossWorkspaceIsolationTestsPassed: Int,
    val verificationCommand: String,
    val verificationStatus: String,
)
