/*
 * Three privacy levels used by ProviderDto: local only, private cloud, public cloud.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class PrivacyClassification { LOCAL_ONLY, PRIVATE_CLOUD, PUBLIC_CLOUD }
