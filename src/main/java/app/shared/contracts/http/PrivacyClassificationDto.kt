/*
 * Two-valued privacy setting, separate from PrivacyClassification: local only, or local and cloud.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class PrivacyClassificationDto { LOCAL_ONLY, LOCAL_AND_CLOUD }
