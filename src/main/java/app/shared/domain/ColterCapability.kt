package app.shared.domain

import kotlinx.serialization.Serializable

/** A capability whose personal-account entitlement is evaluated by the account control plane. */
@Serializable
enum class ColterCapability { PERSONAL_CHAT, LOCAL_MODEL_EXECUTION, CLOUD_MODEL_EXECUTION, TOOL_EXECUTION, WORKSPACE_READ }
