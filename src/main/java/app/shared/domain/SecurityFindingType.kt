/*
 * Kinds of indicator a SecurityFinding reports: credential-like patterns or prompt injection.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SecurityFindingType { PASSWORD_INDICATOR, API_KEY_INDICATOR, PRIVATE_KEY_INDICATOR, TOKEN_INDICATOR, CONNECTION_STRING_INDICATOR, CREDENTIAL_INDICATOR, PROMPT_INJECTION_INDICATOR }
