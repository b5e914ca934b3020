/*
 * Environment of a provider account: development, test or production.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ProviderEnvironment { DEV, TEST, PRODUCTION }
