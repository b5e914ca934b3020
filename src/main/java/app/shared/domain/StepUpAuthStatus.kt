/*
 * Step-up authentication states; isMet is false only for REQUIRED_NOT_MET, so a newly added
 * constant would count as met.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class StepUpAuthStatus {
    NONE_REQUIRED, REQUIRED_NOT_MET, VERIFIED;

    /** NONE_REQUIRED counts as met. */
    val isMet: Boolean get() = this != REQUIRED_NOT_MET
}
