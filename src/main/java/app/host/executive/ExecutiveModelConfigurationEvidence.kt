/*
 * Serializable record of the default model id plus configured providers and models, which default
 * to null and empty lists when absent.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveModelConfigurationEvidence(
    val applicationDefaultModelId: String? = null,
    val configuredProviders: List<String> = emptyList(),
    val configuredModels: List<String> = emptyList(),
)
