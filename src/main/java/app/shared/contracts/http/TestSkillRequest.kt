/*
 * Names a skill and its input; versionId and modelId are optional and decode as null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class TestSkillRequest(
    val skillId: String,
    val input: String,
    val idempotencyKey: String,
    val versionId: String? = null,
    val modelId: String? = null,
)
