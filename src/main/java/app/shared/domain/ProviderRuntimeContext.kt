package app.shared.domain

import kotlinx.serialization.Serializable

/** Provider facts a connector needs at run time, read from the stored credential metadata. */
@Serializable
data class ProviderRuntimeContext(
    val instanceUrl: String? = null,
    val providerAccountId: String? = null,
    val grantedScopes: List<String> = emptyList(),
)
