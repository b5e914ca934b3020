package app.host.persistence

/** What an assessment-portal artifact row holds. */
enum class AssessmentPortalArtifactKind {
    /**
     * The four generated kinds are looked up through generatedReportArtifact.
     */
    GENERATED_REPORT_HTML,
    GENERATED_REPORT_PDF,
    GENERATED_FINAL_REPORT_HTML,
    GENERATED_FINAL_REPORT_PDF,
    SOREN_SERVICE_DELIVERABLE,
    /** A document a portal user uploaded (purchase orders among them). */
    PORTAL_UPLOAD,
}
