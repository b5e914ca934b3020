package app.shared.domain

import kotlinx.serialization.Serializable

/** The three readiness classes kept apart: machinery, production infrastructure, external commercial proof. */
@Serializable
enum class ReadinessClass { SYSTEM_OPERATIONAL, PRODUCTION_INFRASTRUCTURE, EXTERNAL_COMMERCIAL_PROOF }
