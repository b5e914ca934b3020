/*
 * How reachable a provider is: available now, possible locally, without credentials, or
 * unavailable.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ProviderAvailability { AVAILABLE_NOW, LOCAL_POSSIBLE, NO_CREDENTIALS, UNAVAILABLE }
