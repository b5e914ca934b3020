package app.host.artifact

import app.shared.contracts.http.AssessmentPortalArtifactDto

/** An artifact's metadata with its stored bytes, already checked against its digest. */
class AssessmentPortalArtifactBytes(
    val artifact: AssessmentPortalArtifactDto,
    val bytes: ByteArray,
)
