package app.shared.domain

import kotlinx.serialization.Serializable

/** What a corpus record may be learned from, by the consent behind it. */
@Serializable
enum class EngineeringLearningClass { INTERNAL_ONLY, SYNTHETIC, TENANT_CONSENTED, TENANT_PRIVATE_NO_LEARNING }
