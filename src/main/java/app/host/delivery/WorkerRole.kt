package app.host.delivery

import kotlinx.serialization.Serializable

/** The bounded worker roles a delivery mission can invoke. */
@Serializable
enum class WorkerRole {
    /**
     * kotlinx.serialization stores these by constant name, so renaming one breaks stored plans
     * that use it.
     */
    ARCHITECT,
    BUILDER,
    TESTER,
    SECURITY_REVIEWER,
    UX_REVIEWER,
    RELEASE_REVIEWER,
    EVIDENCE_REVIEWER,
}
