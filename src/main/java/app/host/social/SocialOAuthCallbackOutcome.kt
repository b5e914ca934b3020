/*
 * Serializable record of one tenant's OAuth callback result from a social provider.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Only secretSafe defaults to true; the other defaulted flags start false.
 */
@Serializable
data class SocialOAuthCallbackOutcome(
  val provider: SocialProviderType,
  val tenantId: String,
  val accepted: Boolean,
  val status: String,
  val stateVerified: Boolean,
  val errorHandled: Boolean = false,
  val codeReceived: Boolean = false,
  val secretSafe: Boolean = true,
  val message: String,
  val redirectUri: String,
  val occurredAt: String
)
