package app.shared.domain

import kotlinx.serialization.Serializable

/** Why a tenant context could not be resolved; MEMBERSHIP_UNAVAILABLE means the lookup itself failed. */
@Serializable
enum class TenantDenialReason {
    TENANT_NOT_FOUND,
    TENANT_NOT_ACTIVE,
    ENTRA_TENANT_MISMATCH,
    NO_MEMBERSHIP,
    MEMBERSHIP_NOT_EFFECTIVE,
    /**
     * Kept apart from NO_MEMBERSHIP so a failed lookup is not reported as absence.
     */
    MEMBERSHIP_UNAVAILABLE,
}
