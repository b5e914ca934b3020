package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class VisionAnalysisStatus { WAITING, LOCAL, CLOUD, FAILED, UNAVAILABLE }
