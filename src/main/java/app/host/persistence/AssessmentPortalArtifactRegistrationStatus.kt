package app.host.persistence

/** PENDING until the Control Plane authority has registered the artifact. */
enum class AssessmentPortalArtifactRegistrationStatus {
    /**
     * Rows are always inserted PENDING. Only a PENDING row can become REGISTERED.
     */
    PENDING,
    REGISTERED,
}
