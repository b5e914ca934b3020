/*
 * Distinguishes a reference to a specification from one to a rendered artifact.
 */
package app.host.module.controlplane

enum class ArtifactCompatibilityReferenceType {
    SPECIFICATION,
    RENDERED_ARTIFACT,
}
