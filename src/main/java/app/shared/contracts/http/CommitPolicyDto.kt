/*
 * Serializable commit policies: automatic after validation, user approval, manual only, disabled.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class CommitPolicyDto { AUTO_AFTER_VALIDATION, REQUIRE_USER_APPROVAL, MANUAL_ONLY, DISABLED }
