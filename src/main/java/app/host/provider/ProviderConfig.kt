/*
 * Holds what an adapter reads about one provider, copied field for field from the shared
 * ProviderDto, with the API key found later through id.
 */
package app.host.provider

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderDto
import app.shared.contracts.http.ProviderType

/** What an adapter needs to reach one configured provider; the API key is looked up by [id]. */
data class ProviderConfig(
    val id: String,
    val type: ProviderType,
    val label: String,
    val endpoint: String?,
    val executionLocation: ExecutionLocation,
    val privacyClassification: PrivacyClassification,
    val deploymentName: String? = null,
    val credentialRef: String? = null,
) {
    companion object {
        /**
         * Copies every field unchanged with no validation or defaults, so a null endpoint or
         * deployment name passes through and each adapter applies its own default.
         */
        fun of(provider: ProviderDto): ProviderConfig = ProviderConfig(
            id = provider.id,
            type = provider.type,
            label = provider.label,
            endpoint = provider.endpoint,
            executionLocation = provider.executionLocation,
            privacyClassification = provider.privacyClassification,
            deploymentName = provider.deploymentName,
            credentialRef = provider.credentialRef,
        )
    }
}
