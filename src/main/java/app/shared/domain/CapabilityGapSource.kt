package app.shared.domain

import kotlinx.serialization.Serializable

/** Where a capability-gap signal came from. */
@Serializable
enum class CapabilityGapSource { POOR_OUTCOME, ARTIFACT_DEFECT, CUSTOMER_FEEDBACK, ENGINEERING_EVIDENCE, OPERATOR }
