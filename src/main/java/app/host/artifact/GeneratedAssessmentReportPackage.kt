package app.host.artifact

/** The stored HTML and PDF of one report render, with what the renderer attempt is completed with. */
data class GeneratedAssessmentReportPackage(
    val packageId: String,
    val rendererId: String,
    val rendererVersion: String,
    val renderProfileDigest: String,
    val html: StoredPart,
    val pdf: StoredPart,
    val pageCount: Int,
) {
    /**
     * One stored artifact and the digest its content is checked against on read.
     */
    data class StoredPart(val artifactId: String, val integrityDigest: String)
}
