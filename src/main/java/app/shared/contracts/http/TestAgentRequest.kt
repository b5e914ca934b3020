package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A null [prompt] uses the default test prompt. */
@Serializable
data class TestAgentRequest(
    val idempotencyKey: String,
    val prompt: String? = null,
    val expectedRevision: Long? = null,
)
