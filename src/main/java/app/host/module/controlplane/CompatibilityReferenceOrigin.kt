/*
 * Origins a compatibility reference can declare; legacy local is the sole value.
 */
package app.host.module.controlplane

enum class CompatibilityReferenceOrigin {
    LEGACY_LOCAL,
}
