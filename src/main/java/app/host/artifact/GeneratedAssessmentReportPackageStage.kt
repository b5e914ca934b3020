package app.host.artifact

import app.host.persistence.AssessmentPortalArtifactKind

/** Which report a generated package belongs to; each stage stores its own pair of artifact kinds. */
enum class GeneratedAssessmentReportPackageStage(
    val htmlKind: AssessmentPortalArtifactKind,
    val pdfKind: AssessmentPortalArtifactKind,
) {
    /**
     * Each stage has its own HTML and PDF kinds; no kind is shared between the two stages.
     */
    PREVIEW(AssessmentPortalArtifactKind.GENERATED_REPORT_HTML, AssessmentPortalArtifactKind.GENERATED_REPORT_PDF),
    FINAL(AssessmentPortalArtifactKind.GENERATED_FINAL_REPORT_HTML, AssessmentPortalArtifactKind.GENERATED_FINAL_REPORT_PDF),
}
