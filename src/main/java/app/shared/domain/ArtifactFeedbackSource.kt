package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ArtifactFeedbackSource { CUSTOMER, STRUCTURAL_DEFECT, INTERNAL_REVIEW, OPERATOR }
