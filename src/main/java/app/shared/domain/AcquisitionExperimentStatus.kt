package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AcquisitionExperimentStatus { DESIGNED, RUNNING, COMPLETED, STOPPED }
