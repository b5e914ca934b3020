package app.shared.domain

import kotlinx.serialization.Serializable

/** Customer-granted autonomy of an executive instance; only an explicit L2 grant permits preparation. */
@Serializable
enum class AutonomyLevel { L0_OBSERVE, L1_ADVISE, L2_PREPARE_WITH_APPROVAL }
