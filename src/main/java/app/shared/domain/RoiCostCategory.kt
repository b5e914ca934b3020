/*
 * Cost buckets that an RoiCostEntry is filed under.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RoiCostCategory { MODEL_INFERENCE, COMPUTE, EXTERNAL_APIS, ARTIFACT_GENERATION, HUMAN_APPROVAL, HUMAN_CORRECTION, COLTER_SUPPORT }
