package app.host.artifact

/** Outcome of rendering and storing a report package. */
sealed interface GeneratedAssessmentReportPackageResult {
    /**
     * Both parts are stored and the package can be handed on as is.
     */
    data class Ready(val value: GeneratedAssessmentReportPackage) : GeneratedAssessmentReportPackageResult

    /** The idempotency key was already used for a different render. */
    data class Conflict(val message: String) : GeneratedAssessmentReportPackageResult

    /** Nothing, or only part, of the package was stored; a retry with the same key completes it. */
    data class PartialFailure(val message: String) : GeneratedAssessmentReportPackageResult
}
