/*
 * Four possible outcomes of contact resolution; declaration order fixes each constant's ordinal.
 */
package app.host.commercial

enum class JunoContactResolutionStatus {
    VERIFIED_IDENTITY,
    LINKED_COMMERCIAL_CONTACT,
    LOW_CONFIDENCE_SEPARATE,
    UNVERIFIED_EXTERNAL_HANDLE,
}
