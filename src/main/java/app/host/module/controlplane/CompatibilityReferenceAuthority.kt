/*
 * Commercial authority levels a reference can carry; reference-only is the sole value.
 */
package app.host.module.controlplane

enum class CompatibilityReferenceAuthority {
    REFERENCE_ONLY,
}
